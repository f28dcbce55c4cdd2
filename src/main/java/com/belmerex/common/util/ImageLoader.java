/*
 * Wraps one BitmapUtils per instance to show remote images in ImageViews. The constructor sets the
 * placeholder for loading and failure and the RGB_565 bitmap config; loadImage passes each request
 * with an ImageLoadListener. When a load completes, the listener replaces the image with a 500 ms
 * fade in from transparent.
 */
package com.belmerex.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.valtarel.belmerex.R;

public class ImageLoader{
    private Context context;
    private BitmapUtils imageLoader;
    /**
     * One static transparent layer is shared by all instances and transitions; it draws nothing,
     * so the fade starts from empty.
     */
    private static final ColorDrawable transparentDrawable=new ColorDrawable(Color.TRANSPARENT);

    public ImageLoader(Context context) {
        this.context = context;

        this.imageLoader = new BitmapUtils(this.context);
        this.imageLoader.c(true);
        this.imageLoader.configThreadPoolSize(10);
        // The same logo_bg drawable marks both pending and failed loads.
        this.imageLoader.configDefaultLoadingImage(R.drawable.logo_bg);
        this.imageLoader.configDefaultLoadFailedImage(R.drawable.logo_bg);
        // RGB_565 uses two bytes per pixel with no alpha: a 100x100 image takes 20,000 bytes
        // instead of 40,000 for ARGB_8888.
        this.imageLoader.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
    }

    public void loadImage(ImageView imageView,String url) {
        // A new listener per call; the fade is applied from there.
        this.imageLoader.display(imageView,url,new ImageLoadListener());
    }

    public void cancelLoading() {
        this.imageLoader.cancel();
    }

    private void showBitmapWithFade(ImageView imageView, Bitmap bitmap) {
        // Layer 0 is the transparent drawable and layer 1 the loaded bitmap; startTransition
        // cross-fades from the first to the second.
        TransitionDrawable td=new TransitionDrawable(
                new Drawable[] {transparentDrawable,
                        new BitmapDrawable(imageView.getResources(),
                                bitmap)});

        imageView.setImageDrawable(td);
        td.startTransition(500);
    }

    public class ImageLoadListener extends BitmapLoadCallBack<ImageView>{
        /**
         * Progress reports are ignored.
         */
        public void onLoading(ImageView view, String url, BitmapDisplayConfig config, long total, long current) {

        }

        /**
         * The drawable passed in is not used here.
         */
        public void onLoadFailed(ImageView view, String url, Drawable drawable) {

        }

        /**
         * Every completed load fades in, whatever imageFrom reports as its source.
         */
        public void onLoadCompleted(ImageView view, String url, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom imageFrom) {
            showBitmapWithFade(view,bitmap);
        }
    }
}
