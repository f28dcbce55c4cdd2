package com.umeng.qq.a;

import android.content.Context;

import com.umeng.socialize.UMAuthListener;

/**
 * QQ sign-in for the share API: authorize signs in and then loads the user profile, getPlatformInfo
 * loads the profile (signing in first when the stored token is no longer valid). Either way the
 * listener gets onComplete with "uid" and "name", always as platform QQ.
 */
public class QQLoginHelper {
    static final String APP_ID = "belmerex";

    // The listener of the profile load in progress; the profile tasks report to it.
    UMAuthListener authListener;
    QQAuthAgent authAgent;

    public QQLoginHelper(Context context) {
        authAgent = new QQAuthAgent(this, context);
    }

    public void authorize(UMAuthListener listener) {
        authAgent.authorize(listener);
    }

    public void getPlatformInfo(UMAuthListener listener) {
        authAgent.requestUserProfile(listener);
    }
}
