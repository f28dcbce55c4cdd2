/*
 * Shows a paged, filterable list of group-buy team rows around the device's position, with popups
 * for category, distance, sort order and price. onCreateView finds the views, reads stored
 * coordinates, requests the first ten rows, starts a single location fix and wires the popups and
 * paging. Each filter choice resets pageIndex to 1, clears the adapter and calls loadTeams, whose
 * callback parses the JSON into row maps and sends them to dataHandler, which builds or fills the
 * adapter and picks the list, empty or error view. A location fix updates and stores the
 * coordinates, may reload the list, then asks the server for the current city and reloads again
 * when the city id changes. loadTeams reads catalogFilter, sortOrder, distanceFilter, priceFilter,
 * pageIndex and the coordinates at call time, so every handler sets them before calling it.
 */
package com.belmerex.module.around.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.config.ApiConfig;
import com.belmerex.common.adapter.CatalogAdapter;
import com.belmerex.common.adapter.ClickableTeamAdapter;
import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.ToastUtil;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.view.PopupButton;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AroundFragment extends Fragment implements android.view.View.OnClickListener, AMapLocationListener {
    /**
     * Shows the reverse-geocoded address, trimmed in onLocationChanged; it keeps its old text when
     * a fix has no address.
     */
    private TextView locationText;
    /**
     * 用户当前位置
     */
    private String currentAddress;
    /**
     * 当前经纬度
     */
    private double longitude;
    /**
     * Both coordinates start from the "pz_sp" preferences and are overwritten by a successful fix;
     * loadTeams and the city lookup send whatever they hold at that moment.
     */
    private double latitude;
    public static final int ORDER_DEFAULT = 0;
    /**
     * 视图：列表项
     */
    private final static int VIEW_TYPE_ITEM = 1;
    /**
     * 视图：列表项底部
     */
    private final static int VIEW_TYPE_FOOTER = 2;
    public static final int PAGE_REFRESH = 1;
    public static final int PAGE_LOAD_MORE = 2;
    private TextView refreshText;
    private TextView recommendText;

    private ListView teamListView;
    private TextView titleText;
    private TextView emptyText;
    /**
     * 类别列表，子类别列表
     */
    private ListView cataListView, childListView;
    private Context appContext;
    /**
     * 附近团购总频道
     */
    private PopupButton cataButton;
    /**
     * 附近团购排序频道
     */
    private PopupButton sortButton;
    private PopupButton distanceButton, priceButton;
    private View cataPopupView;
    private LinearLayout footerLayout;
    private View rootView;
    private ImageView loadingImage;
    /**
     * Labels shown in the three list popups; a click's position indexes both these lists and the
     * matching code arrays in the click handlers, so their lengths and order must stay in step.
     */
    private List<String> sortLabels, distanceLabels, priceLabels;
    private RelativeLayout loadingLayout, networkLayout;
    /**
     * Pixel sizes from DensityUtil; popupHeight and itemHeight are also sent with every team
     * request.
     */
    private int popupHeight;
    private int itemHeight;
    private int itemWidth;
    private int maxHeight;
    /**
     * Set only by the refresh button, so onLocationChanged can tell a tap-driven fix from the
     * first automatic one and reload the list just for the former.
     */
    private boolean refreshRequested = false;
    /**
     * 定位客户端
     */
    public AMapLocationClient locationClient = null;
    /**
     * 定位配置
     */
    public AMapLocationClientOption locationOption = null;
    private int[] popupLocation = new int[2];
    /**
     * 完整目录
     */
    private JSONArray catalogsArray, childCatalogsArray;
    /**
     * 目录响应
     */
    private JSONObject catalogsResponse;
    private CatalogAdapter cataAdapter;
    private ClickableTeamAdapter teamAdapter;
    /**
     * 列表排序，默认离我最近
     */
    private int sortOrder = 4;
    /**
     * 页下标
     */
    private int pageIndex = 1;
    /**
     * 距离过滤
     */
    private int distanceFilter = 0;
    /**
     * 价格过滤
     */
    private int priceFilter = 0;
    /**
     * One past the last visible list position, footer included, as last reported by onScroll; the
     * paging check and the next range start both read it.
     */
    private int lastVisibleIndex;
    /**
     * True while a load-more request is in flight; cleared by dataHandler or by a failed reply in
     * loadTeams.
     */
    private boolean loadingMore = false;
    /**
     * Position in the category list, where 0 is the added "全部分类" row, so raw catalog index is this
     * value minus 1.
     */
    private int selectedCataIndex;
    /**
     * Catalog id sent with each team request; a parent or child category click replaces it.
     */
    private int catalogFilter;
    /**
     * Rows shown by nearbyHandler, kept apart from teamAdapter's rows.
     */
    private List<Map<String, Object>> nearbyTeams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The page-start and page-end stats calls use the same label so the two can be paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(getActivity(), "附近");
    }

    /**
     * Ends the stats page opened in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getActivity(), "附近");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment returns it as its view.
        rootView = inflater.inflate(R.layout.around_fragment, null);
        appContext = getActivity();
        initViews();
        // Only a warning here; initData decides whether requests and location actually start.
        if (!ApiConfig.isNetworkAvailable) {
            ToastUtil.showToast(appContext, "请连接网络！");
        }
        ((AnimationDrawable) loadingImage.getBackground()).start();
        // These sizes are replaced by initData just below, so the 80 dp height is the one requests
        // carry.
        itemHeight = DensityUtil.dipToPx(appContext, 100.0F);
        popupHeight = (itemHeight / 2) * 3;
        // initData must run after initViews, since it hides cataButton and may show the error or
        // loading views.
        initData();
        setListeners();
        return rootView;
    }

    /**
     * The four PopupButtons map as cata1 to category, cata2 to distance, cata3 to sort order and
     * cata4 to price.
     */
    private void initViews() {
        teamListView = (ListView) rootView.findViewById(R.id.around_listview);
        locationText = (TextView) rootView.findViewById(R.id.around_tv_location);
        refreshText = (TextView) rootView.findViewById(R.id.around_tv_refresh);
        recommendText = (TextView) rootView.findViewById(R.id.around_tv_recommend);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.around_rl_loading);
        networkLayout = (RelativeLayout) rootView.findViewById(R.id.around_rl_network);
        loadingImage = (ImageView) rootView.findViewById(R.id.around_iv_loading);
        emptyText = (TextView) rootView.findViewById(R.id.around_teamnull);
        cataButton = (PopupButton) rootView.findViewById(R.id.popup_around_cata1);
        distanceButton = (PopupButton) rootView.findViewById(R.id.popup_around_cata2);
        sortButton = (PopupButton) rootView.findViewById(R.id.popup_around_cata3);
        priceButton = (PopupButton) rootView.findViewById(R.id.popup_around_cata4);
    }

    /**
     * For example, an itemHeight of 241 px gives popupHeight 241 / 2 = 120, times 3 = 360, because
     * the halving is integer division.
     */
    private void initData() {
        itemWidth = DensityUtil.dipToPx(appContext, 90.0F);
        itemHeight = DensityUtil.dipToPx(appContext, 80.0F);
        popupHeight = (itemHeight / 2) * 3;

        // Initial catalog id sent before any category is chosen.
        catalogFilter = 18;
        // The stored strings are parsed with Double.valueOf; a stored value that isn't a number
        // would throw here, while a missing key falls back to the default string.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("pz_sp", Activity.MODE_PRIVATE);
        longitude = Double.valueOf(sharedPreferences.getString("lng", "116.3973999"));
        latitude = Double.valueOf(sharedPreferences.getString("lat", "39.90920954"));
        // The category popup is still built and its catalogs still loaded even though its button
        // is hidden.
        cataButton.setVisibility(View.GONE);
        // Loads the first range of rows from the stored or default coordinates, so a list can
        // appear before any location fix arrives.
        checkNetworkAndLoad();
        // Network requests and location start only if ApiConfig.isNetworkAvailable. Otherwise the
        // network-error view is shown.
        if (ApiConfig.isNetworkAvailable) {
            createLocationClient().startLocation();
        }
    }

    /**
     * Builds a fresh location client each time, with this fragment as listener, and returns it so
     * the caller can start it.
     */
    private AMapLocationClient createLocationClient() {
        // A client whose fix has not arrived yet (a second refresh tap) is stopped first.
        stopLocation();
        //初始化AMapLocationClient
        locationClient = new AMapLocationClient(appContext);
        //设置定位回调监听
        locationClient.setLocationListener(this);
        locationClient.setLocationOption(createLocationOption());
        return locationClient;
    }

    /**
     * The single-fix option means one callback per start, and onLocationChanged also stops the
     * client after handling it.
     */
    private AMapLocationClientOption createLocationOption() {
        locationOption = new AMapLocationClientOption();
        //设置定位模式为Battery_Saving，低功耗模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //设置为单次定位
        locationOption.setOnceLocation(true);
        //设置返回逆地理地址信息
        locationOption.setNeedAddress(true);
       //不允许模拟位置
        locationOption.setMockEnable(false);
        return locationOption;
    }

    /**
     * initCataPopup also starts the catalog request, so catalogs load once the views exist.
     */
    private void setListeners() {
        refreshText.setOnClickListener(this);
        initSortAndPricePopups();
        initCataPopup();
        initDistancePopup();
        setScrollListener();
    }

    private void setScrollListener() {
        // Paging is driven only by scroll-state changes; onScroll just records where the visible
        // window ends.
        teamListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when ten or more positions have been reached, the footer row
                // lies beyond the adapter's data rows, scrolling has stopped, and no load-more is
                // running. With 10 rows loaded, first 3 and 8 visible, 11 is past 10, so rows 11
                // to 20 are requested.
                if (lastVisibleIndex > 9 && lastVisibleIndex > teamAdapter.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loadingMore) {
                    /**
                     * 当界面停止滑动的时候判断页下标，加载更多
                     */
                    pageIndex = lastVisibleIndex;
                    loadTeams(true);
                    // This is set after starting the request, which is fine because the callback
                    // reaches dataHandler later. It stays true until the handler (or a failed reply)
                    // clears it, which blocks duplicate page loads.
                    loadingMore = true;
                }
            }
        });
    }

    private void initDistancePopup() {
        View distancePopupView = LayoutInflater.from(appContext).inflate(R.layout.sortorder_list, null);
        ListView distanceListView = (ListView) distancePopupView.findViewById(R.id.sortorder_list);
        distanceButton.setPopupView(distancePopupView);
        distanceLabels = new ArrayList<String>();
        distanceLabels.add("1千米");
        distanceLabels.add("3千米");
        distanceLabels.add("5千米");
        distanceLabels.add("10千米");
        distanceLabels.add("全城");
        ListAdapter distanceListAdapter = new ArrayAdapter<String>(appContext, R.layout.sortorder_list_item, R.id.sortorder_item, distanceLabels);
        distanceListView.setAdapter(distanceListAdapter);
        distanceListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 4, "全城", maps to 0, the same value distanceFilter starts with, so
                // choosing it sends what was sent before any choice.
                int[] kilometres = new int[]{1, 3, 5, 10, 0};
                distanceFilter = kilometres[position];
                distanceButton.setText(distanceLabels.get(position));
                distanceButton.dismissPopup();
                // Any filter change restarts from page 1 and empties the adapter before the list
                // is reloaded. There is no adapter before the first team result (or offline).
                pageIndex = 1;
                if (teamAdapter != null)
                    teamAdapter.clear();
                loadTeams(false);
            }
        });
    }

    /**
     * Builds the two-level category popup: a parent list filled once catalogs arrive, and a child
     * list built on demand from the stored catalogs response.
     */
    private void initCataPopup() {
        /**
         * 加载左侧类别列表和右侧子类别列表
         */
        cataPopupView = LayoutInflater.from(appContext).inflate(R.layout.cata_list, null);
        cataListView = (ListView) cataPopupView.findViewById(R.id.cata_list);
        cataListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        /**
         * 加载目录
         */
        loadCatalogs();
        // Clicking a parent without children applies its id at once; one with children fills and
        // shows the child list, and the child click applies the filter.
        cataButton.setPopupView(cataPopupView);
        cataListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is told of the new selection and invalidated so the highlighted row
                // redraws before the branch below runs.
                selectedCataIndex = position;
                cataAdapter.setSelectedIndex(position);
                cataAdapter.notifyDataSetInvalidated();
                /**
                 * 没有更多子类别
                 */
                if (!cataAdapter.hasNextImage(position)) {
                    if (childListView != null)
                        childListView.setVisibility(View.GONE);
                    /**
                     * 主目录ID
                     */
                    catalogFilter = cataAdapter.getCataId(position);
                    cataButton.setText(cataAdapter.getCatalogName(position));
                    cataButton.dismissPopup();
                    pageIndex = 1;
                    if (teamAdapter != null)
                        teamAdapter.clear();
                    loadTeams(false);
                } else {
                    // Looked up once and reused for later parent clicks.
                    if (childListView == null) {
                        childListView = (ListView) cataPopupView.findViewById(R.id.child_list);
                    }
                    /**
                     * 获取子类别列表
                     */
                    int totalNumber = 0;
                    // totalNumber sums child counts for the "全部" row; if the JSON read fails
                    // midway, rows and counts read so far are kept.
                    ArrayList<HashMap<String, Object>> childCataLists = new ArrayList<HashMap<String, Object>>();
                    try {
                        // The minus one skips the "全部分类" row that buildCatalogList puts at
                        // position 0. The array is kept in a field so the child click can read ids
                        // from it by position.
                        childCatalogsArray = (catalogsResponse.getJSONObject("data")).getJSONArray("catalogs").getJSONObject(selectedCataIndex - 1).getJSONArray("childCatalogs");
                        for (int i = 0; i < childCatalogsArray.length(); i++) {
                            JSONObject object = childCatalogsArray.getJSONObject(i);
                            /**
                             * 子分类名称和团购数量
                             */
                            String catalogName = object.getString("catalogName");
                            int teamCount = object.getInt("teamCount");
                            totalNumber += teamCount;
                            HashMap<String, Object> childItem = new HashMap<String, Object>();
                            childItem.put("cataName", catalogName);
                            childItem.put("teamCount", teamCount);
                            childCataLists.add(childItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    /**
                     * 添加全部分类
                     */
                    HashMap<String, Object> childItem = new HashMap<String, Object>();
                    // Put at index 0, so child list position p matches childCatalogsArray index p
                    // - 1.
                    childItem.put("cataName", "全部");
                    childItem.put("teamCount", totalNumber);
                    childCataLists.add(0, childItem);

                    // SimpleAdapter binds the "cataName" and "teamCount" keys to the two text
                    // views in the row layout.
                    SimpleAdapter adapter = new SimpleAdapter(appContext, childCataLists, R.layout.child_cata_list_item, new String[]{"cataName", "teamCount"},
                            new int[]{R.id.child_cata_name, R.id.child_cata_count});
                    childListView.setAdapter(adapter);
                    childListView.setVisibility(View.VISIBLE);
                    childListView.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 ("全部") filters by the parent catalog's id; other
                            // positions use the child's own catalogId. For example, position 2
                            // reads childCatalogsArray index 1.
                            if (position == 0) {
                                catalogFilter = cataAdapter.getCataId(selectedCataIndex);
                                pageIndex = 1;
                                if (teamAdapter != null)
                                    teamAdapter.clear();
                                loadTeams(false);
                                cataButton.setText(cataAdapter.getCatalogName(selectedCataIndex));
                                cataButton.dismissPopup();
                            } else {
                                try {
                                    catalogFilter = childCatalogsArray.getJSONObject(position - 1).getInt("catalogId");
                                    pageIndex = 1;
                                    if (teamAdapter != null)
                                        teamAdapter.clear();
                                    loadTeams(false);
                                    cataButton.setText((String) childCataLists.get(position).get("cataName"));
                                    cataButton.dismissPopup();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds two list popups, sort order and price, each mapping the clicked position to a server
     * code and reloading from page 1.
     */
    private void initSortAndPricePopups() {
        View sortPopupView = LayoutInflater.from(appContext).inflate(R.layout.sortorder_list, null);
        ListView sortorderListView = (ListView) sortPopupView.findViewById(R.id.sortorder_list);
        sortButton.setPopupView(sortPopupView);
        sortLabels = new ArrayList<String>();
        sortLabels.add("离我最近");
        sortLabels.add("评分最高");
        sortLabels.add("价格最低");
        sortLabels.add("价格最高");
        sortLabels.add("人气最高");
        sortLabels.add("最新发布");
        ListAdapter sortListAdapter = new ArrayAdapter<String>(appContext, R.layout.sortorder_list_item, R.id.sortorder_item, sortLabels);
        sortorderListView.setAdapter(sortListAdapter);
        sortorderListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0, "离我最近", maps to 4, the default sortOrder; for example, "价格最低" at
                // position 2 sends 1.
                int[] orders = new int[]{4, 0, 1, 2, 3, 5};
                sortOrder = orders[position];
                sortButton.setText(sortLabels.get(position));
                sortButton.dismissPopup();
                pageIndex = 1;
                if (teamAdapter != null)
                    teamAdapter.clear();
                loadTeams(false);
            }
        });
        /**
         * 价格过滤频道
         */
        View pricePopupView = LayoutInflater.from(appContext).inflate(R.layout.sortorder_list, null);
        ListView priceListView = (ListView) pricePopupView.findViewById(R.id.sortorder_list);
        priceButton.setPopupView(pricePopupView);
        priceLabels = new ArrayList<String>();
        priceLabels.add("价格不限");
        priceLabels.add("50元以下");
        priceLabels.add("50-200元");
        priceLabels.add("200-500元");
        priceLabels.add("500-1000元");
        priceLabels.add("1000-3000元");
        priceLabels.add("3000-5000元");
        priceLabels.add("5000元以上");
        ListAdapter priceListAdapter = new ArrayAdapter<String>(appContext, R.layout.sortorder_list_item, R.id.sortorder_item, priceLabels);
        priceListView.setAdapter(priceListAdapter);
        priceListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 send their own number; later positions add 4, so "50-200元" at
                // position 2 sends 6 and "5000元以上" at position 7 sends 11.
                if (position <= 1) {
                    priceFilter = position;
                } else {
                    priceFilter = position + 4;
                }
                priceButton.setText(priceLabels.get(position));
                priceButton.dismissPopup();
                pageIndex = 1;
                if (teamAdapter != null)
                    teamAdapter.clear();
                loadTeams(false);
            }
        });
    }

    /**
     * isLoadMore decides whether the loading view is shown, the message's arg1, and whether a
     * failure shows the error view. Offline, nothing is requested and the error view shows at
     * once.
     */
    private void loadTeams(final boolean isLoadMore) {
        /**
         * 不是加载更多（刷新）的时候，显示加载中提示
         */
        if (!isLoadMore) {
            showLoading();
        }
        if (ApiConfig.isNetworkAvailable) {
            // Requests the range pageIndex to pageIndex + 9, ten rows, which is why fewer than ten
            // rows in a reply hides the footer.
            new BelmerexApi().getTeamList(BelmeRexApplication.cityId, catalogFilter, sortOrder, longitude, latitude, pageIndex, pageIndex + 9, distanceFilter, popupHeight, itemHeight, priceFilter, new Callback() {
                @Override
                public void onResult(String json) {
                    // Each row is a map keyed by the JSON field names, which ClickableTeamAdapter
                    // receives as built here.
                    List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int state = jsonObject.getInt("state");
                        // Any state other than 1 sends no message and ends in the failure below.
                        if (state == 1) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            JSONArray teamsArray = dataObject.getJSONArray("teams");
                            JSONObject object;
                            Map<String, Object> item;
                            for (int i = 0; i < teamsArray.length(); i++) {
                                item = new HashMap<String, Object>();
                                object = teamsArray.getJSONObject(i);
                                // Any required field missing from any team throws, and the whole
                                // reply goes to the failure path; no partial list is sent.
                                item.put("teamId", object.getInt("teamId"));
                                item.put("partnertitle", object.getString("partnertitle"));
                                item.put("title", object.getString("title"));
                                item.put("product", object.getString("product"));
                                item.put("image", object.getString("image"));
                                item.put("teamPrice", object.getString("teamPrice"));
                                item.put("marketPrice", object.getString("marketPrice"));
                                item.put("nowNumber", object.getInt("nowNumber"));
                                item.put("catatype", object.getInt("catatype"));
                                item.put("distance", object.getString("distance"));
                                // teamadvert and isnew are optional and default to 0.
                                item.put("teamadvert", object.optInt("teamadvert", 0));
                                item.put("isnew", object.optInt("isnew", 0));
                                /**
                                 * 是否有团购反馈
                                 */
                                String hasFeedback = object.optString("feedbackisnull", "0");
                                item.put("feedbackisnull", hasFeedback);
                                // The feedback fields are added only when feedbackisnull is the
                                // string "1"; otherwise the row has no feedback keys at all.
                                if (hasFeedback.equals("1")) {
                                    item.put("feedbackimg", object.optString("feedbackimg", ""));
                                    item.put("feedbackcount", object.optString("feedbackcount", "0"));
                                    item.put("feedbackusername", object.optString("feedbackusername", ""));
                                    item.put("feedbackcreatetime", object.optString("feedbackcreatetime", ""));
                                    item.put("feedbackcontent", object.optString("feedbackcontent", ""));
                                }
                                itemList.add(item);
                            }
                            // what 2 marks a team result for dataHandler; arg1 1 means append, 0
                            // means replace.
                            Message msg = dataHandler.obtainMessage();
                            msg.what = 2;
                            if (isLoadMore) {
                                msg.arg1 = 1;
                            } else {
                                msg.arg1 = 0;
                            }
                            msg.obj = itemList;
                            dataHandler.sendMessage(msg);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A failed state or a reply that can't be read (a failed request too) shows the
                    // network-error view, or keeps the list for a load-more, and lets paging ask again.
                    loadingMore = false;
                    if (!isLoadMore)
                        showNetworkError();
                }
            });
        } else {
            showNetworkError();
        }
    }

    /**
     * Fetches the catalogs for the current city; the parsed adapter is handed to dataHandler as
     * message 1, which attaches it to the category list.
     */
    private void loadCatalogs() {
        if (ApiConfig.isNetworkAvailable) {
            new BelmerexApi().getCatalogs(BelmeRexApplication.cityId, new Callback() {
                @Override
                public void onResult(String json) {
                    try {
                        // The whole response is kept in a field because the child category list is
                        // later read from it.
                        catalogsResponse = new JSONObject(json);
                        int state = catalogsResponse.getInt("state");
                        if (state == 1) {
                            JSONObject dataObject = catalogsResponse.getJSONObject("data");
                            catalogsArray = dataObject.getJSONArray("catalogs");
                            ArrayList<HashMap<String, Object>> aroundCataLists = buildCatalogList(catalogsArray);
                            // Built in the callback but attached to the list only when dataHandler
                            // handles message 1.
                            cataAdapter = new CatalogAdapter(appContext, aroundCataLists);
                            Message msg = dataHandler.obtainMessage();
                            msg.what = 1;
                            dataHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ToastUtil.showToast(getActivity(), "请检查网络");
        }
    }

    /**
     * Turns the catalogs array into the rows CatalogAdapter shows, with an extra "全部分类" row first.
     * For example, two catalogs with counts 5 and 7 give three rows, the first with id 0 and count
     * 12.
     */
    public ArrayList<HashMap<String, Object>> buildCatalogList(JSONArray catalogsArray) {
        ArrayList<HashMap<String, Object>> aroundCataLists = new ArrayList<HashMap<String, Object>>();
        int totalNumber = 0;
        for (int i = 0; i < catalogsArray.length(); i++) {
            try {
                JSONObject object = catalogsArray.getJSONObject(i);
                int catalogId = object.getInt("catalogId");
                int cataImgId = 0;
                // Ids without a case keep icon 0.
                switch (catalogId) {
                    case 1:
                        cataImgId = R.drawable.ic_category_mz;
                        break;
                    case 2:
                        cataImgId = R.drawable.ic_category_wg;
                        break;
                    case 3:
                        cataImgId = R.drawable.ic_category_sy;
                        break;
                    case 4:
                        cataImgId = R.drawable.ic_category_mr;
                        break;
                    case 66:
                        cataImgId = R.drawable.ic_category_mf;
                        break;
                    case 74:
                        cataImgId = R.drawable.ic_category_jk;
                        break;
                    case 86:
                        cataImgId = R.drawable.ic_category_ly;
                        break;

                }
                // An element whose fields fail to parse is skipped, but a teamCount already read
                // is still added to the total.
                String catalogName = object.getString("catalogName");
                int teamCount = object.getInt("teamCount");
                totalNumber += teamCount;
                /**
                 * 是否有下级目录
                 */
                JSONArray childCatalogs = object.getJSONArray("childCatalogs");
                HashMap<String, Object> aroundCataItem = new HashMap<String, Object>();
                aroundCataItem.put("cataId", catalogId);
                aroundCataItem.put("cataIcon", cataImgId);
                aroundCataItem.put("catalogName", catalogName);
                aroundCataItem.put("teamCount", teamCount);
                // The "nextImage" key is present only when the catalog has children; without it no
                // arrow image is stored for that row.
                if (childCatalogs.length() != 0)
                    aroundCataItem.put("nextImage", R.drawable.reg_step_grey);
                aroundCataLists.add(aroundCataItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 全部分类
        HashMap<String, Object> aroundCataItem = new HashMap<String, Object>();
        // Id 0 stands for "all" in this row; clicking it sets catalogFilter to 0.
        aroundCataItem.put("cataId", 0);
        aroundCataItem.put("cataIcon", R.drawable.ic_category_all);
        aroundCataItem.put("catalogName", "全部分类");
        aroundCataItem.put("teamCount", totalNumber);
        aroundCataLists.add(0, aroundCataItem);
        return aroundCataLists;
    }

    /**
     * 已经搜索但没有结果
     */
    private void showEmpty() {
        // Hides the list and loading views and shows the empty text; the network-error view keeps
        // whatever visibility it had.
        setLoading(true);
        emptyText.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        teamListView.setVisibility(View.GONE);
    }

    /**
     * Returns false and shows the error view when offline, leaving a tap handler on that view that
     * runs this check again; when online it reloads from page 1 and returns true. The retry
     * reloads only the list and starts no location fix.
     */
    private boolean checkNetworkAndLoad() {
        if (!ApiConfig.isNetworkAvailable) {
            showNetworkError();
            // Each offline call sets a new listener, replacing the previous one.
            networkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!checkNetworkAndLoad())
                        Toast.makeText(appContext, "请开启您的网络连接", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(appContext, "正在加载……", Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        } else {
            pageIndex = 1;
            if (teamAdapter != null) {
                teamAdapter.clear();
            }
            loadTeams(false);
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the refresh text is handled; other views fall to the empty default.
        switch (v.getId()) {
            case R.id.around_tv_refresh:
                if (ApiConfig.isNetworkAvailable) {
                    // Set before the fix starts so the callback knows to reload the list and
                    // report the new address.
                    refreshRequested = true;
                    ToastUtil.showToast(getActivity(), "正在刷新位置");
                    createLocationClient().startLocation();
                } else {
                    ToastUtil.showToast(getActivity(), "请检查网络");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the list and hides the empty, error and loading views.
     */
    private void showList() {
        setLoading(true);
        emptyText.setVisibility(View.GONE);
        teamListView.setVisibility(View.VISIBLE);
        networkLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    private void setLoading(boolean loading) {
    }

    /**
     * Leaves the empty text's visibility unchanged.
     */
    private void showNetworkError() {
        setLoading(true);
        networkLayout.setVisibility(View.VISIBLE);
        teamListView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fix still on its way would reach a fragment that has no activity.
        stopLocation();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Shown only for refreshes; load-more keeps the list on screen.
     */
    private void showLoading() {
        setLoading(false);
        loadingLayout.setVisibility(View.VISIBLE);
        teamListView.setVisibility(View.GONE);
        networkLayout.setVisibility(View.GONE);
    }

    /**
     * Handles message 1, catalogs ready, and message 2, team rows ready; other codes are ignored.
     */
    Handler dataHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    cataListView.setAdapter(cataAdapter);
                    break;
                case 2:
                    /**
                     * 加载更多和刷新时都进入这里
                     */
                    int loadMode = msg.arg1;
                    List<Map<String, Object>> teamLists = (List<Map<String, Object>>) msg.obj;
                    // The first result creates the adapter and footer; the footer is added before
                    // setAdapter, and passing false makes it unselectable.
                    if (teamAdapter == null) {
                        teamAdapter = new ClickableTeamAdapter(appContext, teamLists);
                        View footerView = LayoutInflater.from(appContext).inflate(R.layout.team_footer, null);
                        footerLayout = (LinearLayout) footerView.findViewById(R.id.team_footer);
                        teamListView.addFooterView(footerView, null, false);
                        teamListView.setAdapter(teamAdapter);
                        if (teamLists.size() < 10) {
                            footerLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // A refresh's rows replace the list when they arrive, since a second
                        // refresh (a city change) may have been sent before the first one's reply.
                        if (loadMode == 0) {
                            teamAdapter.clear();
                        }
                        teamAdapter.addItems(teamLists);
                        if (loadMode == 0) {
                            teamAdapter.notifyDataSetInvalidated();
                        } else {
                            teamAdapter.notifyDataSetChanged();
                        }
                    }
                    // A short reply means no further range is expected, so the footer is hidden; a
                    // full ten rows keeps it shown.
                    if (teamLists.size() < 10)
                        footerLayout.setVisibility(View.GONE);
                    else
                        footerLayout.setVisibility(View.VISIBLE);
                    // Checks the adapter's total, not this reply, so an empty load-more after
                    // earlier rows still shows the list.
                    if (teamAdapter.getCount() == 0)
                        showEmpty();
                    else
                        showList();
                    // Cleared for every team result, so a load-more that arrives lets paging run
                    // again.
                    loadingMore = false;
                    break;
            }
        }
    };

    /**
     * Replaces the list's adapter with a new one over msg.obj and shows the list; the footer and
     * teamAdapter are left as they were.
     */
    Handler nearbyHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            nearbyTeams = (List<Map<String, Object>>) msg.obj;
            teamListView.setAdapter(new ClickableTeamAdapter(appContext, nearbyTeams));
            showList();
        }
    };

    /**
     * 定位监听
     */
    @Override
    public void onLocationChanged(AMapLocation loc) {
        // Coordinates are first reset from preferences, so a failed fix keeps the last stored
        // position, or the defaults when none was stored.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("pz_sp", Activity.MODE_PRIVATE);
        longitude = Double.valueOf(sharedPreferences.getString("lng", "116.3973999"));
        latitude = Double.valueOf(sharedPreferences.getString("lat", "39.90920954"));

        // A successful fix replaces both coordinates and stores them as strings, which initData
        // and this method read back with Double.valueOf.
        if (loc != null && loc.getErrorCode() == 0) {
            longitude = loc.getLongitude();
            latitude = loc.getLatitude();
            /**
             * 记录用户的经纬度
             */
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("lng", longitude + "");
            editor.putString("lat", latitude + "");
            editor.commit();
        } else if (loc != null && loc.getErrorCode() == 31) {
            Toast.makeText(getActivity(), "哎呦不知道您在哪\n请检查您的管理软件允许品质团应用获取定位权限", Toast.LENGTH_SHORT).show();
        } else if (loc != null) {
            // Only error codes 21 to 30 trigger the reload and the network-error view. Other
            // failures, and no location at all, only fall back to the stored coordinates.
            if (loc.getErrorCode() <= 30 && loc.getErrorCode() >= 21) {
                checkNetworkAndLoad();
                showNetworkError();
                Toast.makeText(getActivity(), "定位失败，错误代码为：" + loc.getErrorCode(), Toast.LENGTH_SHORT).show();
            }
        }
        // The app-wide static coordinates are set on every callback, including failures, where
        // they take the stored values.
        BelmeRexApplication.longitude = longitude;
        BelmeRexApplication.latitude = latitude;
        // The address is cut at the last "靠近", so "X路1号靠近Y" becomes "X路1号"; an address without it
        // is shown whole.
        currentAddress = loc != null ? loc.getAddress() : null;
        if (currentAddress != null && currentAddress.contains("靠近"))
            currentAddress = currentAddress.substring(0, currentAddress.lastIndexOf("靠近"));
        if (currentAddress != null)
            locationText.setText(currentAddress);
        // Runs only after a refresh tap; the first automatic fix does not reload here, since
        // initData already loaded the list.
        if (refreshRequested) {
            // 是否为点击刷新进行的定位; a failed fix claims no success
            if (loc != null && loc.getErrorCode() == 0)
                ToastUtil.showToast(getActivity(), "刷新位置成功\n当前位置" + loc.getAddress());
            // 进行附近团购列表的重新获取
            refreshRequested = false;
            pageIndex = 1;
            if (teamAdapter != null) {
                teamAdapter.clear();
            }
            loadTeams(false);
        }
        // Releases the client before the city request, so the next refresh tap starts from no
        // client.
        stopLocation();
        // Runs after every fix, failed ones included, with whatever coordinates are now held; a
        // city id that differs from BelmeRexApplication.cityId switches the city and reloads from
        // page 1.
        new BelmerexApi().getCurrentCity(longitude, latitude, new Callback() {
            @Override
            public void onResult(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject != null) {
                        int state = jsonObject.getInt("state");
                        if (state == 1) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            int currentCityId = dataObject.getInt("currentCityId");
                            BelmeRexApplication.cityName = dataObject.getString("cityName");
                            if (currentCityId != BelmeRexApplication.cityId) {
                                BelmeRexApplication.cityId = currentCityId;
                                pageIndex = 1;
                                if (teamAdapter != null) {
                                    teamAdapter.clear();
                                }
                                loadTeams(false);
                                // The callback may arrive after the fragment has left its
                                // activity, so the toast is skipped then.
                                if (getActivity() != null)
                                    ToastUtil.showToast(getActivity(), "当前城市："+  BelmeRexApplication.cityName);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops and destroys any current client, then clears the field; with no client it only sets
     * the field to null again.
     */
    private void stopLocation() {
        if (locationClient != null) {
            // 停止定位
            locationClient.stopLocation();
            // 销毁定位客户端
            locationClient.onDestroy();
        }
        locationClient = null;
    }
}
