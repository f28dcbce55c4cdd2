// Stand-in for Glide: with(context).load(url).apply(options).into(view) loads the URL into the view, showing the placeholder meanwhile.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

import stubimage.UrlImageLoader;

/**
 * Loads a URL into an ImageView through a fresh object for each with call, unlike Glide, whose
 * with returns a RequestManager.
 */
public class Glide {
    private String url;
    private RequestOptions options = new RequestOptions();

    public static Glide with(Context context) {
        return new Glide();
    }

    public Glide load(String url) {
        this.url = url;
        return this;
    }

    public Glide apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    public void into(final ImageView view) {
        if (options.getPlaceholder() != 0) {
            view.setImageResource(options.getPlaceholder());
        }
        UrlImageLoader.load(view, url, null, new UrlImageLoader.Listener() {
            @Override
            public void loaded(Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }

            @Override
            public void failed() {
                if (options.getErrorImage() != 0) {
                    view.setImageResource(options.getErrorImage());
                }
            }
        });
    }
}
