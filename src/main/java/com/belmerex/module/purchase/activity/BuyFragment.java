/*
 * Shows a list of group-purchase teams for the application's cityId, switching between a loading
 * view, the list and a network-error view. onCreateView finds the views, starts the loading
 * animation and wires the title and "more" links to open BuyCatalog for all categories. It then
 * calls loadIfNetworkAvailable, which either starts loading or shows the error view. loadTeams
 * turns each team in the reply into a map for ClickableTeamAdapter, and an unparsable reply falls
 * back to the error view with tap-to-retry. Each of showLoading, showTeamList and showNetworkError
 * makes exactly one of the three views visible.
 */
package com.belmerex.module.purchase.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.adapter.ClickableTeamAdapter;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.Logger;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.util.ToastUtil;
import com.belmerex.config.ApiConfig;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyFragment extends Fragment {

	public static final int STATE_DEFAULT = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;

	public static final int STATE_ONE = 1;
	public static final int STATE_TWO = 2;
	public static final int STATE_NONE = 0;

	public static final int TYPE_CATALOG = 74;
	public static final int TYPE_BANNER = 4;
	public static final int TYPE_TEAM = 3;
	public static final int TYPE_ORDER = 86;
	public static final int TYPE_PAY = 0x42;// 66

	private Context context;
	private ListView teamListView;
	private RelativeLayout headerLayout;
	private RelativeLayout sortLayout;
	private RelativeLayout filterLayout;
	private RelativeLayout searchLayout;
	private RelativeLayout bannerLayout;
	private RelativeLayout adLayout;
	private RelativeLayout tabLayout;
	private RelativeLayout titleLayout;
	private TextView moreText;
	private ImageView loadingImage;
	private RelativeLayout cartLayout;
	private RelativeLayout networkNullLayout;
	private RelativeLayout loadingLayout;

	private int teamImageHeight;
	private int teamImageWidth;
	private ViewGroup rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_buy, null);
		// Team images are requested 100 dip high and 1.5 times as wide. If dipToPx gives 200 px,
		// the width is 200 / 2 * 3 = 300 px. The division runs first in integer math.
		teamImageHeight = DensityUtil.dipToPx(context, 100.0F);
		teamImageWidth = teamImageHeight / 2 * 3;

		teamListView = (ListView) rootView.findViewById(R.id.main_listview);
		networkNullLayout = (RelativeLayout) rootView
				.findViewById(R.id.network_null);
		loadingLayout = (RelativeLayout) rootView
				.findViewById(R.id.team_loading);
		titleLayout = (RelativeLayout) rootView.findViewById(R.id.list_title);
		moreText = (TextView) rootView.findViewById(R.id.list_more);
		loadingImage = (ImageView) rootView.findViewById(R.id.buy_iv_loading);
		
		startLoadingAnimation();
		bindClickListeners();
		// 网络环境检测
		loadIfNetworkAvailable();

		return rootView;
	}

	private void startLoadingAnimation() {
		// The loading image's background must be an AnimationDrawable for this cast. The animation
		// is started once here, and whether it is seen depends only on the loading view's
		// visibility.
		AnimationDrawable anim = (AnimationDrawable) loadingImage.getBackground();
		anim.start();
	}

	private void bindClickListeners() {

		// Both the list title and the "more" link open BuyCatalog with catalog id 0 and the
		// all-categories label.
		titleLayout.setOnClickListener(createCatalogClickListener(0, "全部分类"));
		moreText.setOnClickListener(createCatalogClickListener(0, "全部分类"));

		initEmptyHook();
	}
	
	// 空方法
	private void initEmptyHook() {
	}

	/**
	 * The intent for BuyCatalog is built on every click, but it is started only while
	 * ApiConfig.isNetworkAvailable is true. Otherwise the click only logs the flag.
	 */
	private View.OnClickListener createCatalogClickListener(final int catalogId,
			final String catalogName) {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, BuyCatalog.class);
				intent.putExtra("cataId", catalogId);
				intent.putExtra("cataName", catalogName);
				Logger.info("mylog", "" + ApiConfig.isNetworkAvailable);
				if (ApiConfig.isNetworkAvailable) {
					startActivity(intent);
				}
			}
		};
	}

	/**
	 * The flag tested here is ApiConfig.isNetworkAvailable, not a connectivity query. When false, the
	 * error view becomes tap-to-retry. Each tap calls this method again, which reinstalls the
	 * listener and shows a toast while the flag stays false. The return value says whether loading
	 * started.
	 */
	private boolean loadIfNetworkAvailable() {
		boolean networkAvailable = true;
		if (!ApiConfig.isNetworkAvailable) {
			showNetworkError();
			networkAvailable = false;

			networkNullLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!loadIfNetworkAvailable()) {
						Toast.makeText(context, "请开启您的网络连接", Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		} else {
			loadTeams();
		}
		return networkAvailable;
	}

	/**
	 * Shows the loading view before the request, which also hides an error view left by an earlier
	 * failure during a retry.
	 */
	private void loadTeams() {
		showLoading();
		BelmerexApi api = new BelmerexApi();
		// Besides cityId, the only computed arguments are the image width and height. The rest are
		// fixed literals.
		api.getTeamListByRegion(BelmeRexApplication.cityId, 18, 0, 0, 0, 0.0, 0.0, 0, 30,
				teamImageWidth, teamImageHeight, 0, new Callback() {

					@Override
					public void onResult(String responseText) {
						List<Map<String, Object>> teamInfoList = new ArrayList<Map<String, Object>>();
						try {
							JSONObject teamJson = new JSONObject(responseText);
							// A missing state counts as 2. State 2 leaves the loading view
							// showing, while any other value, such as 1 or 0, is read as a team
							// list.
							int state = teamJson.optInt("state", 2);
							if (state != 2) {
								JSONObject teamListObject = teamJson
										.getJSONObject("data");
								JSONArray teamList = teamListObject
										.getJSONArray("teams");
								for (int i = 0; i < teamList.length(); i++) {
									Map<String, Object> teamInfoItem = new HashMap<String, Object>();
									JSONObject teamInfo = teamList
											.getJSONObject(i);
									// Required fields use get and throw when absent, which sends
									// the whole reply to the error path. Optional fields use opt
									// with defaults, so a team without teamadvert or isnew still
									// loads.
									teamInfoItem.put("teamId",
											teamInfo.getInt("teamId"));
									teamInfoItem.put("partnertitle",
											teamInfo.getString("partnertitle"));
									teamInfoItem.put("title",
											teamInfo.getString("title"));
									teamInfoItem.put("product",
											teamInfo.getString("product"));
									teamInfoItem.put("image",
											teamInfo.getString("image"));
									teamInfoItem.put("teamPrice",
											teamInfo.getString("teamPrice"));
									teamInfoItem.put("marketPrice",
											teamInfo.getString("marketPrice"));
									teamInfoItem.put("nowNumber",
											teamInfo.getInt("nowNumber"));
									teamInfoItem.put("catatype",
											teamInfo.getInt("catatype"));

									teamInfoItem.put("teamadvert", teamInfo.optInt("teamadvert", 0));
									teamInfoItem.put("isnew", teamInfo.optInt(
											"isnew", 0));

									String feedbackIsNull = teamInfo.optString(
											"feedbackisnull", "0");
									teamInfoItem.put("feedbackisnull", feedbackIsNull);

									// Feedback fields are copied only when feedbackisnull is the
									// string "1". Otherwise the map holds feedbackisnull but no
									// other feedback keys.
									if (feedbackIsNull.equals("1")) {
										teamInfoItem.put("feedbackimg",
												teamInfo.optString(
														"feedbackimg", ""));
										teamInfoItem.put("feedbackcount",
												teamInfo.optString(
														"feedbackcount", "0"));
										teamInfoItem
												.put("feedbackusername",
														teamInfo.optString(
																"feedbackusername",
																""));
										teamInfoItem.put("feedbackcreatetime",
												teamInfo.optString(
														"feedbackcreatetime",
														""));
										teamInfoItem.put("feedbackcontent",
												teamInfo.optString(
														"feedbackcontent", ""));
									}

									teamInfoList.add(teamInfoItem);
								}
								teamListView
										.setAdapter(new ClickableTeamAdapter(context, teamInfoList));
								ToastUtil.setListViewHeightBasedOnChildren(teamListView);
								showTeamList();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// 读不出的回复：显示网络错误视图，点击重试
							showNetworkError();
							// Retry goes through loadIfNetworkAvailable, so the network flag is
							// checked again before a new request is sent.
							networkNullLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loadIfNetworkAvailable();
								}
							});
						}
					}

				});
	}

	private void showTeamList() {
		teamListView.setVisibility(View.VISIBLE);
		moreText.setVisibility(View.VISIBLE);
		networkNullLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Hides moreText along with the list, so the all-categories link appears only next to loaded
	 * teams.
	 */
	private void showNetworkError() {
		networkNullLayout.setVisibility(View.VISIBLE);
		teamListView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		moreText.setVisibility(View.GONE);
	}

	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		teamListView.setVisibility(View.GONE);
		networkNullLayout.setVisibility(View.GONE);
		moreText.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(getActivity(), "团购主页面");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "团购主页面");
		
	}
	
}
