// Stand-in for Glide: the disk cache strategy (nothing is cached here).
package com.bumptech.glide.load.engine;

public class DiskCacheStrategy {
    public static final DiskCacheStrategy a = new DiskCacheStrategy();
}
