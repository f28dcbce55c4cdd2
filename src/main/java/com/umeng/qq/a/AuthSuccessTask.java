/*
 * Runnable that tells the stored listener QQ completed with action code 1 and no data map.
 */
package com.umeng.qq.a;

import com.umeng.socialize.UMAuthListener;

class AuthSuccessTask implements Runnable {
    UMAuthListener listener;
    QQAuthAgent agent;

    AuthSuccessTask(QQAuthAgent agent, UMAuthListener listener) {
        this.listener = listener;
        this.agent = agent;
    }

    public void run() {
        listener.onComplete(com.umeng.socialize.b.c.QQ, 1, null);
    }
}
