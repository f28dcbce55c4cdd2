/*
 * Lets the user replace the mobile number bound to the account in two steps. Tapping the code
 * button checks the new number's format and checks that the typed old number equals
 * BelmeRexApplication.mobile. It then asks BelmerexApi for an SMS code and starts a 60-second
 * lockout on the button. Tapping OK rechecks the inputs along with the six-character code and
 * posts them through BelmerexPostApi.bindMobile. Each reply is parsed into a result field and
 * handed to a handler, which either finishes with the new number or shows the server's message in
 * one reused dialog.
 */
package com.belmerex.module.personal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.util.BelmerexPostApi;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeMobile extends Activity {

    private TextView oldMobileLabel;
    private EditText oldMobileInput;
    private EditText newMobileInput;
    private EditText codeInput;
    private Button codeButton;
    private Button okButton;

    /**
     * These are snapshots of the inputs taken on each tap. handleChangeResult reads newMobile
     * again later, so it holds whatever was typed at the last OK tap.
     */
    private String oldMobile;
    private String newMobile;
    private String code;
    /**
     * Read from the "haveMobile" extra, which defaults to true when the extra is absent; only the
     * visibility of the old-number row depends on it.
     */
    private Boolean haveMobile;

    /**
     * The last parsed replies are kept as fields so the handle methods can read them without
     * parameters.
     */
    private JSONObject sendCodeResult;
    private JSONObject changeResult;

    private Dialog msgDialog;
    private TextView dialogErrorText;
    /**
     * Replaced on each code request; onDestroy cancels the one held last.
     */
    private CountDownTimer codeTimer;

    @Override
    public void onResume() {
        super.onResume();
        // The same page name is used in onPause, pairing the start and end of this page in
        // StatService.
        StatService.onPageStart(this,"修改号码");
    }
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this,"修改号码");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown and the error dialog go with the screen.
        if (codeTimer != null) codeTimer.cancel();
        if (msgDialog != null) msgDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changemobile);

        oldMobileLabel = (TextView) findViewById(R.id.cm_txtoldmobile);
        oldMobileInput = (EditText) findViewById(R.id.cm_oldmobile);
        newMobileInput = (EditText) findViewById(R.id.cm_newmobile);
        codeInput = (EditText) findViewById(R.id.cm_edtcode);
        codeButton = (Button) findViewById(R.id.cm_btncode);
        okButton = (Button) findViewById(R.id.cm_ok);

        // Both calls read the view fields assigned above, so they must stay after the findViewById
        // lookups.
        applyMobileVisibility();
        bindListeners();
    }

    private void applyMobileVisibility() {
        haveMobile = getIntent().getBooleanExtra("haveMobile",true);
        if (!haveMobile) {
            oldMobileLabel.setVisibility(View.GONE);
            oldMobileInput.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        findViewById(R.id.cm_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldMobile = oldMobileInput.getText().toString();
                newMobile = newMobileInput.getText().toString();
                // Accepts exactly 11 digits starting with 13, 14, 15, 17 or 18. For example,
                // "13812345678" passes, while "16812345678" and "1381234567" fail. The same
                // pattern guards the OK button.
                if (!newMobile.matches("^(13|14|15|17|18)\\d{9}$")) {
                    Toast.makeText(ChangeMobile.this, R.string.right_mobile, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The typed old number must match the mobile held in BelmeRexApplication; when
                // haveMobile is false that field is hidden, so its empty text has to equal the
                // stored value.
                if (!oldMobile.equals(BelmeRexApplication.mobile)) {
                    Toast.makeText(ChangeMobile.this, "已绑定手机号输入错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This notice shows before the request is made, so it appears whatever the server
                // answers; handleSendCodeResult reports a rejection afterwards.
                Toast.makeText(ChangeMobile.this, "验证码已发送至您的手机", Toast.LENGTH_LONG).show();
                BelmerexApi belmerexApi = new BelmerexApi();
                // The reply is parsed here. Malformed JSON is only printed, which shows nothing
                // and leaves sendCodeResult from any earlier request untouched.
                belmerexApi.getAuthCodes(newMobile, 4, new Callback() {
                    @Override
                    public void onResult(String jsonData) {
                        try {
                            sendCodeResult = new JSONObject(jsonData);
                            handleSendCodeResult();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Starts whatever the request's outcome. It ticks every 1000 ms for 60000 ms, so
                // the label counts down from about 60 seconds; each tick disables the button and
                // onFinish re-enables it.
                codeTimer = new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        codeButton.setEnabled(false);
                        codeButton.setText(millisUntilFinished / 1000 + "秒后重新获取");
                    }
                    public void onFinish() {
                        codeButton.setEnabled(true);
                        codeButton.setText("重新获取验证码短信");
                    }
                }.start();
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldMobile = oldMobileInput.getText().toString();
                newMobile = newMobileInput.getText().toString();
                code = codeInput.getText().toString();
                // Only the length is checked locally: "12345" is rejected, and any six characters
                // pass and are sent on to bindMobile as typed.
                if (code.length() != 6) {
                    Toast.makeText(ChangeMobile.this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Unlike the code button, a wrong old number here opens the dialog instead of a
                // toast.
                if (!oldMobile.equals(BelmeRexApplication.mobile)) {
                    showErrorDialog("当前绑定的手机号输入有误");
                    return;
                }
                if (!newMobile.matches("^(13|14|15|17|18)\\d{9}$")) {
                    Toast.makeText(ChangeMobile.this, R.string.right_mobile, Toast.LENGTH_SHORT).show();
                    return;
                }
                BelmerexPostApi api = new BelmerexPostApi();
                // The username from BelmeRexApplication names the account; the three typed values
                // are sent exactly as read above.
                api.bindMobile(BelmeRexApplication.username, oldMobile, newMobile, code, new Callback() {
                    @Override
                    public void onResult(String jsonData) {
                        try {
                            changeResult = new JSONObject(jsonData);
                            handleChangeResult();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void handleSendCodeResult() {
        // state stays 0 when it is missing or unreadable. Like 1, that leaves the screen as it is;
        // only 2 shows a message.
        int state = 0;
        try {
            state = sendCodeResult.getInt("state");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (state == 2) {
            String message = "";
            try {
                // If err or msg is absent, the dialog opens with empty text.
                message = sendCodeResult.getJSONObject("err").getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showErrorDialog(message);
        }
    }

    private void handleChangeResult() {
        int state = 0;
        try {
            state = changeResult.getInt("state");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On 1, the global mobile is updated before finishing so code reading
        // BelmeRexApplication.mobile sees the new number. The caller gets result code 1 with the
        // number under "newmobile". States other than 1 and 2 do nothing.
        if (state == 1) {
            BelmeRexApplication.mobile = newMobile;
            Intent intent = new Intent();
            intent.putExtra("newmobile",newMobile);
            setResult(1,intent);
            finish();
        } else if (state == 2) {
            String message = "";
            try {
                message = changeResult.getJSONObject("err").getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showErrorDialog(message);
        }
    }

    private void showErrorDialog(String message) {
        // The dialog and its views are built on the first call and reused; later calls only change
        // the text.
        if (msgDialog == null) {
            msgDialog = new Dialog(this, R.style.dialog_style);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_login_msg,null);
            msgDialog.setContentView(contentView);
            dialogErrorText = (TextView)contentView.findViewById(R.id.dialog_loginmsg_error);
            contentView.findViewById(R.id.dialog_loginmsg_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgDialog.cancel();
                }
            });
        }
        dialogErrorText.setText(message);
        // The dialog is not shown once the activity is finishing, since its window would belong to
        // a screen being torn down.
        if (!isFinishing()) msgDialog.show();
    }
}
