/*
 * Reports the active connection kind as a small integer, read from the system ConnectivityManager.
 */
package com.belmerex.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtil {

    /**
     * 当前网络类型：0为没有连接，否则为ConnectivityManager的类型加1（1为移动网络，2为wifi）
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Android's mobile and wifi type constants start at 0, so adding 1 keeps 0 free for no
        // connection.
        return info.getType() + 1;
    }
}
