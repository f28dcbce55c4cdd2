/*
 * Runnable that passes the stored extras map to the helper's auth listener as a QQ completion with
 * action code 2.
 */
package com.umeng.qq.a;

import java.util.Map;

/**
 * 用户信息获取完成后进行 Callback
 */
class AuthCompleteTask implements Runnable {
    Map extras;
    QQLoginHelper helper;

    AuthCompleteTask(QQLoginHelper helper, Map extra) {
        this.helper = helper;
        this.extras = extra;
    }

    public void run() {
        helper.authListener.onComplete(com.umeng.socialize.b.c.QQ, 2, extras);
    }
}
