// Stand-in for xUtils' BitmapLoadFrom, where a bitmap came from (here always the URI).
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
    /**
     * The only source here is URI; xUtils also has MEMORY_CACHE and DISK_CACHE.
     */
    URI
}
