// Stands in for umeng's UMShareAPI: QQ and QZONE go to the app's com.umeng.qq.a, SINA/RENREN/DOUBAN answer from an account a test set.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.qq.a.QQLoginHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    // Signed-in accounts of SINA/RENREN/DOUBAN, as the map that the listener gets.
    static final Map<SHARE_MEDIA, Map<String, String>> accounts = new HashMap<SHARE_MEDIA, Map<String, String>>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final QQLoginHelper qqHelper;

    /** Signs an account in to platform (uid, name, accessToken as the listener's map); a null uid signs out. */
    public static void setAccount(SHARE_MEDIA platform, String uid, String name, String accessToken) {
        if (uid == null) {
            accounts.remove(platform);
            return;
        }
        Map<String, String> account = new HashMap<String, String>();
        account.put("uid", uid);
        account.put("name", name);
        account.put("accessToken", accessToken);
        accounts.put(platform, account);
    }

    private UMShareAPI(Context context) {
        qqHelper = new QQLoginHelper(context);
    }

    /**
     * A new instance per call, unlike umeng's get, which returns one shared instance. The accounts
     * map is static, so accounts are shared anyway.
     */
    public static UMShareAPI get(Context context) {
        return new UMShareAPI(context);
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.QZONE) {
            qqHelper.authorize(listener);
        } else {
            answer(platform, 0, listener);
        }
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.QZONE) {
            qqHelper.getPlatformInfo(listener);
        } else {
            answer(platform, 2, listener);
        }
    }

    /** The stand-ins start no activity, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void answer(final SHARE_MEDIA platform, final int action, final UMAuthListener listener) {
        handler.post(new Runnable() {
            public void run() {
                Map<String, String> account = accounts.get(platform);
                if (account == null) {
                    listener.onCancel(platform, action);
                } else {
                    listener.onComplete(platform, action, new HashMap<String, String>(account));
                }
            }
        });
    }
}
