// Stand-in for xUtils (obfuscated com.b.a.*): BitmapLoadCallBack, told on the main looper how a bitmap load ended.
package com.b.a.a.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.b.a.a.c_2;

public abstract class d<T> {
    /** Loaded: the callback shows the bitmap. */
    public abstract void a(T view, String url, Bitmap bitmap, c_2 config, b from);

    /** Failed: drawable is the failed image, already shown. */
    public abstract void a(T view, String url, Drawable drawable);
}
