/*
 * Order form for one team purchase. The intent supplies the team id, title and unit price, and the
 * quantity field and the plus and minus buttons keep the total in step. Submit checks the quantity
 * and the mobile number, then posts the order with BelmerexPostApi; the callback parses the reply
 * and hands it to orderHandler, which shows the error message for state 2 and otherwise opens Pay
 * with the new order id. onActivityResult takes a new mobile number returned with result code 1,
 * and a touch that reaches the activity closes the soft keyboard.
 */
package com.belmerex.module.purchase.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.PriceFormatter;
import com.belmerex.common.util.BelmerexPostApi;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物处理类
 */
public class Deal extends Activity {

    private String teamDesc;
    private String title;
    private double priceValue;
    /**
     * Comes from the "teamid" extra and is 0 when the extra is missing.
     */
    private int teamId;
    private EditText numberInput;
    private TextView titleView;
    private TextView teamPriceView;
    private TextView totalPriceView;
    private EditText mobileInput;
    private LinearLayout newMobileLayout;
    private ImageView subtractButton, addButton;
    private TextView submitButton;
    /**
     * Written by the buyTeam callback and read by orderHandler; null marks a reply that could not
     * be parsed.
     */
    private JSONObject orderResponse;
    /**
     * Raw price string from the intent; every total passes it through PriceFormatter.format and
     * then Double.parseDouble.
     */
    private String teamPrice;

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here pairs with onPageEnd in onPause under the same page name.
        StatService.onPageStart(this, "提交本地订单");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "提交本地订单");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal);
        titleView = (TextView) findViewById(R.id.deal_title);
        teamPriceView = (TextView) findViewById(R.id.deal_teamprice);
        numberInput = (EditText) findViewById(R.id.deal_number);
        totalPriceView = (TextView) findViewById(R.id.deal_totalprice);
        mobileInput = (EditText) findViewById(R.id.deal_mobile);
        submitButton = (TextView) findViewById(R.id.deal_submit);
        newMobileLayout = (LinearLayout) findViewById(R.id.deal_newmobile);
        subtractButton = (ImageView) findViewById(R.id.deal_subtract);
        addButton = (ImageView) findViewById(R.id.deal_add);

        // Intent data is bound before the listeners, so setting up the fields does not run the
        // quantity watcher.
        bindIntentData();
        bindListeners();
    }

    private void bindIntentData() {
        Intent intent = getIntent();
        teamId = intent.getIntExtra("teamid", 0);
        title = intent.getStringExtra("title");
        teamPrice = intent.getStringExtra("teamprice");
        titleView.setText(title);
        String priceText = String.format(getResources().getString(R.string.format_yuan_s), PriceFormatter.format(teamPrice));
        teamPriceView.setText(priceText);
        // Puts the cursor at the end of whatever quantity the field already holds.
        numberInput.setSelection(numberInput.getText().length());
        // The total starts out equal to one unit price.
        totalPriceView.setText(priceText);
        mobileInput.setText(BelmeRexApplication.mobile);
    }

    private void bindListeners() {
        findViewById(R.id.deal_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Deal.this.finish();
            }
        });
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    // A quantity too big for int counts as 0. For example, quantity 3 at price
                    // 12.50 shows "37.50元".
                    int numValue = quantity();
                    // A negative quantity leaves the previous total on screen.
                    if (numValue >= 0) {
                        double total = numValue * Double.parseDouble(PriceFormatter.format(teamPrice));
                        totalPriceView.setText(String.format("%.2f元", total));
                    }
                } else {
                    totalPriceView.setText("0元");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        subtractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is set to "0" and num stays 0, so this button never takes the
                // quantity below 0.
                int num = 0;
                if (TextUtils.isEmpty(numberInput.getText())) {
                    numberInput.setText("0");
                } else {
                    num = quantity();
                }
                if (num > 0) {
                    numberInput.setText(String.valueOf(--num));
                    // The total is worked out again from the text just written, e.g. 3 becomes 2,
                    // and at 12.50 each that shows "25.00元".
                    double total = Integer.parseInt(numberInput.getText().toString()) * Double.parseDouble(PriceFormatter.format(teamPrice));
                    totalPriceView.setText(String.format("%.2f元", total));
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int num = 0;
                // An empty field counts as 0, so the first press writes "1".
                if (TextUtils.isEmpty(numberInput.getText())) {
                } else {
                    num = quantity();
                }
                // setText also fires the watcher, which writes the same total that the next line
                // writes.
                numberInput.setText(String.valueOf(++num));
                double total = Integer.parseInt(numberInput.getText().toString()) * Double.parseDouble(PriceFormatter.format(teamPrice));
                totalPriceView.setText(String.format("%.2f元", total));
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty field, then a quantity below 1 (including text that
                // cannot be parsed), then a mobile number that must be 11 digits beginning with
                // 13, 14, 15, 17 or 18.
                if (TextUtils.isEmpty(numberInput.getText())) {
                    Toast.makeText(Deal.this, getString(R.string.wrongnum), Toast.LENGTH_SHORT).show();
                } else {
                    String mobileString = mobileInput.getText().toString();
                    int dealnum = quantity();
                    if (dealnum < 1) {
                        Toast.makeText(Deal.this, getString(R.string.wrongnum), Toast.LENGTH_SHORT).show();
                    } else if ("".equals(mobileString) || !mobileString.matches("^(13|14|15|17|18)\\d{9}$")) {
                        Toast.makeText(Deal.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    } else {
                        BelmerexPostApi api2 = new BelmerexPostApi();
                        // The quantity goes out as the field's text, and the order is sent under
                        // BelmeRexApplication.username.
                        api2.buyTeam(BelmeRexApplication.username, teamId, numberInput.getText().toString(), "0", mobileString, new Callback() {
                            @Override
                            public void onResult(String response) {
                                try {
                                    orderResponse = new JSONObject(response);
                                    // The parsed reply is handed to orderHandler, which does the
                                    // UI work.
                                    orderHandler.sendMessage(orderHandler.obtainMessage());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A reply that is not JSON, or a failed request, is shown as
                                    // a failed order.
                                    orderResponse = null;
                                    orderHandler.sendMessage(orderHandler.obtainMessage());
                                }
                            }
                        });

                    }
                }

            }
        });
    }

    /**
     * The typed quantity, or 0 when it is too big for int.
     */
    private int quantity() {
        try {
            // Any text that Integer.parseInt rejects, such as a lone minus sign, also gives 0.
            return Integer.parseInt(numberInput.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * For state 2 it shows err.msg. Any other state counts as success and must carry data.orderId;
     * if it is missing, the JSONException branch shows the failure toast.
     */
    Handler orderHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (orderResponse == null) {
                Toast.makeText(Deal.this, "订单提交失败", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    if (orderResponse.getInt("state") == 2) {
                        Toast.makeText(Deal.this, orderResponse.getJSONObject("err").getString("msg"), Toast.LENGTH_SHORT).show();
                    } else {
                        int orderid = orderResponse.getJSONObject("data").getInt("orderId");
                        Intent intent = new Intent(Deal.this, Pay.class);
                        // These extras carry the order to Pay: the new id, the title, the unit
                        // price, the quantity text and the fixed catType.
                        intent.putExtra("fromOrder", false);
                        intent.putExtra("orderid", orderid);
                        intent.putExtra("title", title);
                        intent.putExtra("teamprice", teamPrice);
                        intent.putExtra("num", numberInput.getText().toString());
                        intent.putExtra("catatype", catType);
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Deal.this, "订单提交失败", Toast.LENGTH_SHORT).show();
                }
            }
        }

        ;
    };

    /**
     * A fixed value sent to Pay as the "catatype" extra.
     */
    private final int catType = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 carries a "newmobile" extra, and it replaces the number in the field.
        if (resultCode == 1) {
            mobileInput.setText(data.getStringExtra("newmobile"));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs only for touches no view consumed, so tapping outside the inputs hides the keyboard
        // of the focused view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

}
