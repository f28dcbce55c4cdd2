/*
 * Shows a checkout screen for one order and starts its payment. onCreate binds the views, then
 * showOrderInfo fills them from the launching intent in one of two modes: the items of an existing
 * order, or a single item with price, quantity, delivery fare and type list. It sets total, then
 * calls loadBalance to fetch the account balance and work out what is left to pay. Listeners keep
 * payType, useBalance, cardMoney and otherPayAmount in step with the radio group, the balance
 * checkbox and the card screen. Submitting routes by payType either to payByAlipay, which fetches
 * signed parameters and runs the Alipay PayTask on a worker thread whose result reaches
 * resultHandler, or to submitPayment, which gets a trade number for Umpay quick pay whose outcome
 * returns through onActivityResult; a reply with credit 1 skips the external payment and opens
 * PaySuccess.
 */
package com.belmerex.module.purchase.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.PriceFormatter;
import com.belmerex.common.util.Logger;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.util.BelmerexPostApi;
import com.belmerex.config.ApiConfig;
import com.belmerex.module.BaseActivity;
import com.umpay.quickpay.UmpPayInfoBean;
import com.umpay.quickpay.UmpayQuickPay;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose showShortToast, showLoading and hideLoading calls are not defined here and come
 * from BaseActivity.
 */
public class Pay extends BaseActivity {
    /**
     * Values stored in payType by the radio-group listener and switched on in the submit handler;
     * 0 is also payType's starting value, so Alipay is used until another radio button is checked.
     */
    private final int PAY_TYPE_ALIPAY = 0;
    private final int PAY_TYPE_WEIXIN = 1;
    private final int PAY_TYPE_UNION = 2;
    /**
     * Compared with the "catatype" intent extra; its default 0 matches neither value, so that case
     * runs no layout branch and leaves fare at 0.
     */
    private static final int TYPE_DELIVERY = 1;//送货上门
    private static final int TYPE_PICKUP = 2;//到店自取
    private static final String LOG_TAG = "PAY";
    /**
     * Raw JSON reply from getAlipayPayInfo, stored in the callback just before startAlipaySdk
     * reads it.
     */
    private JSONObject payInfo;
    private TextView titleView;//商品名称
    private TextView teamPriceView;//团购价
    private TextView totalView;//总计
    private TextView quantityView;//商品数量
    private RadioGroup payTypeGroup;
    private Button submitButton;//去支付
    private LinearLayout quantityLayout;//商品数量布局
    private LinearLayout typeListLayout;//产品类型列表部局
    private LinearLayout typeContainer;// 存放产品类型列表容器
    private LinearLayout addressLayout;//快递地址布局
    private TextView addressView;//快递地址
    private LinearLayout cardLayout;//充值卡
    private TextView balanceView;//账户余额
    private TextView otherPayView;//其他支付金额
    private String teamPriceText;//商品团购价
    private String quantity;
    private String typeInfo;
    /**
     * Read from the "orderid" extra with default 0 in both modes, then sent to the card screen,
     * both payment APIs and PaySuccess.
     */
    private int orderId;//订单编号
    private String title;//商品名称
    private int orderType;//购买方式
    private String address;
    private double teamPrice;
    /**
     * Amount due in yuan: parsed from the "total" string extra in order mode, or quantity ×
     * teamPrice + fare in deal mode; it is the starting point of every otherPayAmount formula.
     */
    private double total;
    /**
     * Stays 0 until the card screen returns RESULT_OK with a "cardMoney" extra.
     */
    private double cardMoney;//充值卡消费金额
    private CheckBox useBalanceCheck;
    /**
     * Only assigned when orderType is delivery, and only read inside the delivery branch, where it
     * has just been set.
     */
    private Boolean haveTypeList;//true 有类型列表，false无类型列表
    private LinearLayout fareLayout;
    /**
     * Delivery fee from the "fare" double extra; it stays 0 for pickup, so the deal-mode total
     * formula needs no separate case.
     */
    private double fare;
    private TextView fareView;
    private LinearLayout dealLayout;//从详情点击购买显示此布局
    private LinearLayout orderLayout;//从订单点击购支付显示此布局
    private LinearLayout orderInfoLayout;//订单详情
    /**
     * Amount left for the chosen payment method, clamped at 0. It is recomputed by the loadBalance
     * callback, the balance checkbox and onActivityResult. For example, with total 100, card 30
     * and balance 50 checked it is 20; with balance 80 it would be -10 and becomes 0.
     */
    private double otherPayAmount;//其他方式需要支付金额
    private String extraX;
    private String extraW;
    private String extraV;
    private String extraU;
    private String extraT;
    private String extraS;
    private String extraG;
    private JSONObject extraJson;
    private RadioButton weixinRadio;
    private RadioButton unionRadio;

