package com.umeng.qq.a;

import android.text.TextUtils;

import java.util.Map;

/**
 * Runnable that handles an auth result: code "100030" triggers re-authorization, any other code is
 * reported as an error.
 */
class AuthResultTask implements Runnable {
    Map result;
    String code;
    QQLoginHelper handler;

    AuthResultTask(QQLoginHelper qqHandler, String code, Map result) {
        this.handler = qqHandler;
        this.code = code;
        this.result = result;
    }

    public void run() {
        // Only the exact code "100030" clears the stored auth and requests the user profile again
        // through the same listener.
        if (!TextUtils.isEmpty(code) && code.equals("100030")) {
            handler.authAgent.clearAuth();
            handler.authAgent.requestUserProfile(handler.authListener);
        } else {
        	// The error text appends the "msg" entry of the result map, which must be a String or
        	// the cast throws.
        	handler.authListener.onError(com.umeng.socialize.b.c.QQ, 2,
        	        new Throwable(com.umeng.socialize.b.e.AuthorizeFailed.a() + (String) result.get("msg")));
        }
    }
}
