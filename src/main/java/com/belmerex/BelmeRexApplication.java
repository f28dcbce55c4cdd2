/*
 * Holds process-wide state in public static fields that any screen reads and writes: the signed-in
 * user, the chosen city and the last known position. onCreate seeds ApiConfig.isNetworkAvailable
 * from NetworkUtil and keeps it current through a connectivity broadcast receiver. It also
 * registers lifecycle callbacks that keep a list of live activities, which exitApp walks to finish
 * them all.
 */
package com.belmerex;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.belmerex.common.util.NetworkUtil;
import com.belmerex.config.ApiConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用全局状态：登录用户、当前城市和位置
 */
public class BelmeRexApplication extends Application {

    /** 登录的用户名，""表示未登录 */
    public static String username = "";

    public static String mobile = "";

    public static String nickname = "";

    /** 当前城市 */
    public static int cityId;

    public static String cityName = "";

    /** 当前位置 */
    public static double longitude;

    public static double latitude;

    // 打开着的页面，exitApp()退出时逐个关闭
    private static final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // getNetworkType returns 0 only when there is no connection, so any connected network type
        // counts as available.
        ApiConfig.isNetworkAvailable = NetworkUtil.getNetworkType(this) != 0;
        // 网络变化时跟着更新
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ApiConfig.isNetworkAvailable = NetworkUtil.getNetworkType(context) != 0;
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /**
     * 退出应用：关闭所有打开的页面
     */
    public static void exitApp() {
        // Iterating a copy keeps the loop independent of onActivityDestroyed removing entries from
        // the shared list.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }
}
