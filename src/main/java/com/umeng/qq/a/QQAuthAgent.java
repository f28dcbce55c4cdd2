package com.umeng.qq.a;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.qq.tencent.Tencent;
import com.umeng.qq.tencent.UiError;
import com.umeng.qq.tencent.UiListener;
import com.umeng.socialize.UMAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs in through Tencent, keeps the token in QQToken and loads the user profile.
 */
class QQAuthAgent {
    QQLoginHelper helper;
    QQToken token;
    Tencent tencent = new Tencent();
    /**
     * Main-looper handler, so posted tasks reach the listener on the UI thread whichever thread
     * Tencent calls back on.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    QQAuthAgent(QQLoginHelper helper, Context context) {
        this.helper = helper;
        this.token = new QQToken(context, QQLoginHelper.APP_ID);
    }

    /**
     * Signs in; on success the token is stored and the wrapper goes on to load the profile for
     * the listener.
     */
    void authorize(UMAuthListener listener) {
        final AuthListenerWrapper wrapper = new AuthListenerWrapper(this, listener);
        tencent.login(new UiListener() {
            @Override
            public void onComplete(Object response) {
                // The token is parsed and saved before the success task is posted.
                token.parseAuthBundle((Bundle) response);
                token.saveToPreferences();
                handler.post(new AuthSuccessTask(QQAuthAgent.this, wrapper));
            }

            @Override
            public void onError(UiError error) {
                // Authorization failures report code 0; profile failures below report 2.
                wrapper.onError(com.umeng.socialize.b.c.QQ, 0,
                        new Throwable(com.umeng.socialize.b.e.AuthorizeFailed.a() + error.errorMessage));
            }

            @Override
            public void onCancel() {
                wrapper.onCancel(com.umeng.socialize.b.c.QQ, 0);
            }
        });
    }

    /**
     * Loads the profile with the stored token, or signs in first when it is missing or expired.
     */
    void requestUserProfile(UMAuthListener listener) {
        // When the session is not valid, sign-in comes first, and the wrapper then loads the
        // profile.
        if (token.isSessionValid()) {
            loadUserProfile(listener);
        } else {
            authorize(listener);
        }
    }

    /**
     * ret 0 gives the profile (uid from the token, name from the nickname); any other ret goes to
     * AuthResultTask, which re-authorizes on "100030".
     */
    void loadUserProfile(UMAuthListener listener) {
        // Stored on helper because the callbacks and posted tasks read helper.authListener, not
        // this parameter.
        helper.authListener = listener;
        tencent.getUserInfo(token.getAccessToken(), new UiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject json = (JSONObject) response;
                try {
                    // ret is read as a string, and only "0" counts as success.
                    String ret = json.getString("ret");
                    if (!ret.equals("0")) {
                        Map<String, String> result = new HashMap<String, String>();
                        result.put("msg", json.optString("msg"));
                        handler.post(new AuthResultTask(helper, ret, result));
                        return;
                    }
                    Map<String, String> profile = new HashMap<String, String>();
                    // The uid comes from the stored token, not from the profile response.
                    profile.put("uid", token.getUid());
                    profile.put("name", json.getString("nickname"));
                    handler.post(new AuthCompleteTask(helper, profile));
                } catch (JSONException e) {
                    // A missing ret or nickname ends up here.
                    handler.post(new ProfileErrorTask(helper, e));
                }
            }

            @Override
            public void onError(UiError error) {
                // These two callbacks call the listener directly, not through handler, so they run
                // on whatever thread Tencent uses.
                helper.authListener.onError(com.umeng.socialize.b.c.QQ, 2,
                        new Throwable(com.umeng.socialize.b.e.RequestForUserProfileFailed.a() + error.errorMessage));
            }

            @Override
            public void onCancel() {
                helper.authListener.onCancel(com.umeng.socialize.b.c.QQ, 2);
            }
        });
    }

    void clearAuth() {
        token.clearSession();
    }
}
