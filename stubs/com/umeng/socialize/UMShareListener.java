// Stands in for umeng's UMShareListener: ShareAction's SHARE_MEDIA methods and com.umeng.qq.a's b.c methods.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * As in UMAuthListener, a call with a b.c platform goes on to the SHARE_MEDIA method of the same
 * platform name.
 */
public interface UMShareListener {
    default void onResult(SHARE_MEDIA platform) {
    }

    default void onError(SHARE_MEDIA platform, Throwable t) {
    }

    default void onCancel(SHARE_MEDIA platform) {
    }

    default void onResult(com.umeng.socialize.b.c platform) {
        onResult(SHARE_MEDIA.valueOf(platform.name()));
    }

    default void onError(com.umeng.socialize.b.c platform, Throwable t) {
        onError(SHARE_MEDIA.valueOf(platform.name()), t);
    }

    default void onCancel(com.umeng.socialize.b.c platform) {
        onCancel(SHARE_MEDIA.valueOf(platform.name()));
    }
}
