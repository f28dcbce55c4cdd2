/*
 * Runs the sign-in screen, which offers three routes: username and password, phone number plus SMS
 * code, and third-party authorization through UMShareAPI. Each route sends a request through
 * BelmerexPostApi and reads a JSON reply whose "state" is 1 for success or 2 for an error, with
 * details under "data" or "err.msg". The SMS-code replies pass through apiHandler. The third-party
 * route passes twice through authHandler: authorize, then fetchPlatformInfo, then
 * loginWithThirdParty. On success the username (and the mobile, except for third-party logins)
 * goes into BelmeRexApplication's static fields and the "pz_sp" preferences. The screen then opens
 * either MainActivity or a deal screen, depending on the "from" extra. The password and
 * third-party routes share the response field, and the third-party steps share selectedPlatform
 * and thirdPartyInfo, so each of these must be written before the next step reads it.
 */
package com.belmerex.module.personal.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.config.ApiConfig;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.ImageLoader;
import com.belmerex.common.util.PriceFormatter;
import com.belmerex.common.util.Logger;
import com.belmerex.common.util.BelmerexPostApi;
import com.belmerex.module.BaseActivity;
import com.belmerex.module.MainActivity;
import com.belmerex.module.purchase.activity.Deal;
import com.belmerex.module.purchase.activity.ExpDeal;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.valtarel.belmerex.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录页面
 */
@SuppressLint("HandlerLeak")
public class Login extends BaseActivity {
    /**
     * Set to this in initIntentData. It is used as the Context for the intents, the dialog and the
     * image loader built later.
     */
    private Context context;// 调用该类的context
    /**
     * Kept so the success paths can copy the incoming extras (teamid, title, teamPrice, bulletin,
     * haveTypeList) onto the next screen's intent. Inner code reaches it as Login.this.intent
     * because local variables named intent shadow it.
     */
    private Intent intent;// 请求该类的intent，包含要显示的数据
    /**
     * Only 0 and 1 are handled. Any other value leaves buyLayout as inflated and, after a
     * successful login, starts no screen.
     */
    private int fromSource;// 用来标识出哪个页面Intent过来的，团购详情(1)或者是默认(0)

    /**
     * Fetched in onCreate. It runs both SDK steps (doOauthVerify, getPlatformInfo) and must also
     * receive onActivityResult.
     */
    private UMShareAPI shareApi;
    /**
     * Replaced by a fresh listener on every authorize call.
     */
    private UMAuthListener authListener;
    private ImageView qqIcon, sinaIcon, renrenIcon, doubanIcon;
    private TextView findPasswordText;
    /**
     * A single Bundle reused by every profile fetch. Each fetch overwrites "uid" and "name", and
     * this same object is sent as the message payload.
     */
    private Bundle thirdPartyInfo = new Bundle();

    /**
     * Written when authHandler receives what 0 and read when what 1 arrives. Its value picks the
     * account type sent to the server, so a second authorization started in between would change
     * how the first profile is labelled.
     */
    private SHARE_MEDIA selectedPlatform = null;
    private SHARE_MEDIA[] platforms = new SHARE_MEDIA[]{SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.RENREN,
            SHARE_MEDIA.DOUBAN};

