// Stand-in for xUtils' BitmapUtils, loads a URL into an ImageView through its callback.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import stubimage.UrlImageLoader;

public class BitmapUtils {
    private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
    private int loadingImage;
    private int failedImage;
    private Bitmap.Config bitmapConfig;
    /** Raised by cancel(): loads started before it are not delivered. */
    private int generation;

    public BitmapUtils(Context context) {
    }

    /** Cache on or off: nothing is cached here. */
    public void c(boolean enabled) {
    }

    /** Thread pool size: each load here has its own thread. */
    public void configThreadPoolSize(int size) {
    }

    /** The image shown while loading. */
    public void configDefaultLoadingImage(int resId) {
        loadingImage = resId;
    }

    /** The image shown when loading fails. */
    public void configDefaultLoadFailedImage(int resId) {
        failedImage = resId;
    }

    public void configDefaultBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public void display(final ImageView view, final String url, final BitmapLoadCallBack<ImageView> callback) {
        final int started = generation;
        if (loadingImage != 0) {
            view.setImageResource(loadingImage);
        }
        UrlImageLoader.load(view, url, bitmapConfig, new UrlImageLoader.Listener() {
            @Override
            public void loaded(Bitmap bitmap) {
                if (started == generation) {
                    callback.onLoadCompleted(view, url, bitmap, displayConfig, BitmapLoadFrom.URI);
                }
            }

            @Override
            public void failed() {
                if (started == generation) {
                    if (failedImage != 0) {
                        view.setImageResource(failedImage);
                    }
                    callback.onLoadFailed(view, url, view.getDrawable());
                }
            }
        });
    }

    /** Cancels the loads not yet delivered. */
    public void cancel() {
        generation++;
    }
}
