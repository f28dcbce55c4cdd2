/*
 * Runnable that reports a QZONE share error to the stored listener, using the NotInstall text as
 * the Throwable message.
 */
package com.umeng.qq.a;

import com.umeng.socialize.UMShareListener;

class QZoneNotInstallTask implements Runnable {
    UMShareListener listener;
    QZoneShareAgent qzoneShare;

    QZoneNotInstallTask(QZoneShareAgent agent, UMShareListener listener) {
        this.listener = listener;
        this.qzoneShare = agent;
    }

    public void run() {
        listener.onError(com.umeng.socialize.b.c.QZONE, new Throwable(com.umeng.socialize.b.e.NotInstall.a()));
    }
}
