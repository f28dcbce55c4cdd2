// Stand-in for Glide: the options of a load, as Detail and GalleryAdapter chain them.
package com.bumptech.glide.request;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class RequestOptions {
    private int placeholder;
    private int errorImage;

    /** A scale transformation: the ImageView's own scale type is kept here. */
    public RequestOptions m() {
        return this;
    }

    /** A scale transformation: the ImageView's own scale type is kept here. */
    public RequestOptions o() {
        return this;
    }

    /** The image shown while loading. */
    public RequestOptions placeholder(int resId) {
        placeholder = resId;
        return this;
    }

    /** The image shown when loading fails. */
    public RequestOptions error(int resId) {
        errorImage = resId;
        return this;
    }

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public RequestOptions priority(Priority priority) {
        return this;
    }

    public int getPlaceholder() {
        return placeholder;
    }

    public int getErrorImage() {
        return errorImage;
    }
}
