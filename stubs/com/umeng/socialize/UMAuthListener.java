// Stands in for umeng's UMAuthListener: Login's SHARE_MEDIA methods and com.umeng.qq.a's b.c methods.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Both sets of methods have defaults, so a listener implements the set it uses; a call with a b.c
 * platform goes on to the SHARE_MEDIA method of the same platform name (QQ reaches SHARE_MEDIA.QQ).
 */
public interface UMAuthListener {
    default void onStart(SHARE_MEDIA platform) {
    }

    default void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
    }

    default void onError(SHARE_MEDIA platform, int action, Throwable t) {
    }

    default void onCancel(SHARE_MEDIA platform, int action) {
    }

    default void onStart(com.umeng.socialize.b.c platform) {
        onStart(SHARE_MEDIA.valueOf(platform.name()));
    }

    @SuppressWarnings("unchecked")
    default void onComplete(com.umeng.socialize.b.c platform, int action, Map data) {
        onComplete(SHARE_MEDIA.valueOf(platform.name()), action, (Map<String, String>) data);
    }

    default void onError(com.umeng.socialize.b.c platform, int action, Throwable t) {
        onError(SHARE_MEDIA.valueOf(platform.name()), action, t);
    }

    default void onCancel(com.umeng.socialize.b.c platform, int action) {
        onCancel(SHARE_MEDIA.valueOf(platform.name()), action);
    }
}
