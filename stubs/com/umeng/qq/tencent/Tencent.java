// Stands in for Tencent's QQ SDK (sign-in, user profile, QZone share); no QQ app or server behind it.
package com.umeng.qq.tencent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nobody is signed in to QQ and QQ is not installed unless a test's own call sets it
 * (setAccount, setQQInstalled). Results are delivered on the main looper.
 */
public class Tencent {
    private static String openId;
    private static String nickname;
    private static String accessToken;
    private static long expiresIn;
    private static boolean qqInstalled;
    private static Bundle lastShareParams;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Signs an account in to QQ: login answers with this openid, access token and expires_in
     * (seconds); getUserInfo answers with the nickname for this access token only, and with
     * ret 100030 for any other. A null openId signs out.
     */
    public static void setAccount(String openId, String nickname, String accessToken, long expiresIn) {
        Tencent.openId = openId;
        Tencent.nickname = nickname;
        Tencent.accessToken = accessToken;
        Tencent.expiresIn = expiresIn;
    }

    public static void setQQInstalled(boolean installed) {
        qqInstalled = installed;
    }

    /** The params of the last shareToQzone call, null before any. */
    public static Bundle getLastShareParams() {
        return lastShareParams;
    }

    public boolean isQQInstalled() {
        return qqInstalled;
    }

    /** onComplete gets a Bundle with access_token, expires_in and openid; onCancel with nobody signed in. */
    public void login(final UiListener listener) {
        handler.post(new Runnable() {
            public void run() {
                if (openId == null) {
                    listener.onCancel();
                    return;
                }
                Bundle response = new Bundle();
                response.putString("access_token", accessToken);
                response.putString("expires_in", String.valueOf(expiresIn));
                response.putString("openid", openId);
                listener.onComplete(response);
            }
        });
    }

    /** onComplete gets a JSONObject: ret 0 and the nickname, or ret 100030 and msg when the token is not the signed-in one. */
    public void getUserInfo(final String token, final UiListener listener) {
        handler.post(new Runnable() {
            public void run() {
                JSONObject response = new JSONObject();
                try {
                    if (openId != null && accessToken != null && accessToken.equals(token)) {
                        response.put("ret", 0);
                        response.put("nickname", nickname);
                    } else {
                        response.put("ret", 100030);
                        response.put("msg", "token is not authorized");
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                listener.onComplete(response);
            }
        });
    }

    /** Keeps params for getLastShareParams; onComplete when someone is signed in, else onCancel. */
    public void shareToQzone(Bundle params, final UiListener listener) {
        lastShareParams = params;
        handler.post(new Runnable() {
            public void run() {
                if (openId == null) {
                    listener.onCancel();
                } else {
                    listener.onComplete(new JSONObject());
                }
            }
        });
    }
}