    /**
     * Account money from getUserCredit; it is 0 until that callback succeeds, so an early checkbox
     * tap subtracts nothing.
     */
    private double balance;
    private LinearLayout otherPaymentLayout;//其他支付方式

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there and the toasts and startActivity calls run on the UI thread, even though the Alipay
     * result is posted from a worker thread.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String resultInfo = msg.obj.toString();
            Logger.debug("支付结果", resultInfo);
            // The four characters at index 14 to 17 of the result are the status: "9000" opens the
            // success screen, "8000" shows that the result is still being confirmed, and any other
            // value is reported as a failure.
            String resultStatus = resultInfo.substring(14, 18);
            if (TextUtils.equals(resultStatus, "9000")) {
                openPaySuccess();
            } else if (TextUtils.equals(resultStatus, "8000")) {
                Toast.makeText(Pay.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Pay.this, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Mirrors the balance checkbox; both payment requests send it as useCredit "1" or "0".
     */
    private Boolean useBalance = false;//是否使用余额支付，默认为false
    private int payType = 0;//支付方式 0支付宝 1微信 2银联

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        // Must run first, because showOrderInfo and bindListeners use the fields it sets.
        findViews();

        // Sets total before loadBalance is called at its end, because the balance callback derives
        // otherPayAmount from total.
        showOrderInfo();

        bindListeners();
    }

    /**
     * The boolean extra "fromOrder" picks the mode. In order mode the items come from the
     * serialized "teamList" and the total is taken as given. In deal mode price, quantity and fare
     * are read and the total is computed. Both modes end by showing the total and loading the
     * balance.
     */
    private void showOrderInfo() {
        Intent orderIntent = getIntent();
        //是否由点购买跳转，true 由订单
        if (orderIntent.getBooleanExtra("fromOrder", false)) {
            orderLayout.setVisibility(View.VISIBLE);
            dealLayout.setVisibility(View.GONE);
            orderId = orderIntent.getIntExtra("orderid", 0);
            total = Double.valueOf(orderIntent.getStringExtra("total"));
            // Each map needs "title" and "type" entries; each entry adds a title row, plus a type
            // row when the type is not empty.
            ArrayList<Map<String, Object>> teamList = (ArrayList<Map<String, Object>>) orderIntent.getSerializableExtra("teamList");
            for (int i = 0; i < teamList.size(); i++) {
                Map<String, Object> team = teamList.get(i);
                TextView orderItem = new TextView(this);
                orderItem.setText(team.get("title").toString());
                orderItem.setTextSize(15);
                orderItem.setPadding(5, 15, 5, 15);
                orderItem.setTextColor(Color.parseColor("#666666"));
                orderInfoLayout.addView(orderItem);//拿到每项
                String type = team.get("type").toString();//拿到类型
                if (!"".equals(type)) {
                    TextView orderTeamType = new TextView(this);
                    orderTeamType.setText(type);
                    orderTeamType.setTextColor(Color.parseColor("#666666"));
                    orderTeamType.setPadding(5, 15, 5, 15);
                    orderInfoLayout.addView(orderTeamType);
                }
            }
            //支付成功页显示的商品名称
            title = teamList.get(0).get("title").toString();

        } else {//从购买页跳转
            orderLayout.setVisibility(View.GONE);
            dealLayout.setVisibility(View.VISIBLE);
            orderId = orderIntent.getIntExtra("orderid", 0);
            title = orderIntent.getStringExtra("title");
            teamPriceText = orderIntent.getStringExtra("teamprice");
            quantity = orderIntent.getStringExtra("num");
            // Fare, address and the type list are read only for delivery; pickup shows just the
            // quantity row.
            orderType = orderIntent.getIntExtra("catatype", 0);
            //送货上门时读取地址和类型列表
            if (orderType == TYPE_DELIVERY) {
                address = orderIntent.getStringExtra("addr");
                haveTypeList = orderIntent.getBooleanExtra("haveTypeList", false);
                if (haveTypeList) {
                    typeInfo = orderIntent.getStringExtra("typeInfo");
                }
            }

            titleView.setText(title);
            // The text price is formatted with PriceFormatter into the format_yuan_s resource; it
            // is parsed to a double later, at the total calculation.
            teamPriceView.setText(String.format(getResources().getString(R.string.format_yuan_s), PriceFormatter.format(teamPriceText)));

            if (orderType == TYPE_PICKUP) {//到店自取
                addressLayout.setVisibility(View.GONE);
                fareLayout.setVisibility(View.GONE);
                quantityLayout.setVisibility(View.VISIBLE);
                typeListLayout.setVisibility(View.GONE);
                quantityView.setText(quantity);
            } else if (orderType == TYPE_DELIVERY) {//送货上门
                addressLayout.setVisibility(View.VISIBLE);
                fareLayout.setVisibility(View.VISIBLE);

                addressView.setText(address);
                fare = orderIntent.getDoubleExtra("fare", 0);
                fareView.setText(String.format(getString(R.string.format_yuan_s), PriceFormatter.format(String.valueOf(fare))));
                if (haveTypeList) {
                    quantityLayout.setVisibility(View.GONE);
                    typeListLayout.setVisibility(View.VISIBLE);

                    // typeInfo holds entries separated by "|", each "<type>,数量:<count>". For
                    // example, "红色,数量:2|蓝色,数量:1" gives two rows, "红色"/"2" and "蓝色"/"1".
                    String[] types = typeInfo.split("\\|");
                    LayoutInflater layoutInflater = LayoutInflater.from(this);

                    for (int i = 0; i < types.length; i++) {
                        View typeItem = layoutInflater.inflate(R.layout.item_pay_type, null);
                        TextView itemType = (TextView) typeItem.findViewById(R.id.item_paytype_type);
                        TextView itemNumber = (TextView) typeItem.findViewById(R.id.item_paytype_num);
                        String item[] = types[i].split(",数量:");
                        itemType.setText(item[0]);
                        itemNumber.setText(item[1].split("\\|")[0]);
                        //去掉最后的那条下划线，美化
                        if (i == types.length - 1) {
                            View lineView = typeItem.findViewById(R.id.item_paytype_line);
                            lineView.setVisibility(View.GONE);
                        }
                        typeContainer.addView(typeItem);
                    }
                } else {
                    quantityLayout.setVisibility(View.VISIBLE);
                    typeListLayout.setVisibility(View.GONE);
                    quantityView.setText(quantity);
                }
            }
            // teamprice and num must parse as numbers. For example, "19.9", "3" and a fare of 10
            // give 3 × 19.9 + 10 ≈ 69.7; for pickup the fare is 0.
            teamPrice = Double.parseDouble(teamPriceText);
            total = Integer.parseInt(quantity) * teamPrice + fare;

            quantityView.setText(quantity);
        }
        totalView.setText(String.format(getResources().getString(R.string.format_yuan_s), PriceFormatter.format(String.valueOf(total))));

        // The balance arrives asynchronously; until then otherPayView keeps whatever the layout
        // shows.
        loadBalance();
    }

    /**
     * Wires the back button, payment-type radios, card screen, balance checkbox, submit button and
     * "other payment" row to the shared payment fields.
     */
    private void bindListeners() {
        //返回键
        findViewById(R.id.pay_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pay.this.finish();
            }
        });
        //支付方式
        payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio ids not listed here leave payType unchanged.
                switch (checkedId) {
                    case R.id.pay_rb_zfb:
                        payType = PAY_TYPE_ALIPAY;
                        break;
                    case R.id.pay_rb_weixin:
                        payType = PAY_TYPE_WEIXIN;
                        break;
                    case R.id.pay_rb_um:
                        payType = PAY_TYPE_UNION;
                        break;
                }
            }
        });

        //充值卡点击
        cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApiConfig.isNetworkAvailable) {

                    // Launched with request code 0, which onActivityResult treats as the card
                    // result; the card screen receives this order's id.
                    Intent cardIntent = new Intent(Pay.this, Card.class);
                    cardIntent.putExtra("orderId", orderId);
                    startActivityForResult(cardIntent, 0);
                } else {
                    showShortToast("请检查网络");
                }
            }
        });

        useBalanceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useBalance = isChecked;
                if (isChecked) {
                    // Subtracts the balance only while checked; for example, total 100, card 30
                    // and balance 50 give 20, and unchecking gives 70.
                    otherPayAmount = total - cardMoney - balance;
                    if (otherPayAmount < 0)
                        otherPayAmount = 0;
                } else {
                    otherPayAmount = total - cardMoney;
                }
                otherPayView.setText(String.format(getString(R.string.format_yuan_s), PriceFormatter.format(String.valueOf(otherPayAmount))));
            }
        });

        //支付
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network flag first; the login check and the payment call then depend
                // on payType.
                if (ApiConfig.isNetworkAvailable) {
                    showShortToast("正在支付请稍后");
                    switch (payType) {
                        case PAY_TYPE_ALIPAY:
                            if (BelmeRexApplication.username == "") {
                                showShortToast("请登录后继续支付");
                            } else {
                                payByAlipay();
                            }
                            break;
                        case PAY_TYPE_WEIXIN:
                            if (BelmeRexApplication.username == "") {
                                showShortToast("请登录后继续支付");
                            }
                            break;
                        case PAY_TYPE_UNION:
                            if (BelmeRexApplication.username == "") {
                                showShortToast("请登录后继续支付");
                            } else {
                                submitPayment();
                            }
                            break;
                    }

                } else {
                    showShortToast("请检查网络");
                }

            }
        });

        /**
         * 点击其他支付显示支付方式
         */
        otherPaymentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals the balance checkbox and the union option, and hides the WeChat option
                // and this row itself.
                useBalanceCheck.setVisibility(View.VISIBLE);
                otherPaymentLayout.setVisibility(View.GONE);
                weixinRadio.setVisibility(View.GONE);
                unionRadio.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Looks up the views by id in activity_pay; each id used here must exist in that layout, or
     * later calls on the field fail.
     */
    private void findViews() {
        titleView = (TextView) findViewById(R.id.pay_title);
        teamPriceView = (TextView) findViewById(R.id.pay_teamprice);
        totalView = (TextView) findViewById(R.id.pay_total);

        quantityView = (TextView) findViewById(R.id.pay_num);

        payTypeGroup = (RadioGroup) findViewById(R.id.pay_rg);

        submitButton = (Button) findViewById(R.id.pay_submit);

        quantityLayout = (LinearLayout) findViewById(R.id.pay_numlayout);
        typeListLayout = (LinearLayout) findViewById(R.id.pay_thetypelist);
        typeContainer = (LinearLayout) findViewById(R.id.pay_typelist_layout);
        addressLayout = (LinearLayout) findViewById(R.id.pay_theaddr);
        addressView = (TextView) findViewById(R.id.pay_addr);

        cardLayout = (LinearLayout) findViewById(R.id.pay_card);
        balanceView = (TextView) findViewById(R.id.pay_balance);
        otherPayView = (TextView) findViewById(R.id.pay_otherpay);
        useBalanceCheck = (CheckBox) findViewById(R.id.pay_usebanlace);

        fareLayout = (LinearLayout) findViewById(R.id.pay_farelayout);
        fareView = (TextView) findViewById(R.id.pay_fare);
        dealLayout = (LinearLayout) findViewById(R.id.pay_fromDeal);
        orderLayout = (LinearLayout) findViewById(R.id.pay_fromOrder);
        orderInfoLayout = (LinearLayout) findViewById(R.id.pay_orderinfo);

        otherPaymentLayout = (LinearLayout) findViewById(R.id.pay_otherpayment);
        weixinRadio = (RadioButton) findViewById(R.id.pay_rb_weixin);
        unionRadio = (RadioButton) findViewById(R.id.pay_rb_um);
    }

    /**
     * 快捷支付
     */
    protected void submitPayment() {
        //useCredit参数，是否使用余额支付 0否 1是
        String useCredit = "0";
        // Sends useCredit "1" so the server may take the balance into account.
        if (useBalance) {
            useCredit = "1";
        }
        showLoading(null);
        // On state 1, credit 1 means the server settled the order without an external payment, so
        // the success screen opens. Otherwise trade_no starts Umpay quick pay, whose result comes
        // back through onActivityResult. Any other state shows the server's err.msg.
        new BelmerexApi().getTradeNo(BelmeRexApplication.username, useCredit, orderId, new Callback() {
            @Override
            public void onResult(String json) {
                // Hides the loading indicator before parsing, so it also clears when the reply is
                // not valid JSON.
                hideLoading();
                try {
                    JSONObject response = new JSONObject(json);
                    Logger.debug("mylog", response.toString());
                    int state = response.getInt("state");
                    if (state == 1) {
                        int credit = response.getJSONObject("data").getInt("credit");
                        if (credit == 1) {
                            openPaySuccess();
                            finish();
                        } else {
                            String tradeNo = response.getJSONObject("data").getString("trade_no");
                            Logger.debug("mylog", tradeNo);
                            UmpayQuickPay.requestPayWithBind(Pay.this, tradeNo, null, "1", null, new UmpPayInfoBean(), 1);
                        }
                    } else {
                        JSONObject err = response.getJSONObject("err");
                        showShortToast(err.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showShortToast("请重试");
                }

            }
        });

    }

    /**
     * 支付宝支付
     */
    private void payByAlipay() {
        //useCredit参数，是否使用余额支付 0否 1是
        String useCredit = "0";
        if (useBalance) {
            useCredit = "1";
        }
        // The reply is stored in payInfo and handled by startAlipaySdk; invalid JSON only shows a
        // retry toast.
        new BelmerexPostApi().getAlipayPayInfo(BelmeRexApplication.username, String.valueOf(orderId), useCredit, new Callback() {
            @Override
            public void onResult(String json) {
                try {
                    payInfo = new JSONObject(json);
                    startAlipaySdk();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showShortToast("请重试");
                }
            }
        });
    }

    private void startAlipaySdk() {
        if (payInfo == null)
            showShortToast("请重试");
        else {
            try {
                // A missing or non-1 state ends here without a message.
                if (payInfo.optInt("state", 0) == 1) {
                    JSONObject payData = payInfo.getJSONObject("data");
                    if (payData.getInt("credit") == 1) {
                        openPaySuccess();
                    } else {
                        // Builds the Alipay order string as key="value" pairs joined by &. The
                        // server supplies partner, seller, trade number, subject, body, fee,
                        // notify URL and sign. Service, payment_type and charset are fixed, and
                        // sign_type comes last.
                        final StringBuilder payInfoBuilder = new StringBuilder();
                        payInfoBuilder.append("partner=\"").append(payData.getString("partner"))//SDK安全支付参数
                                .append("\"&seller_id=\"").append(payData.getString("seller"))
                                .append("\"&out_trade_no=\"").append(payData.getString("out_trade_no"))//订单编号
                                .append("\"&subject=\"").append(payData.getString("subject"))//商品名称
                                .append("\"&body=\"").append(payData.getString("body"))//商品详情
                                .append("\"&total_fee=\"").append(payData.getString("total_fee"))//价格
                                .append("\"&notify_url=\"").append(payData.getString("notify_url"))//交易异步通知地址
                                .append("\"&service=\"mobile.securitypay.pay")
                                .append("\"&payment_type=\"1")
                                .append("\"&_input_charset=\"utf-8")
                                .append("\"&sign=\"").append(payData.getString("sign"))//字段签名，RSA
                                .append("\"&sign_type=\"RSA\"");
                        final String orderInfo = new String(payInfoBuilder);

                        // PayTask.pay blocks until the Alipay flow ends, so it runs on a new
                        // thread and hands its result string to resultHandler.
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(Pay.this);
                                String result = alipay.pay(orderInfo, true);

                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                resultHandler.sendMessage(msg);
                            }
                        };

                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取用户余额
     */
    private void loadBalance() {
        // Fetches the balance and shows it; when the call succeeds, otherPayAmount is recomputed
        // from total and balance, depending on the checkbox state.
        new BelmerexApi().getUserCredit(BelmeRexApplication.username, new Callback() {
            @Override
            public void onResult(String json) {
                try {
                    JSONObject response = new JSONObject(json);
                    int state = response.getInt("state");
                    if (state == 1) {
                        balance = response.getJSONObject("data").getDouble("money");
                        balanceView.setText(String.format(getString(R.string.format_yuan_s), PriceFormatter.format(String.valueOf(balance))));
                        if (useBalanceCheck.isChecked()) {
                            otherPayAmount = total - balance;
                            if (otherPayAmount < 0)
                                otherPayAmount = 0;
                        } else {
                            otherPayAmount = total;
                        }
                        otherPayView.setText(String.format(getString(R.string.format_yuan_s), PriceFormatter.format(String.valueOf(otherPayAmount))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 跳转支付成功界面
     */
    private void openPaySuccess() {
        // Sends title and orderId under the keys "name" and "orderId" that PaySuccess reads;
        // finishing removes the checkout screen from the back stack.
        Intent successIntent = new Intent(this, PaySuccess.class);
        successIntent.putExtra("name", title);
        successIntent.putExtra("orderId", orderId);
        startActivity(successIntent);
        finish();
    }

    /**
     * 处理充值卡和快捷支付的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the card screen and 1 is Umpay. For code 1 a null data intent (the
        // user cancelled) or a missing "umpResultCode" counts as a failed payment.
        if (requestCode == 0 && resultCode == RESULT_OK) {//充值卡支付返回
            //充值卡支付的金额
            cardMoney = data.getDoubleExtra("cardMoney", 0);
            // Hides the two card prompt views and shows the deducted card amount instead.
            findViewById(R.id.card_usecard).setVisibility(View.GONE);
            findViewById(R.id.card_usecard1).setVisibility(View.GONE);
            TextView cardMoneyText = (TextView) findViewById(R.id.card_cardmoney);
            cardMoneyText.setText(String.format(getString(R.string.format_yuan_s), PriceFormatter.format(String.valueOf(cardMoney))));
            //代金券抵扣后重新计算还需支付金额
            otherPayAmount = useBalance ? total - cardMoney - balance : total - cardMoney;
            if (otherPayAmount < 0)
                otherPayAmount = 0;
            otherPayView.setText(String.format(getString(R.string.format_yuan_s), PriceFormatter.format(String.valueOf(otherPayAmount))));
        } else if (requestCode == 1 && data != null && "0000".equals(data.getStringExtra("umpResultCode"))) {
            showShortToast("支付成功");
        } else if (requestCode == 1) {
            showShortToast("支付失败");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same "支付" label, so StatService measures time
        // spent on this page.
        StatService.onPageStart(this, "支付");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "支付");
    }
}
