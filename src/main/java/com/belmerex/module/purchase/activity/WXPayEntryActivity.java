/*
 * Shows a fixed payment-result layout and reports page start and end to the stats service; this
 * code reads and shows no result data.
 */
package com.belmerex.module.purchase.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.valtarel.belmerex.R;

public class WXPayEntryActivity extends Activity {

    private static final String logTag = "MicroMsg.SDKSample.WXPayEntryActivity";

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "微信支付结果");
    };

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onPageStart(this, "微信支付结果");
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wx_pay_result);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest intent instead of
        // the launch intent.
        setIntent(intent);
    }

}