    /**
     * Opens a statistics page span under the same label that onPause closes, so both labels must
     * match.
     */
    public void onResume() {
        super.onResume();
        StatService.onPageStart(this, "登录");
    }

    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "登录");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 通过该方法可以是用户点击键盘以外区域时，键盘隐藏
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Reacting only to ACTION_DOWN hides the keyboard once per tap instead of on every move
        // event. This method only sees touches that no child view consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // With no focused view there is no window token to pass to hideSoftInputFromWindow.
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // The default handling still runs, so hiding the keyboard adds to the touch behaviour
        // rather than consuming it.
        return super.onTouchEvent(event);
    }

    /**
     * Every view must be looked up before initIntentData, which changes buyLayout, and before
     * bindAllListeners, which attaches listeners to the buttons.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        shareApi = UMShareAPI.get(this);

        buyLayout = (LinearLayout) findViewById(R.id.login_buy);
        // 登录
        pwdLoginLayout = (LinearLayout) findViewById(R.id.login_ll_login); // 登录面板 - 密码登录
        msgLoginLayout = (LinearLayout) findViewById(R.id.login_ll_login_msg); // 登录面板 - 手机登录
        loginButton = (Button) findViewById(R.id.login_login);

        loginMsgButton = (Button) findViewById(R.id.login_login_msg); // 手机登录
        sendCodeButton = (Button) findViewById(R.id.login_b_auth); // 获取验证码

        pwdTab = (TextView) findViewById(R.id.login_tv_sel); // 密码登录Tab
        msgTab = (TextView) findViewById(R.id.login_tv_sel_msg); // 短信登录Tab
        usernameInput = (EditText) findViewById(R.id.login_username); // 密码登录 - 用户名输入
        phoneInput = (EditText) findViewById(R.id.login_phone_num); // 短信登录 - 手机号输入
        passwordInput = (EditText) findViewById(R.id.login_passowrd); // 密码登录 - 密码输入
        authCodeInput = (EditText) findViewById(R.id.login_et_auth); // 短信登录 - 验证码输入

        registerButton = (Button) findViewById(R.id.login_register);

        qqIcon = (ImageView) findViewById(R.id.login_qq);
        sinaIcon = (ImageView) findViewById(R.id.login_sina);
        renrenIcon = (ImageView) findViewById(R.id.login_renren);
        doubanIcon = (ImageView) findViewById(R.id.login_db);
        findPasswordText = (TextView) findViewById(R.id.login_findpassword);
        initIntentData();
        bindAllListeners();
    }

    private void initIntentData() {
        context = this;
        intent = getIntent();// 接收过来的intent
        // Defaults to 0, which later routes to Deal; only 1 routes to ExpDeal.
        catType = intent.getIntExtra("catatype", 0);
        fromSource = intent.getIntExtra("from", 0); // Intent过来的页面

        // From 0 (the default) hides the product strip. From 1 fills it from the extras passed by
        // the group-buy detail screen.
        if (fromSource == 0) {
            buyLayout.setVisibility(View.GONE);
        } else if (fromSource == 1) { // 团购详情页
            buyLayout.setVisibility(View.VISIBLE);
            String url = intent.getStringExtra("teamImage");
            ImageView itemImage = (ImageView) findViewById(R.id.login_item_image);
            ImageLoader loader = new ImageLoader(context);
            loader.loadImage(itemImage, url);

            TextView itemTitle = (TextView) findViewById(R.id.login_item_title);
            itemTitle.setText(intent.getStringExtra("title"));
            itemTitle.getPaint().setFakeBoldText(true); // 标题文字加粗
            TextView itemTitle2 = (TextView) findViewById(R.id.login_item_title2);
            itemTitle2.setText(intent.getStringExtra("title2"));

            TextView itemPrice = (TextView) findViewById(R.id.login_item_teamPrice);
            String teamPrice = intent.getStringExtra("teamPrice");
            // The raw price string is normalized by PriceFormatter and then substituted into the
            // format_yuan_s pattern.
            itemPrice.setText(String.format(getResources().getString(R.string.format_yuan_s), PriceFormatter.format(teamPrice)));
        }
    }

    /**
     * Each bind method attaches one click listener, and none of them runs until the user taps, so
     * the order of these calls has no effect.
     */
    private void bindAllListeners() {
        bindFindPasswordButton();
        bindSendCodeButton();
        bindMsgLoginButton();

        bindPwdTabButton();
        bindMsgTabButton();

        bindQqButton();
        bindSinaButton();
        bindRenrenButton();
        bindDoubanButton();

        bindBackButton();
        bindRegisterButton();

        bindLoginButton();
    }

    /* =======================================登录======================================= */
    private Button loginButton, loginMsgButton, sendCodeButton;// 登录, 短信登录, 获取验证码按钮
    private Button registerButton;// 注册
    private EditText usernameInput, phoneInput, passwordInput, authCodeInput; // 用户名, 手机号, 密码, 验证码输入框
    /**
     * Overwritten from the inputs on each click of the login button.
     */
    private String username, password;// 用户名，密码

    private LinearLayout pwdLoginLayout, msgLoginLayout; // 登录面板：密码登录，短信登录
    private TextView pwdTab, msgTab; // Tab：密码登录，短信登录

    private LinearLayout buyLayout; // 团购商品信息
    /**
     * Read from the "catatype" extra. Only the value 1 selects ExpDeal after login.
     */
    private int catType;// 分类type

    /*
     * 登录
     */
    private void bindLoginButton() {
        // Checks both fields, then the network flag, then shows a loading indicator and posts the
        // credentials. The reply goes to onLoginResponse, which hides the indicator first.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                username = usernameInput.getText().toString();
                password = passwordInput.getText().toString();

                // Only an empty field is rejected. A name made of spaces passes and is sent as
                // typed.
                if (username.length() <= 0) {
                    showShortToast("请输入用户名");
                    return;
                }

                if (password.length() <= 0) {
                    showShortToast("请输入密码");
                    return;
                }

                // When this static flag is false, nothing is sent and no loading indicator is
                // shown.
                if (ApiConfig.isNetworkAvailable) {
                    showLoading("正在登录..");
                    BelmerexPostApi api = new BelmerexPostApi();
                    // This reply is handled directly in the callback, whereas the SMS-code paths
                    // forward their replies through apiHandler.
                    api.login(username, password, new Callback() {
                        public void onResult(String result) {
                            onLoginResponse(result);
                        }

                    });

                } else {
                    showShortToast("请检查网络连接");
                }
            }
        });
    }

    /*
     * 注册
     */
    private void bindRegisterButton() {
        registerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(context, Register.class);
                startActivity(intent);
            }

        });
    }

    /*
     * 返回按钮
     */
    private void bindBackButton() {
        findViewById(R.id.login_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /*
     * 豆瓣登录
     */
    private void bindDoubanButton() {
        doubanIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                authorize(SHARE_MEDIA.DOUBAN);
            }
        });
    }

    /*
     * RenRen登录
     */
    private void bindRenrenButton() {
        renrenIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                authorize(SHARE_MEDIA.RENREN);
            }
        });
    }

    /*
     * 新浪登录
     */
    private void bindSinaButton() {
        sinaIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                authorize(SHARE_MEDIA.SINA);
            }
        });
    }

    /*
     * QQ登录
     */
    private void bindQqButton() {
        qqIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                authorize(SHARE_MEDIA.QZONE);
            }
        });
    }

    /*
     * 验证码登录Tab
     */
    private void bindMsgTabButton() {
        // The active tab gets bgColor with red_buy text, the other gets white with gray text, and
        // the panels swap visibility. bindPwdTabButton does the mirror image, so both must set all
        // four properties to keep the tabs consistent.
        msgTab.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                msgTab.setBackgroundColor(getResources().getColor(
                        R.color.bgColor));
                msgTab.setTextColor(getResources().getColor(R.color.red_buy));
                pwdTab.setBackgroundColor(getResources().getColor(
                        R.color.white));
                pwdTab.setTextColor(getResources().getColor(R.color.gray));
                msgLoginLayout.setVisibility(View.VISIBLE);
                pwdLoginLayout.setVisibility(View.GONE);
            }

        });
    }

    /*
     * 密码登录Tab
     */
    private void bindPwdTabButton() {
        // The mirror of bindMsgTabButton: it highlights the password tab and shows the password
        // panel.
        pwdTab.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                pwdTab.setBackgroundColor(getResources().getColor(
                        R.color.bgColor));
                pwdTab.setTextColor(getResources().getColor(R.color.red_buy));
                msgTab.setBackgroundColor(getResources().getColor(R.color.white));
                msgTab.setTextColor(getResources().getColor(R.color.gray));
                pwdLoginLayout.setVisibility(View.VISIBLE);
                msgLoginLayout.setVisibility(View.GONE);
            }

        });
    }

    /*
     * 获取验证码
     */
    private void bindSendCodeButton() {
        sendCodeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Accepts exactly 11 digits starting with 13, 14, 15, 17 or 18. For example,
                // "13812345678" passes, while "16812345678", "+8613812345678" and numbers
                // containing spaces fail.
                if (phoneInput.getText().toString()
                        .matches("^(13|14|15|17|18)\\d{9}$")) {
                    if (ApiConfig.isNetworkAvailable) {
                        sendSmsCode(phoneInput.getText().toString());

                        // The 30-second lockout starts as soon as the request is sent, whatever
                        // the server later answers. onTick receives the remaining milliseconds
                        // about once per second.
                        new CountDownTimer(30000, 1000) { // 后面的参数就是间隔参数，单位是毫秒

                            public void onTick(long millisUntilFinished) { // 共30000毫秒，每1000毫秒执行一次
                                sendCodeButton.setEnabled(false); // 禁止点击
                                // Integer division truncates, so 29999 ms left shows as 29.
                                sendCodeButton.setText(millisUntilFinished / 1000
                                        + "秒后重新获取");
                            }

                            // Runs once after 30000 ms and makes the button usable again.
                            public void onFinish() {
                                sendCodeButton.setEnabled(true); // 可以点击
                                sendCodeButton.setText("重新获取");
                            }

                        }.start();
                    } else {
                        showShortToast("请检查网络连接");
                    }
                } else {
                    Toast.makeText(Login.this, R.string.right_mobile, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /*
     * 手机登录
     */
    private void bindMsgLoginButton() {
        // The phone and code are sent as typed, with no format check here, and the server's reply
        // decides the outcome.
        loginMsgButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (ApiConfig.isNetworkAvailable) {
                    loginByCode(phoneInput.getText().toString(),
                            authCodeInput.getText().toString());
                } else {
                    showShortToast("请检查网络连接");
                }
            }
        });
    }

    /*
     * 找回密码
     */
    private void bindFindPasswordButton() {
        findPasswordText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The password-recovery screen only opens while the network flag is true.
                if (ApiConfig.isNetworkAvailable) {
                    Intent intent = new Intent(context, FindPsw.class);
                    startActivity(intent); // 找回密码
                } else {
                    showShortToast("请检查网络连接");
                }
            }
        });
    }

    /**
     * Parses the reply and posts it to apiHandler as what 1. Only a parse failure is reported
     * here; all other outcomes are shown by the handler.
     */
    private void loginByCode(String mobile, String authcode) { // 验证码登录
        BelmerexPostApi api = new BelmerexPostApi();
        api.loginByMobile(mobile, authcode, new Callback() {
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    Message msg = apiHandler.obtainMessage(1, json);
                    apiHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showShortToast("登录失败");
                }
            }
        });
    }

    /**
     * Posts the parsed reply to apiHandler as what 0. A parse failure is only printed, so the user
     * sees no message, although the countdown still runs.
     */
    private void sendSmsCode(String mobile) {
        BelmerexPostApi api = new BelmerexPostApi();
        api.getAuthCode(mobile, "1", new Callback() {
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    Message msg = apiHandler.obtainMessage(0, json);
                    apiHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    int countdownSeconds = 60;
    Handler timerHandler = new Handler();

    Runnable countdownTask = new Runnable() {

        public void run() {

            countdownSeconds--;
            if (countdownSeconds >= 0)
                sendCodeButton.setText("已发送" + "(" + countdownSeconds + ")");

            timerHandler.postDelayed(countdownTask, 1000);

            if (countdownSeconds == 0) {
                timerHandler.removeCallbacks(countdownTask);
                sendCodeButton.setText("重新发送");
                countdownSeconds = 60;
            }

        }
    };

    /**
     * Dispatches on msg.what: 0 is the reply to a code request and 1 is the reply to a code login.
     * msg.obj is always the JSONObject built in the sending callback.
     */
    Handler apiHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject result = (JSONObject) msg.obj;
            if (msg.what == 0) {
                try {
                    // A code counts as sent only when state is 1 and data.issuccess is 1. For
                    // example, state 1 with issuccess 0 shows the failure toast.
                    if (result.getInt("state") == 1) {
                        if (result.getJSONObject("data").getInt("issuccess") == 1) {
                            showShortToast("验证码短信已发送");
                        } else {
                            showShortToast("获取验证码失败 请稍后重试");
                        }
                    } else {
                        // optString falls back to "未知错误" when err has no msg. A missing err object
                        // throws, and that exception is only printed.
                        String error_message = result.getJSONObject("err")
                                .optString("msg", "未知错误");
                        showShortToast(error_message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (msg.what == 1) { // 验证码登录
                try {
                    // This success branch repeats the bookkeeping and navigation of completeLogin,
                    // but reads from this message's JSON rather than the response field. Keep the
                    // two in step when keys or targets change.
                    if (result.getInt("state") == 1) {
                        // 手机号
                        String mobile = result.getJSONObject("data")
                                .getString("mobile");
                        // 用户名
                        String username = result.getJSONObject("data")
                                .getString("username");

                        // The static fields are set first, and the same values are then persisted
                        // below.
                        BelmeRexApplication.username = username;
                        BelmeRexApplication.mobile = mobile;

                        // The preference file "pz_sp" and its keys newislogin, username and mobile
                        // match those written by completeLogin.
                        SharedPreferences preferences = getSharedPreferences(
                                "pz_sp", Activity.MODE_PRIVATE);
                        Editor editor = preferences.edit();
                        editor.putBoolean("newislogin", true);
                        editor.putString("username", username);
                        editor.putString("mobile", mobile);
                        // commit writes synchronously; its boolean result is not checked.
                        editor.commit();
                        if (fromSource == 0) {
                            Intent intent = new Intent(context,
                                    MainActivity.class);
                            // The same tab index as in completeLogin, so either route lands on the
                            // same page.
                            intent.putExtra("showTab", 2);// 2：个人中心；
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 该标志在任务栈中查找（除了位于根活动）是否存在一个要启动的活动的实例。
                            // 如果找到其实例，该实例之上的所有的活动都会被销毁，而该实例将被通过 Intent
                            // 携带的参数重新启动。如果没有找到这样的实例存在，将要启动的活动被作为一个新任务的根活动来启动
                            startActivity(intent);
                        } else if (fromSource == 1) { // 团购详情过来

                            // 重新创建个Intent
                            Intent intent = new Intent();
                            // 判断是否是快到期
                            if (catType != 1) {
                                // Any catType other than 1, including the default 0, returns to
                                // Deal.
                                intent.setClass(context, Deal.class);
                            } else if (catType == 1) {
                                intent.setClass(context, ExpDeal.class);
                                // Only ExpDeal receives haveTypeList (default false) and the
                                // bulletin list.
                                intent.putExtra(
                                        "haveTypeList",
                                        Login.this.intent.getBooleanExtra(
                                                "haveTypeList", false));
                                intent.putStringArrayListExtra(
                                        "bulletin",
                                        Login.this.intent
                                                .getStringArrayListExtra("bulletin"));
                            }
                            // teamid falls back to 0 if the incoming intent lacked it.
                            intent.putExtra(
                                    "teamid",
                                    Login.this.intent.getIntExtra("teamid", 0));
                            intent.putExtra("title",
                                    Login.this.intent.getStringExtra("title"));
                            // The key changes case here: it is read as "teamPrice" and sent on as
                            // "teamprice".
                            intent.putExtra("teamprice",
                                    Login.this.intent.getStringExtra("teamPrice"));
                            startActivity(intent);
                            // Closing this screen keeps Back on the deal screen from returning to
                            // the login form.
                            finish();
                        }
                    } else {
                        // Unlike the what 0 branch, getString throws when msg is absent, and the
                        // exception is only printed.
                        String error_message = result.getJSONObject("err")
                                .getString("msg");
                        Toast.makeText(getApplicationContext(),
                                error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles the two stages of a third-party login. what 0 carries the SHARE_MEDIA that was
     * authorized and starts the profile fetch. what 1 carries the uid/name Bundle and sends it to
     * the server.
     */
    @SuppressLint("HandlerLeak")
    Handler authHandler = new Handler() { // 点击第三方按钮后，获取第三方信息Handler

        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                selectedPlatform = (SHARE_MEDIA) msg.obj;
                fetchPlatformInfo(selectedPlatform);
            } else if (msg.what == 1) {
                Bundle tempInfo = (Bundle) msg.obj;
                // Stays empty when selectedPlatform is not one of the four listed platforms.
                String accType = "";
                if (selectedPlatform == SHARE_MEDIA.QQ) {
                    accType = "qq";
                } else if (selectedPlatform == SHARE_MEDIA.SINA) {
                    accType = "sina";
                } else if (selectedPlatform == SHARE_MEDIA.RENREN) {
                    accType = "renren";
                } else if (selectedPlatform == SHARE_MEDIA.DOUBAN) {
                    accType = "douban";
                }
                if (selectedPlatform == SHARE_MEDIA.QQ) {
                    String uid = tempInfo.getString("uid");
                    String name = tempInfo.getString("name");
                    // Concatenating with "" turns a null uid into the string "null" rather than
                    // passing null.
                    loginWithThirdParty(uid + "", accType, name);
                } else if (selectedPlatform == SHARE_MEDIA.SINA) {
                    // fetchPlatformInfo sets arg1 to 1 only for Sina. The other branches ignore
                    // arg1, whose value is 0 for messages built without it.
                    if (msg.arg1 == 1) {
                        String uid = tempInfo.getString("uid");
                        String name = tempInfo.getString("name");
                        loginWithThirdParty(uid + "", accType, name);
                    }
                } else if (selectedPlatform == SHARE_MEDIA.RENREN) {
                    // uid 以字符串形式存入
                    String uid = tempInfo.getString("uid");
                    String name = tempInfo.getString("name");
                    loginWithThirdParty(uid + "", accType, name);
                } else if (selectedPlatform == SHARE_MEDIA.DOUBAN) {
                    String uid = tempInfo.getString("uid");
                    String name = tempInfo.getString("name");
                    loginWithThirdParty(uid + "", accType, name);
                }
            }
        }
    };

    /**
     * Assigned by onLoginResponse and loginWithThirdParty just before completeLogin reads it.
     * completeLogin takes no reply argument, so this assignment must come first, and a later reply
     * overwrites an earlier one.
     */
    private JSONObject response; // 验证用户名密码和完成第三方登录时两不同场合通用的全局变量

    /**
     * Hides the loading indicator before anything else, so it closes even when parsing fails. A
     * state other than 1 or 2 leaves the screen unchanged.
     */
    private void onLoginResponse(String result) {
        hideLoading();

        try {
            response = new JSONObject(result);
            int state = response.getInt("state"); // API处理完成后的返回状态，成功 - 1、出错 - 2

            // A password-login error is shown in a dialog, while third-party errors only get a
            // toast.
            if (state == 2) { // 接口报错！
                final Dialog dialog = new Dialog(context, R.style.dialog_style);
                View contentView = LayoutInflater.from(context).inflate(
                        R.layout.dialog_login_msg, null);

                ((TextView) contentView
                        .findViewById(R.id.dialog_loginmsg_error))
                        .setText(response.getJSONObject("err").getString("msg"));

                // The dialog closes from its OK label or from a tap outside it.
                dialog.setContentView(contentView);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                // The size is set after show(), resizing the displayed window to wrap its content.
                Window window = dialog.getWindow();
                WindowManager.LayoutParams localLayoutParams = window.getAttributes();
                localLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                localLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                window.setAttributes(localLayoutParams);
                ((TextView) contentView.findViewById(R.id.dialog_loginmsg_ok))
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });

            } else if (state == 1) {
                // false marks a password login, so the mobile number is saved as well.
                completeLogin(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showShortToast("登录失败");
        }

    }

    /**
     * Reads data.username from response. For password logins it also reads data.mobile and writes
     * the "pz_sp" preferences. A third-party login updates only the in-memory username. Navigation
     * then follows fromSource, as in apiHandler.
     */
    private void completeLogin(boolean thirdPartyLogin) {
        try {
            JSONObject data = response.getJSONObject("data");
            BelmeRexApplication.username = data.getString("username");
            // A reply without data.mobile throws here and is only printed, so neither the
            // preferences are written nor navigation happens.
            if (!thirdPartyLogin) {
                // 如果是第三方登录就没有
                BelmeRexApplication.mobile = data.getString("mobile");

                SharedPreferences preferences = getSharedPreferences("pz_sp",
                        Activity.MODE_PRIVATE);
                Editor editor = preferences.edit();
                editor.putBoolean("newislogin", true);
                editor.putString("username", BelmeRexApplication.username);
                editor.putString("mobile", BelmeRexApplication.mobile);
                editor.commit();
            }
            if (fromSource == 0) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("showTab", 2); // 2：个人中心
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 该标志在任务栈中查找（除了位于根活动）是否存在一个要启动的活动的实例。
                // 如果找到其实例，该实例之上的所有的活动都会被销毁，而该实例将被通过 Intent
                // 携带的参数重新启动。如果没有找到这样的实例存在，将要启动的活动被作为一个新任务的根活动来启动
                startActivity(intent);
                // FLAG_ACTIVITY_CLEAR_TOP only removes this screen when a MainActivity sits below
                // it in the task, so finish() closes it in every case.
                finish();
            } else if (fromSource == 1) { // 团购详情过来

                // 重新创建个Intent
                Intent intent = new Intent();
                // 判断是否是快到期
                if (catType != 1) {
                    intent.setClass(context, Deal.class);
                } else if (catType == 1) {
                    // Only the value 1 of catType routes to ExpDeal, which also gets haveTypeList
                    // and bulletin.
                    intent.setClass(context, ExpDeal.class);
                    intent.putExtra("haveTypeList",
                            Login.this.intent.getBooleanExtra("haveTypeList",
                                    false));
                    intent.putStringArrayListExtra("bulletin", Login.this.intent
                            .getStringArrayListExtra("bulletin"));
                }
                intent.putExtra("teamid",
                        Login.this.intent.getIntExtra("teamid", 0));
                intent.putExtra("title",
                        Login.this.intent.getStringExtra("title"));
                // The same case change as in apiHandler: the value is read as "teamPrice" and sent
                // on as "teamprice".
                intent.putExtra("teamprice",
                        Login.this.intent.getStringExtra("teamPrice"));
                startActivity(intent);
                finish();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the platform user id, account type and nickname to the server. State 2 shows err.msg
     * as a toast, and state 1 finishes the login without saving a mobile number.
     */
    protected void loginWithThirdParty(String uid, String accType,
                                       String nickname) {

        Logger.log(String.format("id - %s ;type - %s ; nickname - %s",
                uid, accType, nickname));
        BelmerexPostApi api = new BelmerexPostApi();
        api.oauthLogin(uid, accType, nickname, new Callback() {
            @Override
            public void onResult(String result) {
                try {
                    response = new JSONObject(result);
                    // The reply is stored in response before completeLogin(true) runs, because
                    // that method reads the field.
                    if (response.getInt("state") == 2) { // 接口报错！
                        showShortToast(response.getJSONObject("err").getString("msg"));
                    } else if (response.getInt("state") == 1) {
                        completeLogin(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showShortToast("登录失败");
                }
            }

        });


    }

    /** 授权。如果授权成功，则获取用户信息 */
    public void authorize(SHARE_MEDIA platform) {
        // Each call builds a new listener. Its onComplete posts what 0 to authHandler carrying the
        // platform the SDK reports, not the argument passed here.
        if (ApiConfig.isNetworkAvailable) {

            authListener = new UMAuthListener() {
                @Override
                public void onComplete(SHARE_MEDIA platform, int action,
                                       Map<String, String> data) {
                    // A null data map counts as a failed authorization, and no profile fetch is
                    // started.
                    if (data != null) {
                        showShortToast("授权成功.");
                        Message msg = authHandler.obtainMessage(0, platform);
                        authHandler.sendMessage(msg);
                    } else {
                        showShortToast("授权失败.");
                    }
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action,
                                    Throwable t) {
                    Toast.makeText(getApplicationContext(), "授权失败！",
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onStart(SHARE_MEDIA platform) {
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    Toast.makeText(getApplicationContext(), "取消",
                            Toast.LENGTH_SHORT).show();
                }
            };

            // Starts the SDK authorization. Its result arrives through the listener, which relies
            // on onActivityResult forwarding results to shareApi.
            shareApi.doOauthVerify(this, platform, authListener);
        } else {
            showShortToast("请检查网络连接");
        }
    }

    /**
     * Starts the profile request and returns thirdPartyInfo at once. The uid and name are filled
     * only when onComplete runs later, so at return time the Bundle is empty or holds a previous
     * fetch's values.
     */
    public Bundle fetchPlatformInfo(SHARE_MEDIA platform) {

        UMAuthListener listener = new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int action,
                                   Map<String, String> data) {
                Logger.logWithTag("onComplete", platform.name());
                Logger.logWithTag("onComplete", "" + action);
                // Logs a size of 0 when the SDK delivers no data.
                Logger.logWithTag("onComplete", "" + (data == null ? 0 : data.size()));

                if (data != null) {
                    // Sina wraps the uid in String.valueOf, so a missing value is stored as
                    // "null". The other branches store whatever the map returns.
                    if (platform == SHARE_MEDIA.SINA) {
                        thirdPartyInfo.putString("uid",
                                String.valueOf(data.get("uid")));
                        thirdPartyInfo.putString("name", data.get("name"));
                        // Passes what 1, arg1 1 and arg2 1. authHandler requires arg1 == 1 before
                        // continuing a Sina login.
                        Message msg = authHandler.obtainMessage(1, 1, 1,
                                thirdPartyInfo);
                        authHandler.sendMessage(msg);
                    } else if (platform == SHARE_MEDIA.RENREN) {
                        thirdPartyInfo.putString("uid", data.get("uid"));
                        thirdPartyInfo.putString("name", data.get("name"));
                        // Built without arg1, so it is 0, which the Renren branch of authHandler
                        // does not check.
                        Message msg = authHandler.obtainMessage(1,
                                thirdPartyInfo);
                        authHandler.sendMessage(msg);
                    } else if (platform == SHARE_MEDIA.DOUBAN) {
                        thirdPartyInfo.putString("uid", data.get("uid"));
                        thirdPartyInfo.putString("name", data.get("name"));
                        Message msg = authHandler.obtainMessage(1,
                                thirdPartyInfo);
                        authHandler.sendMessage(msg);
                    } else if (platform == SHARE_MEDIA.QQ) {
                        thirdPartyInfo.putString("uid", data.get("uid"));
                        thirdPartyInfo.putString("name", data.get("name"));
                        Message msg = authHandler.obtainMessage(1,
                                thirdPartyInfo);
                        authHandler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action,
                                Throwable throwable) {
                Toast.makeText(getApplicationContext(), "授权失败！",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Toast.makeText(getApplicationContext(), "取消",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart(SHARE_MEDIA platform) {
            }
        };
        // Asynchronous: the listener above receives the profile after this method has already
        // returned.
        shareApi.getPlatformInfo(this, platform, listener);
        return thirdPartyInfo;
    }

    /**
     * Passes activity results on to shareApi, which needs them to finish the authorization screens
     * it launched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shareApi is assigned in onCreate, and this check skips forwarding when that has not
        // happened.
        if (shareApi != null) {
            shareApi.onActivityResult(requestCode, resultCode, data);
        }
    }

}
