/*
 * Shows branches on a map around the device's location or the dragged map centre, filtered by a
 * category picked in a two-level dialog. The map calls activate as its location source, which
 * starts one location request. onLocationChanged takes the fix, or the stored fallback, and asks
 * BelmerexApi for the city id. loadBranches then fetches branches for catalogId, cityId and the
 * current centre. latitude, longitude, catalogId and cityId are the shared query state: dialog
 * clicks change catalogId, camera moves of over 1000 m change the centre, and each change redraws
 * the location marker and reloads. Each branch's team list is stored on its marker and read back
 * by getInfoWindow.
 */
package com.belmerex.module.around.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.config.ApiConfig;
import com.belmerex.common.adapter.CatalogAdapter;
import com.belmerex.common.adapter.MapTeamAdapter;
import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.PriceFormatter;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MapAll extends BaseActivity implements AMapLocationListener, AMap.InfoWindowAdapter,
		AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener, LocationSource {

	public AMapLocationClient locationClient = null;
	public AMapLocationClientOption locationOption = null;
	private MapView mapView;
	private AMap aMap;
	/**
	 * Centre used for every branch query and for the location marker; it comes from a fix or
	 * stored values and is later moved by camera drags.
	 */
	private double latitude, longitude; // 当前经纬度

	/**
	 * Last clicked marker, kept so onMapClick can hide its info window.
	 */
	private Marker selectedMarker; // 选中的气泡
	/**
	 * Latest getTeamsOnMap response, read by addBranchMarkers.
	 */
	private JSONObject branchData; // 分店json数据
	/**
	 * Set only from the getCurrentCity response, so it stays 0 until that returns with state 1.
	 */
	private int cityId; // 城市ID
	/**
	 * 0 means all categories, as set by the first row of the category list.
	 */
	private int catalogId; // 商家分类ID
	private Context context;
	private TextView classifyView;

	private LinearLayout loadingLayout; // loading

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_all);
		mapView = (MapView) findViewById(R.id.map_all);
		classifyView = (TextView) findViewById(R.id.map_classify);
		loadingLayout = (LinearLayout) findViewById(R.id.map_loading);

		// MapView must get the activity's lifecycle calls, starting here, before initViews calls
		// getMap.
		mapView.onCreate(savedInstanceState);// 此方法必须重写

		// 初始化界面
		initViews();

		// 绑定监听器
		setupListeners();

	}


    private void initViews() {
        aMap = mapView.getMap();
        context = this;
        classifyView.setVisibility(View.GONE);
    }

	private Dialog classifyDialog, infoDialog, loadingDialog2;
	private View dialogView;
	private ListView cataListView, childListView;
	/**
	 * catalogs is indexed by category list position minus one, because row 0 is the all-categories
	 * entry; childCatalogs holds the children of the last chosen top-level row.
	 */
	private JSONArray catalogs, childCatalogs;
	private CatalogAdapter categoryAdapter;
	private JSONObject catalogData;
	private SimpleAdapter childAdapter;
	/**
	 * Position last clicked in the top-level list; the child list's first row reads it to pick the
	 * parent category.
	 */
	private int selectedIndex;

	// 构建分类列表
	public ArrayList<HashMap<String, Object>> buildCatalogList(JSONArray catalogs) {
		// Turns each catalog into an adapter row with id, icon, name, count and, when it has
		// children, an arrow, then puts an all-categories row first whose count is the sum of the
		// parsed teamCount values; counts 3 and 5 give a first row of 8. A row whose JSON fails is
		// skipped, but a teamCount read before the failure is still in the total.
		ArrayList<HashMap<String, Object>> catalogList = new ArrayList<HashMap<String, Object>>();
		int cataId = 0, teamCount = 0, totalCount = 0;
		String catalogName;
		int image = 0;
		JSONObject catalog;
		JSONArray childCatalogs = new JSONArray();
		for (int i = 0; i < catalogs.length(); i++) {
			try {
				catalog = catalogs.getJSONObject(i);
				cataId = catalog.getInt("catalogId");
				switch (cataId) {
				case 1:
					// 美妆
					image = R.drawable.ic_category_mz;
					break;
				case 2:
					image = R.drawable.ic_category_wg;
					break;
				case 3:
					// 摄影
					image = R.drawable.ic_category_sy;
					break;
				case 4:
					// 美容
					image = R.drawable.ic_category_mr;
					break;
				case 66:
					image = R.drawable.ic_category_mf;
					break;
				case 74:
					// 健康
					image = R.drawable.ic_category_jk;
					break;
				case 86:
					// 驴友
					image = R.drawable.ic_category_ly;
					break;
				default:
					image = 0;
					break;
				}
				catalogName = catalog.getString("catalogName");
				teamCount = catalog.getInt("teamCount");
				totalCount += teamCount;
				childCatalogs = catalog.getJSONArray("childCatalogs");

				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("cataId", cataId);
				item.put("cataIcon", image);
				item.put("catalogName", catalogName);
				item.put("teamCount", teamCount);

				// 判断是否存在子分类
				if (childCatalogs.length() != 0) {
					item.put("nextImage", R.drawable.ic_arrow_right);
				}
				catalogList.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 添加全部分类
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("cataId", 0);
		item.put("cataIcon", R.drawable.ic_category_all);
		item.put("catalogName", "全部分类");
		item.put("teamCount", totalCount);
		// Inserted at index 0, so list positions are one ahead of the catalogs array.
		catalogList.add(0, item);
		return catalogList;
	}

	private void setupListeners() {
        // Registering this activity as location source makes the map call activate and deactivate
        // for the location layer enabled below.
        aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 使定位按钮可用
		aMap.setMyLocationEnabled(true); // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
 		aMap.setOnMarkerClickListener(this);
 		aMap.setInfoWindowAdapter(this);
 		aMap.setOnMapClickListener(this); // 注册事件，地图被点击时的监听
 		aMap.setOnCameraChangeListener(this); // 地图拖动监听

		// 点击返回键返回
		findViewById(R.id.ivmap_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MapAll.this.finish();
			}
		});

		// 点击分类
		classifyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog and both lists are built on the first tap and reused, so later taps
				// only show it again with the previous selection still in place.
				if (classifyDialog == null) {
					LayoutInflater inflater = LayoutInflater.from(MapAll.this);
					dialogView = inflater.inflate(R.layout.cata_list, null);
					cataListView = (ListView) dialogView.findViewById(R.id.cata_list);
					cataListView.setAdapter(categoryAdapter);
					
					childListView = (ListView) dialogView.findViewById(R.id.child_list);
					
					setupCataListListener();
					setupChildListListener();
					classifyDialog = new Dialog(MapAll.this, R.style.dialog_style);
					classifyDialog.setContentView(dialogView);
					classifyDialog.setCanceledOnTouchOutside(true);
					classifyDialog.show();

					// Window attributes are set after show; they pin the dialog to the top left,
					// 50 dp down, at full width and content height.
					Window dialogWindow = classifyDialog.getWindow();
					WindowManager.LayoutParams lp = dialogWindow.getAttributes();
					lp.gravity = Gravity.TOP | Gravity.LEFT;
					lp.y = DensityUtil.dipToPx(context, 50.0F);
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dialogWindow.setAttributes(lp);
				} else {
					classifyDialog.show();
				}
			}
		});
	}

	protected void setupChildListListener(){
		childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Child row 0 is the added 全部 entry, so it picks the parent category itself; other
				// rows map to childCatalogs at position minus one.
				classifyDialog.cancel();
				if(position == 0){
					try {
						// selectedIndex minus one skips the all-categories row at the top of the
						// parent list.
						catalogId = catalogs.getJSONObject(selectedIndex-1).getInt("catalogId");
						classifyView.setText(catalogs.getJSONObject(selectedIndex-1).getString("catalogName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					showLoading(null);
					drawLocationMarker();
					// Asks for 1000, which loadBranches raises to its 4000 minimum.
					loadBranches(1000);
				} else {
					try {
						catalogId = childCatalogs.getJSONObject(position-1).getInt("catalogId");
						classifyView.setText(childCatalogs.getJSONObject(position-1).getString("catalogName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					showLoading(null);
					drawLocationMarker();
					loadBranches(1000);
				}
			}
		});
	}
	private void setupCataListListener(){
		cataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Stores the row and invalidates the adapter so the chosen row is drawn as
				// selected.
				selectedIndex = position;
				categoryAdapter.setSelectedIndex(selectedIndex);
				categoryAdapter.notifyDataSetInvalidated();
				
				// 显示子分类
				if(position == 0){
					if(childListView != null){
						childListView.setVisibility(View.GONE);
					}
					classifyDialog.cancel();
					catalogId = 0;
					classifyView.setText("全部分类");
					showLoading(null);
					drawLocationMarker();
					loadBranches(1000);
				} else {
					int totalCount=0, childCatalogCount=0;
					ArrayList<HashMap<String, Object>> childCatalogList = new ArrayList<HashMap<String,Object>>();
					try {
						// Reads the children from catalogData at position minus one and keeps them
						// in childCatalogs for the child click handler.
						childCatalogs = catalogData.getJSONObject("data").getJSONArray("catalogs").getJSONObject(position-1).getJSONArray("childCatalogs");
						String catalogName = "";
						for(int i=0;i<childCatalogs.length();i++){
							catalogName = childCatalogs.getJSONObject(i).getString("catalogName");
							childCatalogCount = childCatalogs.getJSONObject(i).getInt("teamCount");
							totalCount += childCatalogCount;
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("catalogName", catalogName);
							item.put("teamCount", childCatalogCount);
							childCatalogList.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// 添加全部选项
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("catalogName", "全部");
					item.put("teamCount", totalCount);
					childCatalogList.add(0, item);
					
					childAdapter = new SimpleAdapter(MapAll.this, childCatalogList,
				        R.layout.child_cata_list_item, new String[] { "catalogName",  "teamCount"}, 
						new int[] { R.id.child_cata_name, R.id.child_cata_count });
					childListView.setVisibility(View.VISIBLE);
					childListView.setAdapter(childAdapter);
				}
			}
		});
	}
	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the lifecycle to MapView and starts StatService timing for this page, which
		// onPause ends.
		mapView.onResume();
		StatService.onPageStart(this,"地图");
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		StatService.onPageEnd(this,"地图");
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void activate(
			com.amap.api.maps2d.LocationSource.OnLocationChangedListener listener) {
		// A client is built only when ApiConfig.isNetworkAvailable and none exists yet. Otherwise no
		// fix is requested and onLocationChanged is never called from here.
		if (ApiConfig.isNetworkAvailable && locationClient == null) {
			locationClient = new AMapLocationClient(this);
			locationOption = new AMapLocationClientOption();
			// 设置定位监听
			locationClient.setLocationListener(this);
			// 设置为省电模式
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
			// 设置为单次定位
			locationOption.setOnceLocation(true);
			// 设置定位参数
			locationClient.setLocationOption(locationOption);
			// 启动定位
			locationClient.startLocation();
		}
	}

	@Override
	public void deactivate() {
		// Stops and destroys the client, then clears the field so a later activate can build a new
		// one.
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onLocationChanged(AMapLocation location) {
		// 获取经纬度
		SharedPreferences sp = getSharedPreferences("pz_sp", Context.MODE_PRIVATE);
		// Stored coordinates, or fixed defaults when none are stored, are read first so a failed
		// fix still leaves a usable centre.
		longitude = Double.valueOf(sp.getString("lng", "116.3973999"));
		latitude = Double.valueOf(sp.getString("lat", "39.90920954"));
		// Error code 0 is success: the fix replaces the centre, is copied to BelmeRexApplication
		// and is saved as the next fallback.
		if (location != null && location.getErrorCode() == 0) {
			BelmeRexApplication.latitude = location.getLatitude();
			BelmeRexApplication.longitude = location.getLongitude();
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("lng", longitude + "");
			ed.putString("lat", latitude + "");
			ed.commit();
		} else if (location != null) {
			// Code 31 shows a permission hint and other codes show the number; both keep the
			// fallback centre, and a null location shows nothing.
			if (location.getErrorCode() == 31) {
				Toast.makeText(
						this,
						"哎呦不知道您在哪\n"
								+ "请检查您的管理软件允许品质团应用获取定位权限",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						this,
						"定位失败，错误代码为：" + location.getErrorCode(),
						Toast.LENGTH_SHORT).show();
			}
		}
		// 停止定位
		deactivate();
		// Loading stays visible until the city or branch response calls hideLoading.
		showLoading(null);

		// 获取当前城市id
		new BelmerexApi().getCurrentCity(longitude, latitude, new Callback() {
			@Override
			public void onResult(String json) {
				JSONObject backData = null;
				try {
					backData = new JSONObject(json);
					if (backData != null && backData.getInt("state") == 1) {
						JSONObject data = backData.getJSONObject("data");
						cityId = data.getInt("currentCityId");
						// Branches load only after the city id returns. A state other than 1
						// hides the loading and leaves the map with only the location marker.
						loadBranches(1000);
					} else {
						hideLoading();
					}
				} catch (JSONException e) {
					hideLoading();
					Toast.makeText(MapAll.this, "返回数据异常", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
		
		// Clears earlier overlays, centres the camera at zoom 15 and draws the location marker
		// with a 1000 m circle; drawLocationMarker does the same without moving the camera.
		aMap.clear();
		LatLng centerPos = new LatLng(latitude, longitude);
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPos, 15));
		aMap.addMarker(new MarkerOptions().position(centerPos)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location)).anchor(0.5f, 0.5f));
		aMap.addCircle(new CircleOptions().center(centerPos).radius(1000)
				.fillColor(getResources().getColor(R.color.translucent_whitesmoke))
				.strokeColor(getResources().getColor(R.color.lightgrey)).strokeWidth(1));
	}
	
	/**
	 * Clears every overlay, branch markers included, and redraws the centre marker and 1000 m
	 * circle, so each reload starts from an empty map.
	 */
	private void drawLocationMarker() {
		aMap.clear();
		LatLng centerPos = new LatLng(latitude, longitude);
		aMap.addMarker(new MarkerOptions().position(centerPos)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location)).anchor(0.5f, 0.5f));
		aMap.addCircle(new CircleOptions().center(centerPos).radius(1000)
				.fillColor(getResources().getColor(R.color.translucent_whitesmoke))
				.strokeColor(getResources().getColor(R.color.lightgrey)).strokeWidth(1));
	}

	/**
	 * 添加该范围内的分店
	 */
	private void addBranchMarkers() throws JSONException {
		// Each branch becomes one marker whose icon follows partnercataid and whose object is its
		// list of team maps. A missing key throws and ends the loop, which leaves the markers
		// already added on the map.
		JSONObject data = branchData.getJSONObject("data");
		JSONArray branchs = data.getJSONArray("branchlist");
		for (int i = 0; i < branchs.length(); i++) {
			JSONObject branch = branchs.getJSONObject(i);

			LatLng latlng = new LatLng(branch.getDouble("lat"), branch.getDouble("lng"));
			int cataid = branch.getInt("partnercataid");
			String branchName = branch.getString("branchname");

			// 设置气泡内容
			List<Map<String, Object>> teams = new ArrayList<Map<String, Object>>();
			JSONArray teamList = branch.getJSONArray("teamlist");
			for (int j = 0; j < teamList.length(); j++) {
				JSONObject team = teamList.getJSONObject(j);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("teamid", team.getInt("teamid"));
				map.put("teamtitle", team.getString("title"));
				map.put("teamprice", PriceFormatter.format(team.getString("teamprice")));
				
				// 图片地址替换
				String imageUrl = team.getString("image");
				String replacedStr = "";
				// For a partner URL the size prefix is removed, then 240x160- is put after the
				// last slash: a/partner/120x80-x.jpg becomes a/partner/240x160-x.jpg. Other URLs
				// swap the prefix in place, so a/120x80-x.jpg becomes a/240x160-x.jpg.
				if (imageUrl.contains("partner")) {
					replacedStr = imageUrl.replace("120x80-", "");
					replacedStr = replacedStr.substring(0, replacedStr.lastIndexOf("/") + 1) + "240x160-" + replacedStr.substring(replacedStr.lastIndexOf("/") + 1);
				} else {
					replacedStr = imageUrl.replace("120x80-", "240x160-");
				}
				map.put("teamimage", replacedStr);
				teams.add(map);
			}

			MarkerOptions marker = new MarkerOptions();
			marker.position(latlng);
			marker.icon(BitmapDescriptorFactory.fromResource(getMarkerIcon(cataid)));
			marker.title(branchName);
			// The team list is attached to the marker so getInfoWindow can read it without a
			// lookup.
			aMap.addMarker(marker).setObject(teams);
		}
	}

	private int getMarkerIcon(int cataid) {
		// Maps partnercataid to a marker drawable. Ids not listed, including 2 and 86, fall back
		// to map_tongyong; the ids differ from buildCatalogList's, with 41 here and 86 there.
		int image;
		switch (cataid) {
		case 1: // 美妆
			image = R.drawable.map_meizhuang;
			break;
		case 3: // 摄影
			image = R.drawable.map_sheying;
			break;
		case 4: // 美容
			image = R.drawable.map_meirong;
			break;
		case 41: // 驴友
			image = R.drawable.map_lvyou;
			break;
		case 66:
			image = R.drawable.map_meifa;
			break;
		case 74: // 健康
			image = R.drawable.map_jiankang;
			break;
		default: // 通用
			image = R.drawable.map_tongyong;
		}
		return image;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		selectedMarker = marker;
		// Records the marker; returning false leaves the click to the map's default handling.
		return false;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getInfoWindow(Marker marker) {
		// 显示覆盖物信息
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflates a new window on each call, filled with the marker title and its team list;
		// getInfoContents returns null.
		View view = inflater.inflate(R.layout.map_infowindow, null);
		
		// 标题
		TextView titleView = (TextView) view.findViewById(R.id.map_infowindow_title);
		titleView.setText(marker.getTitle());
		
		// listview
		ListView listview = (ListView) view.findViewById(R.id.map_infowindow_listview);
		// The cast relies on addBranchMarkers having set a team list as the marker object.
		List<Map<String, Object>> teams = (List<Map<String, Object>>) marker.getObject();
		listview.setAdapter(new MapTeamAdapter(teams, this));
		
		return view;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}


	@Override
	public void onMapClick(LatLng point) {
		// 点击其他地方把气泡隐藏了
		if(selectedMarker != null && selectedMarker.isInfoWindowShown()) {
			selectedMarker.hideInfoWindow();
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// 在拖动过程中
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// 结束拖动
		double centerLatitude = position.target.latitude; // 当前中心纬度
		double centerLongitude = position.target.longitude; // 当前中心经度

		// Distance from the last query centre uses a flat estimate of 111000 m per degree on both
		// axes. A shift of 0.006 in latitude and 0.008 in longitude gives 666 and 888 m, and
		// sqrt(666² + 888²) = 1110 m, which triggers a reload.
		double latitudeDegrees = Math.abs(centerLatitude - latitude); // 纬度差（度）
		double longitudeDegrees = Math.abs(centerLongitude - longitude); // 经度差（度）

		double latitudeMetres = latitudeDegrees * 111000; // 纬度差
		double longitudeMetres = longitudeDegrees * 111000; // 经度差

		double distance = Math.sqrt(latitudeMetres * latitudeMetres + longitudeMetres * longitudeMetres); // 勾股

		if (distance > 1000) {// 如果两个点之间的距离大于1000米，重新搜索
			showLoading(null);
			// The new centre becomes the query centre, so the next drag is measured from here.
			latitude = position.target.latitude;
			longitude = position.target.longitude;
			drawLocationMarker();
			loadBranches(4000);
		}
	}

	/**
	 * 加载该范围内的所有分店
	 */
	private void loadBranches(double radius) {
		// 最小值为4000米
		if (radius < 4000) {
			radius = 4000;
		}
		new BelmerexApi().getTeamsOnMap(catalogId, cityId, latitude, longitude, radius / 1000, new Callback() {
			@Override
			public void onResult(String json) {
				try {
					branchData = new JSONObject(json);
					// hideLoading runs before the state check, so a state other than 1 ends
					// loading and leaves only the location marker and circle.
					hideLoading();
					if (branchData != null && branchData.getInt("state") == 1) {
						addBranchMarkers();
					}
				} catch (JSONException e) {
					hideLoading();
					Toast.makeText(MapAll.this, "返回数据异常", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
}
