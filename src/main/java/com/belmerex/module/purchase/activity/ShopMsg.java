/*
 * Shows one shop's name, address, phone and a static map image built from the coordinates passed
 * in the intent. Taps on the map, address or route line open a map app at the shop, or a web
 * directions page when starting the geo intent throws. When the network flag is set, it asks for
 * one location fix; onLocationChanged stores the result in shared preferences and in the
 * application object, then stops the client. A pause stops the client and dismisses the phone
 * dialog, and onResume asks again only if no callback has arrived.
 */
package com.belmerex.module.purchase.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.config.ApiConfig;
import com.belmerex.common.util.ImageLoader;
import com.belmerex.common.util.ToastUtil;
import com.belmerex.common.view.PhoneListDialog;
import com.valtarel.belmerex.R;

public class ShopMsg extends Activity implements AMapLocationListener {
    private TextView nameView;
    private ImageView mapView;
    private ImageLoader mapLoader;
    private TextView addrView;
    private TextView phoneView;
    private TextView routeView;
    /**
     * Created on first use and reused for later taps, so it keeps the phone number it was first
     * built with.
     */
    private PhoneListDialog phoneDialog;

    private String staticMapUrl = "http://restapi.amap.com/v3/staticmap?markers=mid,"
            +"0xFF0000,A:116.37359,39.92437;116.47359,39.92437&key=您的key";

    private String shopPhone;
    private String shopAddr;
    private String shopName;
    private double shopLat;
    /**
     * Shop coordinates from the intent extras, 0 when an extra is missing.
     */
    private double shopLng;

    private double userLng;
    /**
     * Both stay 0 until the first location callback; onResume uses that pair of zeros to tell that
     * no callback has been handled.
     */
    private double userLat;

    public AMapLocationClient locationClient = null;
    /**
     * Set only when the network flag was on in onCreate, so a null option means no fix is ever
     * requested.
     */
    public AMapLocationClientOption locationOption = null;

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(this, "商家信息");
        // A fix that a pause cancelled before it arrived is asked for again.
        if (locationOption != null && locationClient == null && userLng == 0 && userLat == 0) {
            locationClient = new AMapLocationClient(this);
            locationClient.setLocationListener(this);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        if (phoneDialog != null) {
            // The dialog is closed on every pause and shown again only by a new phone tap.
            phoneDialog.dismiss();
        }

        // Releases the client and nulls the field, which is the state onResume checks before
        // asking again.
        stopLocation();

        StatService.onPageEnd(this, "商家信息");
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_msg);

        nameView = (TextView) findViewById(R.id.shop_name);
        mapView = (ImageView) findViewById(R.id.shop_map);
        addrView = (TextView) findViewById(R.id.shop_addr);
        phoneView = (TextView) findViewById(R.id.shop_phone);
        routeView = (TextView) findViewById(R.id.shop_route);

        findViewById(R.id.shop_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        shopLat = intent.getDoubleExtra("shopLat", 0);
        shopLng = intent.getDoubleExtra("shopLng", 0);

        shopName = intent.getStringExtra("shopName");
        shopPhone = intent.getStringExtra("shopPhone");
        shopAddr = intent.getStringExtra("shopAddr");

        nameView.setText(shopName);

        mapLoader = new ImageLoader(this);
        String mapUrl = buildMapUrl();
        mapLoader.loadImage(mapView, mapUrl);
        // The map image, address and route line each get their own listener instance with the same
        // behaviour.
        mapView.setOnClickListener(createMapClickListener());

        addrView.setText(shopAddr);
        addrView.setOnClickListener(createMapClickListener());

        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoneDialog(shopPhone);
            }
        });

        routeView.setOnClickListener(createMapClickListener());

        // 定位，获取用户位置
        if (ApiConfig.isNetworkAvailable) {
            locationClient = new AMapLocationClient(this);
            locationClient.setLocationListener(this);
            locationOption = new AMapLocationClientOption();
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            locationOption.setNeedAddress(true);
            locationOption.setMockEnable(false);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    protected void showPhoneDialog(String phone) {
        if (phoneDialog == null) {
            phoneDialog = PhoneListDialog.newInstance(phone);
        }
        // Shown under a fixed tag through the platform fragment manager, since this class extends
        // Activity.
        phoneDialog.show(getFragmentManager(), "phonedialog");
    }

    private View.OnClickListener createMapClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.showToast(getApplicationContext(), "即将打开第三方地图。。。");
                // 跳转至第三方地图
                try {
                    // The geo URI puts the shop coordinates first and the address as the query, as
                    // in geo:lat,lng?q=address.
                    Intent geoIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("geo:" + shopLat + "," + shopLng + "?q=" + shopAddr));
                    startActivity(geoIntent);
                } catch (Exception e) {
                    // Reached when starting the geo intent throws, for example when no app handles
                    // it. The web page gets the user position from the application object, the
                    // shop position, driving mode and the city name as region.
                    Uri uri = Uri.parse("http://api.map.baidu.com/direction?origin=latlng:"
                            + BelmeRexApplication.latitude + "," + BelmeRexApplication.longitude
                            + "|name:我的位置&destination=latlng:" + shopLat + "," + shopLng
                            + "|name:" + shopAddr + "&mode=driving&region=" + BelmeRexApplication.cityName
                            + "&output=html&src=星辰购|星辰购");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        };
    }

    /**
     * Builds the static map URL with the shop as both centre and marker, longitude before
     * latitude, at zoom 12 and size 720*466.
     */
    private String buildMapUrl() {
        return "http://restapi.amap.com/v3/staticmap?location=" + shopLng + "," + shopLat
                + "&zoom=12&size=720*466&markers=large,,:"
                + shopLng + "," + shopLat + "&key=YOUR_AMAP_KEY";
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Stored values are read first, so a failed fix falls back to the last saved position, or
        // to fixed default coordinates when none is saved.
        SharedPreferences prefs = getSharedPreferences("pz_sp", Context.MODE_PRIVATE);
        userLng = Double.valueOf(prefs.getString("lng", "116.3973999"));
        userLat = Double.valueOf(prefs.getString("lat", "39.90920954"));

        if (location != null) {
            // Error code 0 is a usable fix: it replaces the fallback and is saved as strings for
            // next time.
            if (location.getErrorCode() == 0) {
                userLng = location.getLongitude();
                userLat = location.getLatitude();
                // 本地持久化
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lng", userLng + "");
                editor.putString("lat", userLat + "");
                editor.commit();
            } else if (location.getErrorCode() == 31) {
                Toast.makeText(this, "哎呦不知道您在哪\n请检查您的管理软件允许星辰购应用获取定位权限",
                        Toast.LENGTH_SHORT).show();
            } else if (location.getErrorCode() <= 30 && location.getErrorCode() >= 21) {
                Toast.makeText(this, "定位失败，错误代码为：" + location.getErrorCode(),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Written on every callback, fix or not, so without a usable fix the application object
        // gets the saved or default position.
        BelmeRexApplication.longitude = userLng;
        BelmeRexApplication.latitude = userLat;

        // The client is stopped after the first callback, whatever its result, so at most one fix
        // is taken per request.
        stopLocation();
    }


    /**
     * Can be called when the client is already null, in which case it only leaves the field null.
     */
    private void stopLocation(){
        if(null != locationClient){
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

}
