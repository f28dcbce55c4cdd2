/*
 * Acts on an authorization result code: "100030" clears the stored auth and asks for the user
 * profile again with the same listener, and any other code fails the helper's listener with the
 * result's "msg" entry appended to the AuthorizeFailed text.
 */
package com.umeng.qq.a;

import android.text.TextUtils;

import java.util.Map;

class AuthResultTask implements Runnable {
    Map result;
    String code;
    QQLoginHelper helper;

    AuthResultTask(QQLoginHelper helper, String code, Map result) {
        this.helper = helper;
        this.code = code;
        this.result = result;
    }

    public void run() {
        if (!TextUtils.isEmpty(code) && code.equals("100030")) {
            helper.authAgent.clearAuth();
            helper.authAgent.requestUserProfile(helper.authListener);
        } else {
        	helper.authListener.onError(com.umeng.socialize.b.c.QQ, 2,
        	        new Throwable(com.umeng.socialize.b.e.AuthorizeFailed.a() + (String) result.get("msg")));
        }
    }
}
