/*
 * Startup screen. It asks for permissions through PermissionHelper, then checks the network,
 * restores the saved login, reads stored coordinates and asks the server for the current city
 * before opening MainActivity. Coordinates, city and user fields go into static fields of
 * BelmeRexApplication, which later screens read; MainActivity shows cityName, for example. Both
 * permission outcomes lead to checkNetworkAndLocate, so a denial does not stop startup. onCreate
 * also starts a background thread that clears the cache once its reported size exceeds 50.
 */
package com.belmerex.module;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.CacheManager;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.NetworkUtil;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.config.ApiConfig;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class Splash extends AppCompatActivity {

    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int MODE_THIRD = 2;
    /**
     * Filled from preferences in checkNetworkAndLocate and copied to the application statics.
     */
    double longitude;
    double latitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        PermissionHelper.checkAndRequest(this);
        // Runs alongside the permission request and the rest of startup.
        new Thread() {//判断缓存
            @Override
            public void run() {
                super.run();
                CacheManager cacheManager = new CacheManager(Splash.this);
                String cacheSize = cacheManager.getCacheSize(false);
                // Letters are stripped before parsing, so the remaining text must be a whole
                // number. For example, "60MB" becomes 60 and the cache is cleared, while "12MB"
                // becomes 12 and the cache is kept.
                int cacheSizeMb = Integer.valueOf(cacheSize.replaceAll("[a-zA-Z]", ""));
                if (cacheSizeMb > 50) {//缓存>50
                    cacheManager.clearCache();
                }
            }
        }.start();
    }
    /*
    检查网络和定位
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE})
    protected void checkNetworkAndLocate() {
        // A network type of 0 takes the offline branch; any other value continues startup.
        if (NetworkUtil.getNetworkType(this) != 0) {//判断网络连接类型
            loadSavedUser();
            SharedPreferences sp=getSharedPreferences("pz_sp", MODE_PRIVATE);
            // Read as strings under "lng" and "lat" from "pz_sp"; when a key is absent, the
            // built-in fallback value is parsed instead.
            longitude = Double.valueOf(sp.getString("lng","116.3973999"));
            latitude = Double.valueOf(sp.getString("lat","39.90920954"));
            BelmeRexApplication.longitude=longitude;
            BelmeRexApplication.latitude=latitude;
            requestCityInfo(longitude, latitude);
        }else{
            // The dialog cannot be cancelled, so the user must pick one of its two buttons.
            showNetworkErrorDialog();
            Toast.makeText(this, "哎呦您的网络没有连接\n请检查您的网络是否可用",
                    Toast.LENGTH_SHORT).show();
        }
    }
    /*
    弹出网络错误提示框
     */
    private void showNetworkErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("您与网络失去了联系").
                setMessage("您的网络没有连接\n请检查您的网络后稍后再试。").setCancelable(false)
                .setPositiveButton("稍后再试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton("前去设置网络", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system settings and finishes the splash, so coming back does
                        // not resume startup.
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * When "newislogin" is true, copies username and mobile into the application statics, with
     * empty strings as defaults; otherwise it removes both keys, and commit() writes that
     * synchronously.
     */
    public void loadSavedUser() {
        SharedPreferences sp= getSharedPreferences("pz_sp", MODE_PRIVATE);
        boolean isLogin=sp.getBoolean("newislogin", false);
        if (isLogin) {
        		 BelmeRexApplication.username = sp.getString("username","");
             BelmeRexApplication.mobile = sp.getString("mobile", "");

        }else{
        	sp.edit().remove("username").remove("mobile").commit();

        }
    }
    /*
    请求城市信息
     */
    private void requestCityInfo(double lng, double lat) {
        // When the network flag is false, only a toast is shown and MainActivity is not opened
        // from here.
        if (ApiConfig.isNetworkAvailable) {
            new BelmerexApi().getCurrentCity(lng, lat, new Callback() {
                @Override
                public void onResult(String data) {
                    try {
                        JSONObject object = new JSONObject(data);
                        // A state other than 1 opens the main screen at once and leaves the city
                        // fields unchanged.
                        if (object == null || object.getInt("state") != 1) {
                            goToMain();
                            return;
                        }
                        JSONObject objectData = object.getJSONObject("data");
                        BelmeRexApplication.cityId = objectData.getInt("currentCityId");//城市编号
                        BelmeRexApplication.cityName = objectData.getString("cityName");//城市名称
                    } catch (JSONException e) {
                        // After a parse error the flow still reaches goToMain, so every server
                        // reply opens the main screen; the city values are set only when parsing
                        // succeeds.
                        Toast.makeText(Splash.this, "返回数据异常", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    goToMain();
                }
            });
        } else {
            Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
        }
    }
    /*
    跳转到主页
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from the main screen does not
        // return here.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "启动页");
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onPageStart(this, "启动页");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to PermissionHelper, which decides which path startup takes.
        PermissionHelper.onRequestResult(this, requestCode, grantResults);
    }
    /*
    权限需求
     */
    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE})
    void onPermissionRationale() {
        // Rationale and denial both continue startup in the same way as a full grant.
        checkNetworkAndLocate();
    }
    /*
    拒绝权限
     */
    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE})
    void onPermissionDenied() {
        checkNetworkAndLocate();
    }
}
