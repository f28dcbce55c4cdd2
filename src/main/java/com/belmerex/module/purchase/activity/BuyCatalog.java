/*
 * Shows a paged list of team items for the current city, filtered by catalog, region or subway,
 * sort order and price range chosen from popup buttons. Each filter handler writes its choice into
 * shared fields, resets pageNo, clears the team adapter and calls loadTeams. loadTeams reads those
 * fields on a worker thread and posts the parsed rows to uiHandler, and scrolling onto the list
 * footer asks for the next ten rows. The popup lists are built the same way, off the main thread
 * or in API callbacks, and handed to uiHandler by message code. Four show methods switch the
 * screen between its loading, list, empty and network-error states.
 */
package com.belmerex.module.purchase.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.config.ApiConfig;
import com.belmerex.common.adapter.CatalogAdapter;
import com.belmerex.common.adapter.RegionAdapter;
import com.belmerex.common.adapter.ClickableTeamAdapter;
import com.belmerex.common.util.AddressApi;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.NetworkUtil;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.view.PopupButton;
import com.belmerex.module.BaseActivity;
import com.belmerex.module.around.activity.MapAll;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyCatalog extends BaseActivity {

    // 消息结构
    private static final int MSG_NONE = 0;
    /**
     * Message codes for uiHandler. Each loader sends exactly one of these, and handleMessage binds
     * the adapter that loader has just stored in a field to the matching list widget.
     */
    private static final int MSG_CATALOG_LIST = 1;
    private static final int MSG_CHILD_CATALOG_LIST = 2;
    private static final int MSG_REGION_LIST = 3;
    private static final int MSG_AREA_LIST = 4;
    private static final int MSG_TEAM_LIST = 5;

    private Context context;
    private int cityId;

    private LinearLayout footerLayout;
    private RelativeLayout networkNullView;

    private TextView titleView;
    private TextView emptyView;
    private ImageView mapButton;
    private PopupButton catalogButton;
    private PopupButton regionButton;
    private PopupButton sortButton;
    private PopupButton priceButton;
    private ListView teamList;

    private ListView catalogList;
    private ListView childCatalogList;
    private ListView regionList;
    private ListView areaList;
    private ListView sortOrderList;

    /**
     * Starting row of the next team request, counted from 1, not a page count. loadTeams asks for
     * rows pageNo through pageNo + 9. Load-more sets it to the number of list positions seen, for
     * example 11 after a first page of ten rows.
     */
    private int pageNo = 1;

    /**
     * Number of list positions from the top down to the bottom edge of the visible window, footer
     * included. It is refreshed on every scroll callback and read only when scrolling stops.
     */
    private int lastVisibleItem = 0;

    private int spareCounter = 0;
    private Intent launchIntent;
    private JSONObject catalogResponse;
    /**
     * Catalog filter sent with every team request and passed to the map screen. The "全部分类" row
     * sets it to 0.
     */
    private int catalogId = 0;
    /**
     * Position chosen in the catalog popup. It is one ahead of the index into catalogs because row
     * 0 of that popup is the synthetic all-catalogs row.
     */
    private int selectedCatalogIndex;
    /**
     * Starts as an empty array, not null, so parseCatalogs can still run when no catalog data has
     * arrived.
     */
    private JSONArray catalogs = new JSONArray();
    private JSONArray childCatalogs;
    /**
     * Position chosen in sortOptions, sent unchanged. Value 4 also makes loadTeams send the
     * current location.
     */
    private int sortIndex = 0;
    private int regionId = 0;
    private int areaId = 0;
    private JSONArray regions;
    private CatalogAdapter catalogAdapter;
    private SimpleAdapter childCatalogAdapter;
    private ArrayAdapter<String> areaAdapter;
    private RegionAdapter regionAdapter;
    private ClickableTeamAdapter teamAdapter;
    private int imageSize;
    /**
     * Stops a second load-more from starting while one is in flight. A team result, or a team
     * reply that fails to parse, clears it.
     */
    private boolean loadingMore = false;
    private int listItemHeight;
    private List<String> sortOptions = new ArrayList<>();
    private double latitude = 0;
    private double longitude = 0;

    private TextView regionTabArea;
    private TextView regionTabSubway;
    private View regionView;
    private View catalogPopupView;
    private List<String> priceOptions;
    /**
     * Price code sent to the server. It is derived from the popup position in the price click
     * handler and is not the position itself.
     */
    private int priceRangeIndex = 0;

    private JSONArray subwayLines;
    /**
     * Selects the active tab of the region popup: 0 for regions and their areas, 1 for subway
     * lines and their stations. It decides which JSON array the shared regionList and areaList
     * positions index into.
     */
    private int regionMode = 0;
    private int subwayId = 0;
    private int subwayLineId = 0;
    private int popupWidth;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so the two calls bracket the
        // time this screen is in front.
        StatService.onPageStart(this, "分类团购");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "分类团购");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        titleView = (TextView) findViewById(R.id.buy_tittle_tv);
        catalogButton = (PopupButton) findViewById(R.id.popup_around_cata1);
        regionButton = (PopupButton) findViewById(R.id.popup_around_cata2);
        sortButton = (PopupButton) findViewById(R.id.popup_around_cata3);
        priceButton = (PopupButton) findViewById(R.id.popup_around_cata4);
        regionButton.setText("全城");
        sortButton.setText("选择条件");
        teamList = (ListView) findViewById(R.id.team_list);
        emptyView = (TextView) findViewById(R.id.team_null);
        networkNullView = (RelativeLayout) findViewById(R.id.network_null);
        mapButton = (ImageView) findViewById(R.id.buy_catalog_map);
        // Views must be looked up before this call, because initData hides catalogButton and
        // writes titleView. checkNetworkAndLoad comes after it so the first team request already
        // carries the catalogId and location set here.
        initData();
        checkNetworkAndLoad();
        setupListeners();
    }

    private void initData() {
        context = this;
        launchIntent = getIntent();
        // The screen starts filtered to this catalog with the catalog button gone. While the
        // button stays hidden the user cannot open the catalog popup, so only the other three
        // filters can change the list.
        catalogId = 18;
        catalogButton.setVisibility(View.GONE);
        titleView.setText(getString(R.string.app_name));
        popupWidth = DensityUtil.dipToPx(this, 90.0F);
        cityId = BelmeRexApplication.cityId;
        latitude = BelmeRexApplication.latitude;
        longitude = BelmeRexApplication.longitude;
        imageSize = DensityUtil.dipToPx(this, 100.0F);
        // Integer division runs before the multiply. For an imageSize of 301 px this gives 150 × 3
        // = 450. Both sizes are sent with every team request.
        listItemHeight = imageSize / 2 * 3;
    }

    private void setupListeners() {
        setupMapButton();
        setupBackButton();
        setupNetworkNullClick();
        setupSortPopup();
        setupCatalogPopup();
        setupRegionPopup();
        setupPricePopup();
    }

    private void setupPricePopup() {
        View priceView = LayoutInflater.from(this).inflate(R.layout.sortorder_list, null);
        sortOrderList = (ListView) priceView.findViewById(R.id.sortorder_list);
        priceButton.setPopupView(priceView);
        priceOptions = new ArrayList<>();
        priceOptions.add("价格不限");
        priceOptions.add("50元以下");
        priceOptions.add("50-200元");
        priceOptions.add("200-500元");
        priceOptions.add("500-1000元");
        priceOptions.add("1000-3000元");
        priceOptions.add("3000-5000元");
        priceOptions.add("5000元以上");

        // Shares the sort popup's row layout. The adapter holds the display labels, and the click
        // handler turns the position into the code that is actually sent.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.sortorder_list_item, R.id.sortorder_item, priceOptions);
        sortOrderList.setAdapter(adapter);
        sortOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 前两项直接使用位置，其余价格区间的编号偏移 4
                if(position<=1){
                    priceRangeIndex = position;
                }else {
                    priceRangeIndex = position+4;
                }
                priceButton.setText(priceOptions.get(position));
                priceButton.dismissPopup();
                // Resetting the start row and emptying the adapter makes the coming result replace
                // the list instead of appending to it. Every filter handler in this class repeats
                // this three-step reset before calling loadTeams(false).
                pageNo = 1;
                if(teamAdapter!=null)teamAdapter.clear();
                loadTeams(false);
            }
        });
    }

    private void setupRegionPopup() {
        regionView = LayoutInflater.from(this).inflate(R.layout.region_list, null);
        // One popup holds both tabs. regionList shows regions or subway lines, and areaList shows
        // the areas or stations of the row chosen in regionList.
        regionButton.setPopupView(regionView);
        regionList = (ListView) regionView.findViewById(R.id.region_list);
        areaList = (ListView) regionView.findViewById(R.id.area_list);
        regionTabArea = (TextView) regionView.findViewById(R.id.region_tv_area);
        regionTabSubway = (TextView) regionView.findViewById(R.id.region_tv_subway);
        regionTabArea.setSelected(true);
        regionTabSubway.setSelected(false);
        regionButton.setListener(new com.belmerex.common.view.PopupListener() {
            @Override
            public void onPopupShown() {
                // Reloads the list for the current tab every time the popup opens. The list is
                // never cached between openings.
                if (regionMode == 0) {
                    loadRegions();
                } else {
                    loadSubwayLines();
                }
            }

            @Override
            public void onPopupDismissed() {

            }
        });
        regionTabArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                areaList.setVisibility(View.GONE);
                // Switching to the region tab clears the subway filters, and the subway tab clears
                // regionId and areaId. A request therefore carries only one kind of location
                // filter. areaList is hidden because its rows belong to the tab being left.
                subwayId = 0;
                subwayLineId = 0;
                regionMode = 0;
                regionTabArea.setSelected(true);
                regionTabSubway.setSelected(false);
                loadRegions();
            }
        });
        regionTabSubway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regionMode = 1;
                regionId = 0;
                areaId = 0;
                areaList.setVisibility(View.GONE);
                regionTabArea.setSelected(false);
                regionTabSubway.setSelected(true);
                loadSubwayLines();
            }
        });
        areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                regionButton.dismissPopup();
                // Relies on the position that the regionList click stored in regionAdapter.
                // regionPos - 1 skips the "全城" row. areaList position 0 is the "全部" row and means
                // the whole region or line with an inner id of 0. Example: regionPos 3 and
                // position 2 read regions[2].arealist[1].
                final int regionPos = regionAdapter.getSelectedPosition();
                try {
                    if (regionMode == 0) {
                        regionId = regions.getJSONObject(regionPos - 1).getInt("regionid");
                        if (position == 0) {
                            areaId = 0;
                            regionButton.setText(regions.getJSONObject(regionPos - 1).getString("regionname"));
                        } else {
                            JSONObject areaObject = regions.getJSONObject(regionPos - 1)
                                    .getJSONArray("arealist").getJSONObject(position - 1);
                            areaId = areaObject.getInt("areaid");
                            regionButton.setText(areaObject.getString("areaname"));
                        }
                    } else {
                        subwayLineId = subwayLines.getJSONObject(regionPos - 1).getInt("subwaylineid");
                        if (position == 0) {
                            subwayId = 0;
                            regionButton.setText(subwayLines.getJSONObject(regionPos - 1).getString("subwaylinename"));
                        } else {
                            JSONObject subwayObject = subwayLines.getJSONObject(regionPos - 1).getJSONArray("subwaylist").getJSONObject(position - 1);
                            subwayId = subwayObject.getInt("subwayid");
                            regionButton.setText(subwayObject.getString("subwayname"));
                        }
                    }
                    pageNo = 1;
                    if(teamAdapter!=null)teamAdapter.clear();
                    loadTeams(false);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        regionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is "全城". It clears all four location ids, so the next request has no
                // location filter, and loads straight away.
                if (position == 0) {
                    areaList.setVisibility(View.GONE);
                    regionAdapter.setSelectedPosition(position);
                    regionAdapter.notifyDataSetInvalidated();
                    regionButton.dismissPopup();
                    regionId = 0;
                    areaId = 0;
                    subwayId = 0;
                    subwayLineId = 0;
                    regionButton.setText("全城");
                    pageNo = 1;
                    if(teamAdapter!=null)teamAdapter.clear();
                    loadTeams(false);
                } else {
                    regionAdapter.setSelectedPosition(position);
                    regionAdapter.notifyDataSetInvalidated();
                    try {
                        if (regionMode == 0) {
                            JSONObject regionObject = regions.getJSONObject(position - 1);
                            // A region that has areas opens the second list, built on a worker
                            // thread. A region without areas is chosen immediately with areaId 0.
                            if (regionObject.getJSONArray("arealist").length() > 0) {
                                areaList.setVisibility(View.VISIBLE);
                                new Thread(loadAreasTask).start();
                            } else {
                                areaList.setVisibility(View.GONE);
                                regionButton.dismissPopup();
                                regionId = regionObject.getInt("regionid");
                                areaId = 0;
                                regionButton.setText(regionObject.getString("regionname"));
                                pageNo = 1;
                                if(teamAdapter!=null)teamAdapter.clear();
                                loadTeams(false);
                            }
                        } else {
                            // In subway mode with no line data loaded yet, the popup simply closes
                            // and no filter changes.
                            if (subwayLines == null) {
                                regionButton.dismissPopup();
                            } else {
                                JSONObject subwayObject = subwayLines.getJSONObject(position - 1);
                                if (subwayObject.getJSONArray("subwaylist").length() > 0) {
                                    areaList.setVisibility(View.VISIBLE);
                                    new Thread(loadAreasTask).start();
                                } else {
                                    areaList.setVisibility(View.GONE);
                                    regionButton.dismissPopup();
                                    subwayLineId = subwayObject.getInt("subwaylineid");
                                    subwayId = 0;
                                    regionButton.setText(subwayObject.getString("subwaylinename"));
                                    pageNo = 1;
                                    if(teamAdapter!=null)teamAdapter.clear();
                                    loadTeams(false);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void setupCatalogPopup() {
        catalogPopupView = LayoutInflater.from(this).inflate(R.layout.cata_list, null);
        catalogList = (ListView) catalogPopupView.findViewById(R.id.cata_list);
        childCatalogList = (ListView) catalogPopupView.findViewById(R.id.child_list);
        // Built even while catalogButton is hidden, so the catalog fetch started at the end of
        // this method still runs once during onCreate.
        catalogButton.setPopupView(catalogPopupView);
        childCatalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                catalogButton.dismissPopup();
                // Child position 0 is the "全部" row and picks the parent catalog itself, read from
                // catalogs at selectedCatalogIndex - 1. Other positions index childCatalogs, the
                // array last kept by loadChildCatalogsTask, at position - 1. The title follows the
                // chosen name.
                if (position == 0) {
                    try {
                        catalogId = catalogs.getJSONObject(selectedCatalogIndex - 1).getInt("catalogId");
                        catalogButton.setText(catalogs.getJSONObject(selectedCatalogIndex - 1).getString("catalogName"));
                        titleView.setText(catalogs.getJSONObject(selectedCatalogIndex - 1).getString("catalogName"));
                        pageNo = 1;
                        if(teamAdapter!=null)teamAdapter.clear();
                        loadTeams(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        catalogId = childCatalogs.getJSONObject(position - 1).getInt("catalogId");
                        catalogButton.setText(childCatalogs.getJSONObject(position - 1).getString("catalogName"));
                        titleView.setText(childCatalogs.getJSONObject(position - 1).getString("catalogName"));
                        pageNo = 1;
                        if(teamAdapter!=null)teamAdapter.clear();
                        loadTeams(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        catalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCatalogIndex = position;
                catalogAdapter.setSelectedIndex(position);
                catalogAdapter.notifyDataSetInvalidated();
                if (position == 0) {
                    if (childCatalogList != null) {
                        childCatalogList.setVisibility(View.GONE);
                    }
                    catalogId = 0;
                    catalogButton.setText("全部分类");
                    titleView.setText("全部分类");
                    catalogButton.dismissPopup();
                    pageNo = 1;
                    if(teamAdapter!=null)teamAdapter.clear();
                    loadTeams(false);
                } else {
                    // The child list is built on a worker thread from the saved catalogResponse.
                    // It becomes visible only when uiHandler handles MSG_CHILD_CATALOG_LIST.
                    new Thread(loadChildCatalogsTask).start();
                }
            }
        });
        // Catalog data is fetched once, when the popup is set up, and is not refreshed on later
        // openings.
        new Thread(loadCatalogsTask).start();
    }

    private void setupSortPopup() {
        View sortView = LayoutInflater.from(this).inflate(R.layout.sortorder_list, null);
        sortOrderList = (ListView) sortView.findViewById(R.id.sortorder_list);
        sortButton.setPopupView(sortView);
        sortOptions.add("评分最高");
        sortOptions.add("价格最低");
        sortOptions.add("价格最高");
        sortOptions.add("人气最高");
        sortOptions.add("离我最近");
        sortOptions.add("最新发布");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.sortorder_list_item, R.id.sortorder_item, sortOptions);
        sortOrderList.setAdapter(adapter);
        sortOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sort position is sent unchanged as sortIndex. Position 4 ("离我最近") also
                // switches on location sending in loadTeams.
                sortIndex = position;
                sortButton.setText(sortOptions.get(position));
                sortButton.dismissPopup();
                pageNo = 1;
                if(teamAdapter!=null)teamAdapter.clear();
                loadTeams(false);
            }
        });
    }

    private void setupNetworkNullClick() {
        networkNullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false means checkNetworkAndLoad found no network and has already shown the error
                // view, so the toast only adds a hint. true means a first-page load has started.
                boolean loaded = checkNetworkAndLoad();
                if (!loaded) {
                    Toast.makeText(BuyCatalog.this, "请开启您的网络连接", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupBackButton() {
        findViewById(R.id.buy_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupMapButton() {
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen opens only when ApiConfig.isNetworkAvailable is set. Otherwise
                // the button only shows a network toast.
                if (ApiConfig.isNetworkAvailable) {
                    Intent intent = new Intent(getApplicationContext(), MapAll.class);
                    intent.putExtra("cataid", catalogId);
                    intent.putExtra("cataName", titleView.getText().toString());
                    startActivity(intent);
                } else {
                    showShortToast("请检查网络");
                }
            }
        });
    }

    private boolean checkNetworkAndLoad() {
        boolean state;
        // A network type of 0 takes the error path and no request is made. The return value tells
        // the retry handler which branch ran.
        if (NetworkUtil.getNetworkType(this) == 0) {
            showNetworkError();
            state = false;
        } else {
            loadTeams(false);
            state = true;
        }
        return state;
    }

    private void loadSubwayLines() {
        // Builds the subway-line rows in the same shape as region rows, so the shared
        // RegionAdapter and the click handlers can serve both tabs.
        new BelmerexApi().getSubway(cityId, new Callback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int state = jsonObject.optInt("state", 0);
                    if (state == 1) {
                        subwayLines = jsonObject.getJSONObject("data").getJSONArray("subwaylinelist");
                        List<Map<String, Object>> list = new ArrayList<>();
                        Map<String, Object> item = new HashMap<>();
                        item.put("regionname", "全城");
                        // A leading "全城" row is inserted, which is why every click handler
                        // subtracts 1 from positions above 0. A next value of -1 marks a row with
                        // no arrow, and lines that have stations get the arrow drawable.
                        item.put("next", -1);
                        list.add(item);
                        for (int i = 0; i < subwayLines.length(); i++) {
                            item = new HashMap<>();
                            JSONObject regionItem = subwayLines.getJSONObject(i);
                            item.put("regionname", regionItem.getString("subwaylinename"));
                            if (regionItem.getJSONArray("subwaylist").length() != 0) {
                                item.put("next", R.drawable.reg_step_grey);
                            } else {
                                item.put("next", -1);
                            }
                            list.add(item);
                        }
                        regionAdapter = new RegionAdapter(BuyCatalog.this, list);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent whatever the outcome. On a bad state or a parse error, regionList is bound
                // to whichever regionAdapter was built last, which can be null or the other tab's
                // list.
                Message msg = uiHandler.obtainMessage();
                msg.what = MSG_REGION_LIST;
                uiHandler.sendMessage(msg);
            }
        });
    }

    private void loadRegions() {
        // Same shape as loadSubwayLines but over regionlist and arealist. It also replaces the
        // regions array that the click handlers and loadAreasTask index into.
        new BelmerexApi().getRegionAreas(cityId, new Callback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int state = jsonObject.optInt("state", 0);
                    if (state == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        regions = data.getJSONArray("regionlist");
                        List<Map<String, Object>> list = new ArrayList<>();
                        Map<String, Object> item = new HashMap<>();
                        item.put("regionname", "全城");
                        item.put("next", -1);
                        list.add(item);
                        for (int i = 0; i < regions.length(); i++) {
                            item = new HashMap<>();
                            JSONObject regionItem = regions.getJSONObject(i);
                            item.put("regionname", regionItem.getString("regionname"));
                            if (regionItem.getJSONArray("arealist").length() != 0) {
                                item.put("next", R.drawable.reg_step_grey);
                            } else {
                                item.put("next", -1);
                            }
                            list.add(item);
                        }
                        regionAdapter = new RegionAdapter(BuyCatalog.this, list);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Message msg = uiHandler.obtainMessage();
                msg.what = MSG_REGION_LIST;
                uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Created while the activity object is constructed on the main thread, so messages are handled
     * there. Every loader hands its finished adapter or rows to this handler so that widgets are
     * only touched on that thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CATALOG_LIST:
                    catalogList.setAdapter(catalogAdapter);
                    break;
                case MSG_CHILD_CATALOG_LIST:
                    childCatalogList.setAdapter(childCatalogAdapter);
                    childCatalogList.setVisibility(View.VISIBLE);
                    break;
                case MSG_REGION_LIST:
                    regionList.setAdapter(regionAdapter);
                    break;
                case MSG_AREA_LIST:
                    areaList.setAdapter(areaAdapter);
                    break;
                case MSG_TEAM_LIST:
                    // One page of rows built by loadTeams. The first result creates the adapter,
                    // footer and scroll listener; later results are appended to the same adapter.
                    List<Map<String, Object>> teams = (List<Map<String, Object>>) msg.obj;
                    if (teamAdapter == null) {
                        teamAdapter = new ClickableTeamAdapter(BuyCatalog.this, teams);
                        View footerView = LayoutInflater.from(BuyCatalog.this).inflate(R.layout.team_footer, null);
                        footerLayout = (LinearLayout) footerView.findViewById(R.id.team_footer);
                        // The footer is added before setAdapter and with isSelectable false, so
                        // taps on it do nothing. The footer still counts as a list position in the
                        // scroll math below.
                        teamList.addFooterView(footerView, null, false);
                        teamList.setAdapter(teamAdapter);
                        // A page with fewer than 10 rows means there is nothing more to load, so
                        // the footer is hidden.
                        if (teams.size() < 10) {
                            footerLayout.setVisibility(View.GONE);
                        }
                        teamList.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                // Counts positions up to the bottom of the window. It exceeds the
                                // adapter's row count only when the footer is on screen.
                                lastVisibleItem = firstVisibleItem + visibleItemCount;
                            }

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {

                                // All four must hold: at least ten positions seen, the footer in
                                // view, scrolling stopped, and no load in flight. Example: with 10
                                // rows loaded and the footer showing, lastVisibleItem is 11, so
                                // rows 11 to 20 are requested.
                                if (lastVisibleItem > 9 && lastVisibleItem > teamAdapter.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loadingMore) {
                                    pageNo = lastVisibleItem;
                                    loadTeams(true);
                                    // Set after the request starts. The flag is cleared in
                                    // handleMessage on this same thread, which cannot run until
                                    // this callback returns, so it is set before it can be
                                    // cleared.
                                    loadingMore = true;
                                }
                            }
                        });
                    } else {

                        // A later page shorter than ten rows hides the footer content, and a full
                        // page shows it again.
                        if (teams.size() < 10) {
                            footerLayout.setVisibility(View.GONE);
                        } else {
                            footerLayout.setVisibility(View.VISIBLE);
                        }
// 策略：每页如果项目为0，则进行刷新
                        if (teamAdapter.getCount() == 0) {
                            teamAdapter.addItems(teams);
                            teamAdapter.notifyDataSetInvalidated();

                        } else {
                            teamAdapter.addItems(teams);
                            teamAdapter.notifyDataSetChanged();
                        }
                    }
                    // Decided on the total row count after merging. An empty first page shows the
                    // empty view, while an empty later page keeps the existing rows visible.
                    if (teamAdapter.getCount() == 0) {
                        showEmptyView();
                    } else {
                        showListView();
                    }
                    // Cleared on every team result, allowing the next load-more, and by a reply
                    // that can't be read. If a request fails or gets a state 2 response, no message
                    // is sent and the flag stays set.
                    loadingMore = false;
                    break;
            }
        }
    };

    Runnable loadAreasTask = new Runnable() {
        @Override
        public void run() {
            // Uses the row chosen in regionList. position - 1 skips the "全城" row, and regionMode
            // decides whether area names or station names are read.
            int position = regionAdapter.getSelectedPosition();
            try {
                JSONArray areaArray;
                if (regionMode == 0) {
                    areaArray = regions.getJSONObject(position - 1).getJSONArray("arealist");
                } else {
                    areaArray = subwayLines.getJSONObject(position - 1).getJSONArray("subwaylist");
                }
                List<String> areaList = new ArrayList<>();
                // "全部" is row 0, matching the areaList click handler, which treats position 0 as
                // the whole region or line.
                areaList.add("全部");
                for (int i = 0; i < areaArray.length(); i++) {
                    JSONObject areaObject = areaArray.getJSONObject(i);
                    if (regionMode == 0) {
                        areaList.add(areaObject.getString("areaname"));
                    } else {
                        areaList.add(areaObject.getString("subwayname"));
                    }
                }
                areaAdapter = new ArrayAdapter<>(BuyCatalog.this, R.layout.area_list_item, R.id.area_item, areaList);
                Message msg = uiHandler.obtainMessage();
                msg.what = MSG_AREA_LIST;
                uiHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    Runnable loadChildCatalogsTask = new Runnable() {
        @Override
        public void run() {
            List<Map<String, Object>> list = new ArrayList<>();
            int totalCount = 0;
            try {
                // Reads the copy of the catalog response saved by loadCatalogsTask. If the fetch
                // had not finished, catalogResponse is null and this line throws instead of
                // building a list.
                childCatalogs = catalogResponse.getJSONObject("data")
                        .getJSONArray("catalogs").getJSONObject(selectedCatalogIndex - 1)
                        .getJSONArray("childCatalogs");
                if (childCatalogs == null) return;
                for (int i = 0; i < childCatalogs.length(); i++) {
                    JSONObject childCatalog = childCatalogs.getJSONObject(i);
                    String childCatalogName = childCatalog.getString("catalogName");
                    int teamCount = childCatalog.getInt("teamCount");
                    // The "全部" row below shows the sum of child counts. For example, children with
                    // 3 and 4 teams give 7.
                    totalCount += teamCount;
                    Map<String, Object> item = new HashMap<>();
                    item.put("catalogName", childCatalogName);
                    item.put("teamCount", teamCount);
                    list.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Added even when parsing failed, in which case the child list holds only this row
            // with a count of 0. It is inserted at index 0 so child positions line up with
            // position - 1 in the click handler.
            Map<String, Object> item = new HashMap<>();
            item.put("catalogName", "全部");
            item.put("teamCount", totalCount);
            list.add(0, item);
            childCatalogAdapter = new SimpleAdapter(BuyCatalog.this, list, R.layout.child_cata_list_item,
                    new String[]{"catalogName", "teamCount"},
                    new int[]{R.id.child_cata_name, R.id.child_cata_count});
            Message msg = uiHandler.obtainMessage();
            msg.what = MSG_CHILD_CATALOG_LIST;
            uiHandler.sendMessage(msg);
        }
    };

    /**
     * Fetches regions synchronously through AddressApi, unlike loadRegions, which uses a callback.
     * A state of 2 prints the error code and message and keeps the old adapter. A null response
     * sends no message at all.
     */
    Runnable loadRegionsTask = new Runnable() {
        @Override
        public void run() {
            AddressApi api = new AddressApi();
            JSONObject regionResponse = api.getRegions(cityId);
            if (regionResponse != null) {
                try {
                    int state = regionResponse.getInt("state");
                    if (state == 2) {
                        System.out.println(regionResponse
                                .getJSONObject("err").getInt("code") + ","
                                + regionResponse
                                .getJSONObject("err").getString(
                                        "msg"));
                    } else {
                        JSONObject data = regionResponse.getJSONObject("data");
                        regions = data.getJSONArray("regionlist");
                        List<Map<String, Object>> list = new ArrayList<>();
                        Map<String, Object> item = new HashMap<>();
                        item.put("regionname", "全城");
                        item.put("next", -1);
                        list.add(item);
                        for (int i = 0; i < regions.length(); i++) {
                            item = new HashMap<>();
                            JSONObject regionItem = regions.getJSONObject(i);
                            item.put("regionname", regionItem.getString("regionname"));
                            if (regionItem.getJSONArray("arealist").length() != 0) {
                                item.put("next", R.drawable.reg_step_grey);
                            } else {
                                item.put("next", -1);
                            }
                            list.add(item);
                        }
                        regionAdapter = new RegionAdapter(BuyCatalog.this, list);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Message msg = uiHandler.obtainMessage();
                msg.what = MSG_REGION_LIST;
                uiHandler.sendMessage(msg);
            }
        }
    };

    /**
     * With nextPage false the loading view replaces the list first. With true the list stays
     * visible while rows are appended. Either way the request runs on a new thread, and the result
     * reaches the screen only through uiHandler.
     */
    void loadTeams(boolean nextPage) {
        if (!nextPage) {
            showLoadingView();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Map<String, Object>> list = new ArrayList<>();
                // 按“离我最近”排序时带上当前位置
                if (sortIndex == 4) {
                    // The location is read fresh from the application on each request, so a
                    // position that changes between pages is reflected. Any other sort sends 0 for
                    // both coordinates.
                    latitude = BelmeRexApplication.latitude;
                    longitude = BelmeRexApplication.longitude;
                } else {
                    latitude = 0;
                    longitude = 0;
                }
                AddressApi api = new AddressApi();
                // Sends every shared filter field as it stands when this thread runs. A ten-row
                // window from pageNo to pageNo + 9 is requested together with the two size hints.
                JSONObject teamResponse = api.getTeamList(cityId, catalogId, regionId, areaId, sortIndex, latitude, longitude,
                        pageNo, pageNo + 9, listItemHeight, imageSize, priceRangeIndex, subwayLineId, subwayId);
                if (teamResponse != null) {
                    try {
                        int state = teamResponse.getInt("state");
                        // Any state other than 2 is treated as success. Errors and null responses
                        // post nothing, so the loading view stays up for a first-page load; a
                        // reply that can't be read shows the network error view.
                        if (state != 2) {
                            JSONObject data = teamResponse.getJSONObject("data");
                            JSONArray teams = data.getJSONArray("teams");
                            for (int i = 0; i < teams.length(); i++) {
                                JSONObject teamItem = teams.getJSONObject(i);
                                Map<String, Object> item = new HashMap<>();
                                // The getInt and getString calls throw if a key is missing. That
                                // abandons the whole page and goes to the error path, while the
                                // optInt and optString fields fall back to their defaults.
                                item.put("teamId", teamItem.getInt("teamId"));
                                item.put("partnertitle", teamItem.getString("partnertitle"));
                                item.put("title", teamItem.getString("title"));
                                item.put("product", teamItem.getString("product"));
                                item.put("image", teamItem.getString("image"));
                                item.put("teamPrice", teamItem.getString("teamPrice"));
                                item.put("marketPrice", teamItem.getString("marketPrice"));
                                item.put("nowNumber", teamItem.getInt("nowNumber"));
                                item.put("catatype", teamItem.getInt("catatype"));
                                item.put("distance", teamItem.getString("distance"));
                                item.put("teamadvert", teamItem.optInt("teamadvert", 0));
                                item.put("isnew", teamItem.optInt("isnew", 0));
                                String feedbackIsNull = teamItem.optString("feedbackisnull","0");
                                item.put("feedbackisnull", feedbackIsNull);
                                // The feedback fields are copied only when the flag is "1", so
                                // rows without feedback have no such keys in their map.
                                if(feedbackIsNull.equals("1")){
                                    item.put("feedbackimg", teamItem.optString("feedbackimg",""));
                                    item.put("feedbackcount", teamItem.optString("feedbackcount","0"));
                                    item.put("feedbackusername", teamItem.optString("feedbackusername",""));
                                    item.put("feedbackcreatetime", teamItem.optString("feedbackcreatetime",""));
                                    item.put("feedbackcontent", teamItem.optString("feedbackcontent",""));
                                }
                                list.add(item);
                            }
                            Message msg = uiHandler.obtainMessage();
                            msg.what = MSG_TEAM_LIST;
                            msg.obj = list;
                            uiHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Posted to the main thread because it changes views. It also clears
                        // loadingMore so a failed next page does not block later ones.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showNetworkError();
                                loadingMore = false;
                            }
                        });
                    }
                }
            }
        }).start();
    }

    Runnable loadCatalogsTask = new Runnable() {
        @Override
        public void run() {
            AddressApi api = new AddressApi();
            // Kept in a field because loadChildCatalogsTask later reads the child arrays from this
            // same response.
            catalogResponse = api.getCatalogs(cityId);
            if (catalogResponse != null) {
                try {
                    int state = catalogResponse.getInt("state");
                    if (state == 2) {
                    } else {
                        JSONObject data = catalogResponse.getJSONObject("data");
                        catalogs = data.getJSONArray("catalogs");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ArrayList<HashMap<String, Object>> list;
                // Runs even when the response had state 2 or failed to parse. catalogs is then
                // still empty, and the list holds only the "全部分类" row.
                list = parseCatalogs(catalogs);
                catalogAdapter = new CatalogAdapter(BuyCatalog.this, list);
                Message msg = uiHandler.obtainMessage();
                msg.what = MSG_CATALOG_LIST;
                uiHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Turns the catalog array into popup rows and prepends an all-catalogs row whose count is the
     * sum of the parsed rows. It is called from loadCatalogsTask on a worker thread.
     */
    public ArrayList<HashMap<String, Object>> parseCatalogs(JSONArray array) {
        final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        int totalCount = 0;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject catalog = array.getJSONObject(i);
                int cataId = catalog.getInt("catalogId");
                int cataIcon;
                // Only seven catalog ids get an icon. Any other id gets 0.
                switch (cataId) {
                    case 1:
                        cataIcon = R.drawable.ic_category_mz;
                        break;
                    case 2:
                        cataIcon = R.drawable.ic_category_wg;
                        break;
                    case 3:
                        cataIcon = R.drawable.ic_category_sy;
                        break;
                    case 4:
                        cataIcon = R.drawable.ic_category_mr;
                        break;
                    case 66:
                        cataIcon = R.drawable.ic_category_mf;
                        break;
                    case 74:
                        cataIcon = R.drawable.ic_category_jk;
                        break;
                    case 86:
                        cataIcon = R.drawable.ic_category_ly;
                        break;
                    default:
                        cataIcon = 0;
                        break;
                }
                String catalogName = catalog.getString("catalogName");
                int teamCount = catalog.getInt("teamCount");
                totalCount += teamCount;
                JSONArray childCatalogs = catalog.getJSONArray("childCatalogs");
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("cataId", cataId);
                item.put("cataIcon", cataIcon);
                item.put("catalogName", catalogName);
                item.put("teamCount", teamCount);
                // nextImage is only put when the catalog has children, so the key is absent from
                // childless rows.
                if (childCatalogs.length() != 0) {
                    item.put("nextImage", R.drawable.reg_step_grey);
                }
                list.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Built after the loop so it can carry the total. For example, catalogs with 5 and 7 teams
        // give 12. Inserted at index 0, it pushes every parsed row down by one.
        final HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("cataId", 0);
        item.put("cataIcon", R.drawable.ic_category_all);
        item.put("catalogName", "全部分类");
        item.put("teamCount", totalCount);
        list.add(0, item);
        return list;
    }

    /**
     * Each of these four methods makes one of the empty, loading, list and network-error states
     * visible and hides the other three views. Only showLoadingView starts the loading indicator;
     * the rest hide it.
     */
    private void showEmptyView() {
        hideLoading();
        emptyView.setVisibility(View.VISIBLE);
        teamList.setVisibility(View.GONE);
        networkNullView.setVisibility(View.GONE);
    }

    private void showLoadingView() {
        showLoading(null);
        emptyView.setVisibility(View.GONE);
        teamList.setVisibility(View.GONE);
        networkNullView.setVisibility(View.GONE);
    }

    private void showListView() {
        teamList.setVisibility(View.VISIBLE);
        hideLoading();
        emptyView.setVisibility(View.GONE);
        networkNullView.setVisibility(View.GONE);
    }

    private void showNetworkError() {
        networkNullView.setVisibility(View.VISIBLE);
        teamList.setVisibility(View.GONE);
        hideLoading();
        emptyView.setVisibility(View.GONE);
    }

}
