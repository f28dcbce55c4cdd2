/*
 * Shows a city picker. A one-shot AMap location fix, or the saved coordinates when the fix fails,
 * is sent to the city-list API, and the reply builds three list headers above an alphabetical list
 * backed by CityAdapter: the located city, up to three recently picked cities, and a grid of hot
 * cities. onCreate calls initLocation, whose client calls onLocationChanged, which stops the
 * client and calls loadCityList; that callback posts to cityHandler, which builds the views.
 * Picking a city writes BelmeRexApplication.cityId and cityName and opens MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP. The letter bar jumps the list to a letter and shows it in a hint that
 * is hidden 400 ms after the touch ends.
 */
package com.belmerex.module.purchase.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.storage.PreferenceStore;
import com.belmerex.common.adapter.CityAdapter;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.Logger;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.view.MyLetterView;
import com.belmerex.config.ApiConfig;
import com.belmerex.module.BaseActivity;
import com.belmerex.module.MainActivity;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityList extends BaseActivity implements AMapLocationListener, MyLetterView.OnLetterChangeListener {

    private static final String TAG = "CityList";
    private PreferenceStore preferenceStore;
    private TextView letterHintView, currentCityView;
    private ListView cityListView;
    private MyLetterView letterView;

    /**
     * 最近选择的城市
     */
    private ArrayList<String> latelyCities = new ArrayList<String>();
    /**
     * Filled in parallel from hotcityList in loadCityList, so index i of hotCityNames and
     * hotCityIds describes the same city; addHotCities reads both with one shared counter.
     */
    private ArrayList<String> hotCityNames = new ArrayList<String>();
    private ArrayList<Integer> hotCityIds = new ArrayList<Integer>();
    private Context context;
    /**
     * Number of saved recent cities, read from PreferenceStore and passed to getStringList as the
     * length to read.
     */
    private int citySize;
    /**
     * 城市列表
     */
    private List<Map<String, Object>> cityData;
    private CityAdapter cityAdapter;
    private double longitude;
    private double latitude;
    /**
     * Set only in onLocationChanged and null until the first callback, which is how onResume tells
     * that a fix is still owed.
     */
    private String currentCity;
    /**
     * Comes from data.currentCityId in the city-list reply and is used only by the current-city
     * button.
     */
    private int currentCityId;
    private int[] positions = new int[2];
    private FrameLayout listContainer;
    /**
     * Pixel size of every city chip in the recent and hot rows, set in initLocation from 80 by 30
     * dp so it is ready before cityHandler builds the chips.
     */
    private int itemWidth;
    private int itemHeight;

    /**
     * Non-null only between initLocation and stopLocation; stopLocation sets it back to null, and
     * onResume reads that null as a cancelled request.
     */
    public AMapLocationClient locationClient = null;
    //初始化定位参数
    public AMapLocationClientOption locationOption = null;

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause use the same page name, so the two calls form
        // one tracked visit.
        StatService.onPageStart(this, "城市列表");
        // A fix that a pause cancelled before it arrived is asked for again.
        if (locationOption != null && locationClient == null && currentCity == null) {
            initLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "城市列表");
        // Stopping here frees the location client. A callback that has not arrived by now never
        // will, so onResume starts a new one.
        stopLocation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        preferenceStore = PreferenceStore.getInstance(this);

        letterHintView = (TextView) this.findViewById(R.id.city_txtletter);// 字母提示文本
        currentCityView = (TextView) this.findViewById(R.id.city_currentcity);// 当前城市

        cityListView = (ListView) findViewById(R.id.city_listView);
        letterView = (MyLetterView) findViewById(R.id.city_letterView);
        listContainer = (FrameLayout) findViewById(R.id.city_list_container);

        // Touches on the letter bar are reported to onLetterChanged.
        letterView.setOnTouchLetterChangeListener(this);
        // Starts the fix; everything after it, down to building the list, is driven by
        // onLocationChanged.
        initLocation();
    }

    /**
     * Hides the list, shows the loading view and reads the last saved coordinates, so loadCityList
     * still has a position if the fix fails, then starts a one-shot battery-saving fix that
     * reports to onLocationChanged.
     */
    private void initLocation() {
        // context must be set before DensityUtil uses it on the next lines.
        this.context = this;
        // 隐藏列表
        listContainer.setVisibility(View.GONE);
        // 显示loading
        showLoading(null);

        itemWidth = DensityUtil.dipToPx(context, 80);
        itemHeight = DensityUtil.dipToPx(context, 30);
        //获取默认城市经纬度
        SharedPreferences sp = getSharedPreferences("pz_sp", Context.MODE_PRIVATE);
        // Coordinates are stored as strings under "lng" and "lat" in "pz_sp"; onLocationChanged
        // writes them back after a successful fix, and Double.valueOf throws if a stored value is
        // not a number.
        longitude = Double.valueOf(sp.getString("lng", "116.3973999"));
        latitude = Double.valueOf(sp.getString("lat", "39.90920954"));
        // The client is only created if ApiConfig.isNetworkAvailable. Otherwise onLocationChanged
        // is never called, the loading view stays, and the list is never loaded.
        if(ApiConfig.isNetworkAvailable){
            //获取AMapLocationClient类的实例
            locationClient = new AMapLocationClient(context);
            //设置定位回调监听
            locationClient.setLocationListener(this);
            //初始化定位参数
            locationOption = new AMapLocationClientOption();
            //设置定位模式为省电模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            //设置返回地址信息
            locationOption.setNeedAddress(true);
            //不允许模拟位置
            locationOption.setMockEnable(false);
            //只定位一次
            locationOption.setOnceLocation(true);
            //给定位客户端对象设置定位参数
            locationClient.setLocationOption(locationOption);

            //启动定位
            locationClient.startLocation();
        }

    }


    /**
     * Builds one row of up to three chips for recently picked cities and looks up each saved
     * name's id in cityData. cityData must already be filled, so this runs only from cityHandler,
     * after loadCityList.
     */
    private void addLatelyCities(LinearLayout showView) {
        ArrayList<String> cityname = new ArrayList<String>();
        ArrayList<Integer> cityidList = new ArrayList<Integer>();
        citySize = preferenceStore.getInt("citySize", 0);// 歷史城市共有多少个
        ArrayList<String> latelyCityList = preferenceStore.getStringList("latelyCity", citySize);
        // Each stored name gets exactly one id, its first match in cityData or 14, so cityidList
        // stays in step with latelyCityList by index.
        if (latelyCityList != null) {
            for (int i = 0; i < latelyCityList.size(); i++) {
                for (int j = 0; j < cityData.size(); j++) {
                    Map<String, Object> map = cityData.get(j);
                    String name = map.get("cityName").toString();
                    if (name.equals(latelyCityList.get(i))) {
                        cityidList.add((Integer) map.get("cityId"));
                        break;
                    }
                }
                // A miss leaves cityidList with only i entries, so 14 is appended in its place;
                // for example, saved names [A, X] where only A is in cityData give ids [idA, 14].
                if (cityidList.size() == i) cityidList.add(14);
            }
            // 创建总的布局，在这里选择相对布局
            RelativeLayout cityView;
            cityView = new RelativeLayout(getApplicationContext());
            // The row height of 100 and the top margin of 10 are raw pixels, not dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);
            layoutParams.setMargins(0, 10, 0, 0);
            cityView.setLayoutParams(layoutParams);
            // 有多少个城市？
            int shownCount = 0;
            // At most three chips fit the row, placed left, centre and right for indexes 0, 1 and
            // 2.
            if (latelyCityList.size() > 3) {
                shownCount = 3;
            } else {
                shownCount = latelyCityList.size();
            }

            // 这里你可以给这个布局设置addView();
            for (int i = 0; i < shownCount; i++) {

                final String cityName = latelyCityList.get(i);
                final int id;
                // A name with no match in cityData got id 14 above.
                if (cityidList.size() != 0) {
                    if (cityidList.size() > i)
                        id = cityidList.get(i);
                    else
                        id = 14;
                } else {
                    id = 14;
                }

                TextView city = new TextView(getApplicationContext());

                RelativeLayout.LayoutParams cityParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                city.setGravity(Gravity.CENTER);
                city.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                city.setTextColor(this.getResources().getColor(R.color.gray));
                city.setText(cityName);
                city.setBackgroundResource(R.drawable.circle_white_bg_shape);
                // 记录最近选择的城市
                latelyCities.add(cityName);
                city.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // This click sets the chosen city but leaves latelyCities and the saved
                        // order as they are, unlike the hot-city, list and current-city picks.
                        BelmeRexApplication.cityId = id;
                        BelmeRexApplication.cityName = cityName;
                        Intent intent = new Intent(CityList.this, MainActivity.class);
                        // CLEAR_TOP returns to an existing MainActivity instance, closing the
                        // activities above it instead of stacking a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        CityList.this.finish();
                    }
                });

                if (i == 0) {
                    cityParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    cityParams.addRule(RelativeLayout.CENTER_VERTICAL);
                } else if (i == 1) {
                    cityParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    cityParams.addRule(RelativeLayout.CENTER_VERTICAL);
                } else if (i == 2) {
                    cityParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    cityParams.addRule(RelativeLayout.CENTER_VERTICAL);
                }
                // 将数字控件摆放在布局的哪个位置？
                cityView.addView(city, cityParams);
            }
            showView.addView(cityView);
        }
    }

    /**
     * On state 1, fills the hot-city lists and cityData, then posts to cityHandler so the views
     * are built on the main thread. Other states, and JSON errors, hide the loading view and toast.
     */
    private void loadCityList() {
        BelmerexApi api = new BelmerexApi();
        api.getCityList(longitude, latitude, new Callback() {
            @Override
            public void onResult(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("state") == 1) {
                        currentCityId = object.getJSONObject("data").getInt("currentCityId");
                        JSONArray array = object.getJSONObject("data").getJSONArray("cityList");
                        JSONArray hotlist = object.getJSONObject("data").getJSONArray("hotcityList");
                        int clength = hotlist.length();
                        for (int i = 0; i < clength; i++) {
                            JSONObject hotCity = hotlist.getJSONObject(i);
                            // Appending to both lists at once keeps each index paired with one id
                            // and one name.
                            hotCityIds.add(hotCity.getInt("cityId"));
                            hotCityNames.add(hotCity.getString("cityName"));
                        }
                        // A new list replaces cityData before the handler is posted, so the
                        // adapter and addLatelyCities read the complete data.
                        cityData = new ArrayList<Map<String, Object>>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            Map<String, Object> item = new HashMap<String, Object>();
                            // Missing fields in a cityList entry fall back to fixed defaults: id
                            // 14, name 北京, enName beijing and letter B.
                            item.put("cityId", obj.optInt("cityId", 14));
                            item.put("cityName", obj.optString("cityName", "北京"));
                            item.put("enName", obj.optString("enName", "beijing"));
                            item.put("letter", obj.optString("letter", "B"));
                            cityData.add(item);
                        }
                        // The views are built in cityHandler rather than in this callback.
                        cityHandler.sendMessage(cityHandler.obtainMessage());
                    } else {
                        hideLoading();
                        Toast.makeText(CityList.this, object.getJSONObject("err").getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                    Toast.makeText(CityList.this, "加载失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Builds the three ListView headers in a fixed order (current city, recent cities, hot
     * cities), then sets the adapter. The item-click offset below depends on exactly these three
     * headers.
     */
    Handler cityHandler = new Handler() {
        public void handleMessage(Message msg) {
            // ######################Load Current City############################
            LayoutInflater inflater1 = LayoutInflater.from(CityList.this);
            View currentCityView = inflater1.inflate(R.layout.item_city_location, null);
            Button currentCityButton = (Button) currentCityView.findViewById(R.id.city_btn_city);
            // currentCity was set in onLocationChanged before loadCityList ran, so it holds the
            // located or default name here.
            currentCityButton.setText(currentCity);
            currentCityButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BelmeRexApplication.cityId = currentCityId;
                    BelmeRexApplication.cityName = currentCity;
                    // Removing and then inserting at 0 moves the name to the front without
                    // duplicating it; for example, [A, B, C] with B picked becomes [B, A, C].
                    latelyCities.remove(currentCity);
                    latelyCities.add(0, currentCity);
                    preferenceStore.putStringList("latelyCity", latelyCities);
                    Intent intent = new Intent(CityList.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            // Headers are added with isSelectable false and before setAdapter, so they take no
            // item clicks.
            cityListView.addHeaderView(currentCityView, null, false);
            // #######################Load Lately City############################
            LayoutInflater inflater2 = LayoutInflater.from(CityList.this);
            View lastCityView = inflater2.inflate(R.layout.item_city_last, null);
            LinearLayout latelyCitiesView = (LinearLayout) lastCityView.findViewById(R.id.citylist_ll_lately);
            addLatelyCities(latelyCitiesView);
            cityListView.addHeaderView(lastCityView, null, false);
            LayoutInflater inflater = LayoutInflater.from(CityList.this);
            View hotCityView = inflater.inflate(R.layout.item_city_hot, null);

            LinearLayout hotcitiesLayout = (LinearLayout) hotCityView.findViewById(R.id.citylist_ll_hot);
            // The lists passed in are the fields that loadCityList filled.
            addHotCities(hotcitiesLayout, hotCityNames, hotCityIds);
            cityListView.addHeaderView(hotCityView, null, false);
            cityAdapter = new CityAdapter(CityList.this, cityData);
            cityListView.setAdapter(cityAdapter);
            hideLoading();
            cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // ListView positions include the three header views, so position 3 is the
                    // adapter's first city, and getCityItem receives position minus 3.
                    Map<String, Object> cityItem = cityAdapter.getCityItem(position - 3);
                    int cityId = (Integer) cityItem.get("cityId");
                    String cityName = (String) cityItem.get("cityName");
                    latelyCities.remove(cityName);
                    latelyCities.add(0, cityName);
                    Logger.log(TAG, "latelyCityName  " + latelyCities.size());
                    // 保存用户选择的城市
                    preferenceStore.putStringList("latelyCity", latelyCities);
                    // 保存选择的城市id和名称
                    BelmeRexApplication.cityId = cityId;
                    BelmeRexApplication.cityName = cityName;
                    Intent intent = new Intent(CityList.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

    };

    /**
     * Lays out hot cities three per row, each row its own RelativeLayout. count walks both
     * parallel lists, so hotCityIds must be at least as long as hotCityNames. When done, it hides
     * the loading view and shows the list container.
     */
    public void addHotCities(LinearLayout showView, ArrayList<String> hotCityNames, ArrayList<Integer> hotCityIds) {
        int citiesLeft = hotCityNames.size();
        int count = 0;
        // The row count is size / 3 + 1; for example, 7 cities give 3 rows holding 3, 3 and 1
        // chips.
        for (int i = 0; i < hotCityNames.size() / 3 + 1; i++) {
            // 创建总的布局，在这里选择相对布局
            RelativeLayout hotCityView;
            hotCityView = new RelativeLayout(getApplicationContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 10, 0, 0);
            hotCityView.setLayoutParams(layoutParams);
            hotCityView.setPadding(2, 2, 2, 2);
            // 当地级市不足3个的时候，保证在布局中只添加所需要的数字控件就可以了
            int shownCount = 0;
            // citiesLeft counts the cities not yet placed, so only the last row can have fewer
            // than three.
            if (citiesLeft > 3) {
                shownCount = 3;
            } else {
                shownCount = citiesLeft;
            }
            for (int j = 0; j < shownCount; j++) {
                TextView city = new TextView(getApplicationContext());
                // count grows only in this inner loop, so it carries on across rows and always
                // points at the next unplaced city.
                final int cityCode = hotCityIds.get(count);
                final String cityName = hotCityNames.get(count);
                RelativeLayout.LayoutParams cityParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                city.setGravity(Gravity.CENTER);
                city.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                city.setTextColor(this.getResources().getColor(R.color.gray));
                city.setBackgroundResource(R.drawable.circle_white_bg_shape);
                city.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        BelmeRexApplication.cityId = cityCode;
                        BelmeRexApplication.cityName = cityName;
                        latelyCities.remove(cityName);
                        latelyCities.add(0, cityName);
                        // 保存用户选择的城市
                        preferenceStore.putStringList("latelyCity", latelyCities);
                        Intent intent = new Intent(CityList.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        CityList.this.finish();
                    }
                });
                count++;
                // count has already moved on by one, so count - 1 is this chip's city, the same
                // name as cityName.
                city.setText(hotCityNames.get(count - 1));
                // 设置各个数字的摆放位置
                if (j == 0) {
                    cityParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    cityParams.addRule(RelativeLayout.CENTER_VERTICAL);
                } else if (j == 1) {
                    cityParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    cityParams.addRule(RelativeLayout.CENTER_VERTICAL);
                } else if (j == 2) {
                    cityParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    cityParams.addRule(RelativeLayout.CENTER_VERTICAL);
                }

                hotCityView.addView(city, cityParams);
            }
            // Three are taken off per row even when the last row held fewer, which is harmless
            // because no rows follow it.
            citiesLeft = citiesLeft - 3;
            showView.addView(hotCityView);
        }
        hideLoading();
        listContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {

        //获取默认城市经纬度
        SharedPreferences sp = getSharedPreferences("pz_sp", Context.MODE_PRIVATE);
        // The saved coordinates are read again first, so a failed fix still sends a position to
        // the API.
        longitude = Double.valueOf(sp.getString("lng", "116.3973999"));
        latitude = Double.valueOf(sp.getString("lat", "39.90920954"));

        // The application's current choice is shown for now; the line after the fix handling
        // overwrites it with currentCity.
        if (BelmeRexApplication.cityName != null) {
            currentCityView.setText(BelmeRexApplication.cityName);
        }

        currentCity = "北京";
        // Error code 0 means the fix succeeded. On success the coordinates are saved for next
        // time; on failure, or with no location at all, the saved or default coordinates are used
        // and the city stays "北京".
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            //可在其中解析amapLocation获取相应内容。
            longitude = aMapLocation.getLongitude();
            latitude = aMapLocation.getLatitude();

            SharedPreferences.Editor editor = sp.edit();
            editor.putString("lng", longitude + "");
            editor.putString("lat", latitude + "");
            editor.commit();

            currentCity = aMapLocation.getCity();
            // The 市 suffix is dropped from the returned city name, so "杭州市" becomes "杭州".
            currentCity = currentCity.replace("市", "");
        } else if (aMapLocation != null) {
            //定位失败
            if (aMapLocation.getErrorCode() == 31) {
                Toast.makeText(this, "哎呦不知道您在哪\n请检查您的管理软件允许示例应用获取定位权限", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "定位失败，错误代码为：" + aMapLocation.getErrorCode(), Toast.LENGTH_SHORT).show();
            }

        }
        currentCityView.setText(currentCity);
        // 获取城市列表
        stopLocation();
        loadCityList();
    }

    /**
     * Releases the client if one exists and always leaves the field null, so a second call only
     * sets null again.
     */
    private void stopLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public void onLetterChanged(String letter, boolean isTouching) {
        if (isTouching) {
            if (cityAdapter != null) {
                letterHintView.setText(letter);
                letterHintView.setVisibility(View.VISIBLE);
                // 该字母首次出现的位置
                int position = cityAdapter.findLetterPosition(letter);
                cityListView.setSelection(position);
            }
        } else {
            // The delayed message is queued from a new thread, but it is handled on the looper
            // hideLetterHandler was created on, so the view change runs there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    hideLetterHandler.sendEmptyMessageDelayed(0, 400);
                }
            }).start();
        }
    }

    Handler hideLetterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            letterHintView.setVisibility(View.GONE);
        }
    };

}
