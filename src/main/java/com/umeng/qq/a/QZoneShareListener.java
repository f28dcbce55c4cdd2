/*
 * Adapts UiListener callbacks to a UMShareListener for QZONE: completion becomes onResult, an
 * error becomes onError with the UiError message appended to the ShareFailed text, and cancel
 * becomes onCancel.
 */
package com.umeng.qq.a;

import com.umeng.qq.tencent.UiError;
import com.umeng.qq.tencent.UiListener;
import com.umeng.socialize.UMShareListener;

class QZoneShareListener implements UiListener {
    UMShareListener listener;
    QZoneShareAgent qzoneShare;

    QZoneShareListener(QZoneShareAgent agent, UMShareListener listener) {
        this.listener = listener;
        this.qzoneShare = agent;
    }

    @Override
    public void onComplete(Object response) {
        // Each callback checks for a null listener, so the adapter can be built without one and
        // then drops every result.
        if (listener != null) listener.onResult(com.umeng.socialize.b.c.QZONE);
    }

    @Override
    public void onError(UiError error) {
        if (listener != null)
            listener.onError(com.umeng.socialize.b.c.QZONE,
                    new Throwable(com.umeng.socialize.b.e.ShareFailed.a() + error.errorMessage));
    }

    @Override
    public void onCancel() {
        if (listener != null)
            listener.onCancel(com.umeng.socialize.b.c.QZONE);
    }

}
