/*
 * Adapts a UMAuthListener so that a finished authorization becomes a user profile load through the
 * agent, while errors and cancels go straight to the wrapped listener.
 */
package com.umeng.qq.a;

import com.umeng.socialize.UMAuthListener;

import java.util.Map;

class AuthListenerWrapper implements UMAuthListener {
    final UMAuthListener listener;
    final QQAuthAgent agent;

    AuthListenerWrapper(QQAuthAgent agent, UMAuthListener listener) {
        this.agent = agent;
        this.listener = listener;
    }

    @Override
    public void onComplete(com.umeng.socialize.b.c platform, int action, Map map) {
        // The incoming map is dropped; the wrapped listener gets its result from loadUserProfile
        // instead.
        agent.loadUserProfile(listener);
    }

    @Override
    public void onError(com.umeng.socialize.b.c platform, int action, Throwable throwable) {
        // Always reports QQ and action 2, whatever values arrived.
        listener.onError(com.umeng.socialize.b.c.QQ, 2, throwable);
    }

    @Override
    public void onCancel(com.umeng.socialize.b.c platform, int action) {
        listener.onCancel(com.umeng.socialize.b.c.QQ, 2);
    }

    @Override
    public void onStart(com.umeng.socialize.b.c platform) {

    }
}
