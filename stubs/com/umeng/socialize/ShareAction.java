// Stands in for umeng's ShareAction: a plain dialog of platforms; QZONE goes to the app's com.umeng.qq.a, the others answer from an account a test set.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.umeng.qq.a.QZoneShareAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;

/** The result of a share is shown as a Toast. */
public class ShareAction {
    /**
     * Shows a plain list dialog of four platforms; QZONE goes to QZoneShareAgent, and the others
     * succeed only if UMShareAPI.accounts holds them, unlike umeng's share board.
     */
    private static final SHARE_MEDIA[] PLATFORMS = {SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.RENREN,
            SHARE_MEDIA.DOUBAN};
    private static final String[] NAMES = {"QQ空间", "新浪微博", "人人网", "豆瓣"};

    private final Activity activity;
    private final ShareContent content = new ShareContent();

    /**
     * Results only toast here, instead of reaching a listener set through setCallback as in umeng.
     */
    private final UMShareListener listener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(activity, t.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(activity, "分享已取消", Toast.LENGTH_SHORT).show();
        }
    };

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withTitle(String title) {
        content.title = title;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        content.targetUrl = targetUrl;
        return this;
    }

    /** The image is not shared (see media.i). */
    public ShareAction withImageUrl(String imageUrl) {
        return this;
    }

    public void open() {
        new AlertDialog.Builder(activity).setTitle("分享到")
                .setItems(NAMES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        share(PLATFORMS[which]);
                    }
                }).show();
    }

    private void share(final SHARE_MEDIA platform) {
        if (platform == SHARE_MEDIA.QZONE) {
            new QZoneShareAgent(activity).share(content, listener);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (UMShareAPI.accounts.containsKey(platform)) {
                    listener.onResult(platform);
                } else {
                    listener.onCancel(platform);
                }
            }
        });
    }
}
