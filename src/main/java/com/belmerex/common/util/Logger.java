/*
 * Thin wrapper over android.util.Log whose methods all check ApiConfig.isLogEnabled at call time.
 * log(msg) uses the fixed belmerex tag. logWithTag, debug and d are aliases of log(tag, msg) at
 * debug level, while info and error write at their own levels.
 */
package com.belmerex.common.util;

import android.util.Log;

import com.belmerex.config.ApiConfig;

/**
 * 日志，ApiConfig.isLogEnabled为true时才输出
 */
public class Logger {
    private static final String TAG = "belmerex";

    public static void log(String msg) {
        if (ApiConfig.isLogEnabled) {
            Log.d(TAG, msg);
        }
    }

    public static void log(String tag, String msg) {
        if (ApiConfig.isLogEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void logWithTag(String tag, String msg) {
        log(tag, msg);
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (ApiConfig.isLogEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (ApiConfig.isLogEnabled) {
            Log.e(tag, msg);
        }
    }
}
