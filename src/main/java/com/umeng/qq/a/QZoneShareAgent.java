/*
 * Shares content to QZone when QQ is installed, building the share parameters with the app's label
 * as its name.
 */
package com.umeng.qq.a;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.qq.tencent.Tencent;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;

/**
 * Shares to QZone through Tencent; without QQ installed the listener gets the not-installed error.
 */
public class QZoneShareAgent {
    Tencent tencent = new Tencent();
    Handler handler = new Handler(Looper.getMainLooper());
    String appName;

    public QZoneShareAgent(Context context) {
        // The label is read once here, from the application's info.
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public void share(ShareContent content, UMShareListener listener) {
        if (!tencent.isQQInstalled()) {
            // This is posted to the main looper, so the listener hears about the missing app on
            // the main thread, after share has returned.
            handler.post(new QZoneNotInstallTask(this, listener));
            return;
        }
        Bundle params = new QQShareContent(content).buildShareParams(true, appName);
        tencent.shareToQzone(params, new QZoneShareListener(this, listener));
    }
}
