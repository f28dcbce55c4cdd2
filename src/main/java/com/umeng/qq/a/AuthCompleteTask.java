package com.umeng.qq.a;

import java.util.Map;

/**
 * 用户信息获取完成后进行 Callback
 */
class AuthCompleteTask implements Runnable {
    Map extras;
    QQLoginHelper handler;

    AuthCompleteTask(QQLoginHelper qqHandler, Map extra) {
        this.handler = qqHandler;
        this.extras = extra;
    }

    public void run() {
        handler.authListener.onComplete(com.umeng.socialize.b.c.QQ, 2, extras);
    }
}
