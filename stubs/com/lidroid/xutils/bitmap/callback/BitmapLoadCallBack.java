// Stand-in for xUtils' BitmapLoadCallBack, told on the main looper how a bitmap load ended.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public abstract class BitmapLoadCallBack<T extends View> {
    /** Loaded: the callback shows the bitmap. */
    public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from);

    /** Failed: drawable is the failed image, already shown. */
    public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
