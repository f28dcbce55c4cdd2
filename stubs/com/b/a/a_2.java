// Stand-in for xUtils (obfuscated com.b.a.*): BitmapUtils, loads a URL into an ImageView through its callback.
package com.b.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.b.a.a.a.b;
import com.b.a.a.a.d;

import stubimage.UrlImageLoader;

public class a_2 {
    private final com.b.a.a.c_2 displayConfig = new com.b.a.a.c_2();
    private int loadingImage;
    private int failedImage;
    private Bitmap.Config bitmapConfig;
    /** Raised by a(): loads started before it are not delivered. */
    private int generation;

    public a_2(Context context) {
    }

    /** Cache on or off: nothing is cached here. */
    public void c(boolean enabled) {
    }

    /** Thread pool size: each load here has its own thread. */
    public void e(int size) {
    }

    /** The image shown while loading. */
    public void a(int resId) {
        loadingImage = resId;
    }

    /** The image shown when loading fails. */
    public void b(int resId) {
        failedImage = resId;
    }

    public void a(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public void a(final ImageView view, final String url, final d<ImageView> callback) {
        final int started = generation;
        if (loadingImage != 0) {
            view.setImageResource(loadingImage);
        }
        UrlImageLoader.load(view, url, bitmapConfig, new UrlImageLoader.Listener() {
            @Override
            public void loaded(Bitmap bitmap) {
                if (started == generation) {
                    callback.a(view, url, bitmap, displayConfig, b.URL);
                }
            }

            @Override
            public void failed() {
                if (started == generation) {
                    if (failedImage != 0) {
                        view.setImageResource(failedImage);
                    }
                    callback.a(view, url, view.getDrawable());
                }
            }
        });
    }

    /** Cancels the loads not yet delivered. */
    public void a() {
        generation++;
    }
}
