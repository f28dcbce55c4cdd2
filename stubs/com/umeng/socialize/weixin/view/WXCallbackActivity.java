// Stands in for umeng's WeChat callback activity: a plain Activity base for WXEntryActivity.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
