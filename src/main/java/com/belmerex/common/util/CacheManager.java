/*
 * Measures and empties the app's internal and external cache directories. Both operations recurse
 * through the tree, and a null directory or an unreadable listing counts as empty.
 */
package com.belmerex.common.util;

import android.content.Context;

import java.io.File;

/**
 * 应用缓存的大小与清理
 */
public class CacheManager {
    private Context context;

    public CacheManager(Context context) {
        this.context = context;
    }

    /**
     * 缓存大小，整数兆加单位，如"12MB"
     *
     * @param withExternal 是否算上外部存储的缓存目录
     */
    public String getCacheSize(boolean withExternal) {
        long size = getSize(context.getCacheDir());
        if (withExternal) {
            size += getSize(context.getExternalCacheDir());
        }
        // Integer division truncates: 1.5 MB of files reads 1MB, and anything under 1 MB reads
        // 0MB.
        return size / (1024 * 1024) + "MB";
    }

    /**
     * 清空内部和外部存储的缓存目录
     */
    public void clearCache() {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private long getSize(File file) {
        // 没有外部存储时getExternalCacheDir()为null
        if (file == null) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private void deleteContents(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are emptied before their own delete, since File.delete fails on a
                // non-empty directory; the top directories themselves are kept.
                deleteContents(child);
                child.delete();
            }
        }
    }
}
