/*
 * Shows a refund request form for one order. On create it fetches the order detail, fills the
 * coupon list and the order total, and builds an adapter that is given the two money views and a
 * unit price. The user picks a refund way and a reason, checks coupons in the list, and taps the
 * confirm button, which validates the choice and posts the refund. The steps share couponAdapter,
 * reason, refundWay, refundCount and orderId. The confirm button does nothing until a successful
 * detail reply has built the adapter, and either server reply to the refund post closes the page.
 */
package com.belmerex.module.purchase.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.adapter.RefundCouponAdapter;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.PriceFormatter;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Refund extends BaseActivity {

    private Button sureButton;
    private TextView orderMoneyView;
    private TextView cantRefundMoneyView;
    private TextView refundMoneyView;
    private RadioGroup wayGroup;
    private ListView refundListView;
    private ImageView backView;
    private Context context;
    private RefundCouponAdapter couponAdapter;
    private RadioGroup reasonGroup;
    /**
     * Stays null until a reason radio button is checked; validateRefund refuses the request while
     * it is null.
     */
    private String reason = null;
    private int refundWay = 1; // 1：退回平台账户 2：原路返回
    /**
     * Read from the "orderid" extra in loadRefundInfo, or 0 when the extra is missing, and sent
     * unchanged with the refund.
     */
    private int orderId;
    /**
     * Set from the adapter's checked count on each confirm tap, just before validation.
     */
    private int refundCount;

    /**
     * Holds one map per coupon from the detail reply, each with the four string keys couponid,
     * couponpwd, couponstate and expiretime; the adapter is built over this same list.
     */
    private List<Map<String,Object>> couponList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);
        // Views must be found before listeners are attached and before the reply handler writes to
        // them.
        initViews();
        initListeners();
        loadRefundInfo();
    }

    private void loadRefundInfo() {
        showLoading(null);
        // context is set here, before the request, because the reply handler passes it to the
        // adapter constructor.
        context = this;
        Intent intent = getIntent();
        orderId = intent.getIntExtra("orderid", 0);
        BelmerexApi api = new BelmerexApi();
        String token = BelmeRexApplication.username;
        // The username held by the application object is sent as the token.
        api.getOrderDetail(token, orderId, new Callback() {
            @Override
            public void onResult(String result) {
                // Loading is hidden before parsing; a reply that can't be read closes the page.
                hideLoading();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    // A state of 1 marks success; any other value takes the error branch.
                    if (jsonObject.getInt("state") == 1) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        JSONArray array = jsonData.getJSONArray("couponlist");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Map<String, Object> map = new HashMap<>();
                            map.put("couponid", object.getString("couponid"));
                            map.put("couponpwd", object.getString("couponpwd"));
                            map.put("couponstate", object.getString("couponstate"));
                            map.put("expiretime", object.getString("expiretime"));
                            couponList.add(map);
                        }

                        // 计算可退款单价
                        JSONArray jsonTeams = jsonData.getJSONArray("teaminfo");
                        // The unit price comes from the first team entry only; an empty teaminfo
                        // array throws here and the page closes.
                        JSONObject jsonOneTeam = jsonTeams.getJSONObject(0);
                        // The price text goes through PriceFormatter before parsing, so the float
                        // comes from the formatted string rather than the raw JSON value.
                        Float price = Float.parseFloat(
                                PriceFormatter.format(jsonOneTeam.get("teamprice").toString()));

                        orderMoneyView.setText(
                                PriceFormatter.format(jsonData.getString("origin")) + "元");

                        // The adapter gets both money views and the unit price. It is created only
                        // on a successful reply, and that is what makes the confirm button act.
                        couponAdapter = new RefundCouponAdapter(context, couponList, refundMoneyView,
                                cantRefundMoneyView, price);
                        refundListView.setAdapter(couponAdapter);
                        // Runs after setAdapter because fixListViewHeight returns early when no
                        // adapter is set.
                        fixListViewHeight(refundListView);
                    } else {
                        // The error message is read only when the reply text contains "msg";
                        // otherwise the page stays open with loading already hidden.
                        if (jsonObject.toString().contains("msg")) {
                            showShortToast(jsonObject.getJSONObject("err").get("msg").toString());
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 解析失败时直接关闭页面
                    finish();
                }
            }
        });
    }

    /**
     * Sets the list's height to the sum of its rows so every row shows at once. Each row is built
     * by the adapter with no recycled view and measured unconstrained with measure(0, 0). For
     * example, three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
     */
    private void fixListViewHeight(ListView listView) {
        // 如果没有设置数据适配器，则ListView没有子项，返回。
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // 测量所有子项
        int count = listView.getCount();

        for (int i = 0; i < count; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider between each two rows. An empty adapter gives -1 dividers, a negative term.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    private void initViews() {
        orderMoneyView = (TextView) findViewById(R.id.tv_money_order);
        cantRefundMoneyView = (TextView) findViewById(R.id.tv_money_cantRefund);
        refundMoneyView = (TextView) findViewById(R.id.tv_money_refund);
        refundListView = (ListView) findViewById(R.id.lv_refund);
        backView = (ImageView) findViewById(R.id.refund_back);
        sureButton = (Button) findViewById(R.id.btn_sure_refund);
        wayGroup = (RadioGroup) findViewById(R.id.refund_rg_way);
        reasonGroup = (RadioGroup) findViewById(R.id.refund_rg_reason);
    }

    private void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's checked id instead of checkedId. Any id other than the two
                // known buttons, including no button checked, falls back to way 1.
                int radioId = group.getCheckedRadioButtonId();
                switch (radioId) {
                    case R.id.backTo_pzt:
                        refundWay = 1;
                        break;
                    case R.id.backTo_oldWay:
                        refundWay = 2;
                        break;
                    default:
                        refundWay = 1;
                }
            }
        });

        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The reason sent to the server is the visible label text of the checked button.
                RadioButton radioButton = (RadioButton) findViewById(group.getCheckedRadioButtonId());
                reason = radioButton.getText().toString();
            }
        });

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null adapter means the order detail has not loaded successfully, so the tap is
                // ignored.
                if (couponAdapter != null) {
                    refundCount = couponAdapter.getCheckedCount();
                    if (validateRefund()) {
                        showLoading("正在提交退款信息……");
                        BelmerexApi api = new BelmerexApi();
                        // Sends the order id, checked count, reason label and refund way (1 or 2)
                        // with the same username token used for the detail request.
                        api.refundOrder(BelmeRexApplication.username, orderId, refundCount, reason,
                                refundWay, new Callback() {
                                    @Override
                                    public void onResult(String result) {
                                        hideLoading();
                                        JSONObject jsonObject;
                                        try {
                                            jsonObject = new JSONObject(result);
                                            if (jsonObject.getInt("state") == 1) {
                                                // On success the server's refund message is shown,
                                                // on failure its error message; the finally block
                                                // then closes the page in every case.
                                                showShortToast(jsonObject.getJSONObject("data")
                                                        .getString("refundmsg"));
                                            } else {
                                                showShortToast(jsonObject.getJSONObject("err")
                                                        .getString("msg"));
                                            }
                                        } catch (JSONException e) {
                                            // 解析失败时直接关闭页面
                                        } finally {
                                            finish();
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so only one toast shows, and a missing
     * reason is reported before a zero count. Returns true only when a reason is set and
     * refundCount is at least 1.
     */
    private boolean validateRefund() {
        boolean result = false;
        if (reason == null) {
            showShortToast("请选择退款原因");
        } else if (refundCount <= 0) {
            showShortToast("请选择要退款的项目");
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume uses the same page name so the stats service can pair each start with its end.
        StatService.onPageEnd(this, "申请退款");
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onPageStart(this, "申请退款");
    }

}
