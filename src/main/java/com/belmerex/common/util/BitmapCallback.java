/*
 * Single-method callback through which BitmapLoader hands back a finished QR image.
 */
package com.belmerex.common.util;

import android.graphics.Bitmap;

/**
 * BitmapLoader的回调，在主线程调用；生成失败时bitmap为null
 */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
