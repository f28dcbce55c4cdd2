/*
 * Runnable that reports a JSONException to the helper's listener as a QQ error with action code 2,
 * appending the exception's message to the RequestForUserProfileFailed text.
 */
package com.umeng.qq.a;

import org.json.JSONException;

/**
 * 同步用戶信息出错
 */
class ProfileErrorTask implements Runnable {
    public JSONException error;
    QQLoginHelper helper;

    ProfileErrorTask(QQLoginHelper helper, JSONException e) {
        this.helper = helper;
        this.error = e;
    }

    public void run() {
        helper.authListener.onError(com.umeng.socialize.b.c.QQ, 2,
                new Throwable(com.umeng.socialize.b.e.RequestForUserProfileFailed.a() + error.getMessage()));
    }
}
