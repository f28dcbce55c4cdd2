/*
 * Entry screen for Umeng's WeChat callbacks; it closes itself instead of crashing if the base
 * setup throws.
 */
package com.valtarel.artistic.wxapi;

import android.os.Bundle;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            // Only Exception subclasses reach here; Errors from the base setup still propagate.
            this.finish();
        }
    }
}
