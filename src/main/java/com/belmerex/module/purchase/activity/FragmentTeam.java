/*
 * Lists items for a search keyword page by page, with a load-more footer and paging driven by
 * scrolling. loadTeams fetches a page on a background thread using pageIndex and keyword, parses
 * each team into a map and sends the list to handler. If the first keyword search returns nothing,
 * handler shows the empty layout, clears keyword and loads again, so unfiltered results appear
 * below the empty notice. Otherwise the first reply creates the footer, adapter and scroll
 * listener, and later replies append to the adapter. pageIndex and loading are shared by the
 * scroll listener, the worker thread and the handler.
 */
package com.belmerex.module.purchase.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.adapter.ClickableTeamAdapter;
import com.belmerex.common.util.AddressApi;
import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.Logger;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTeam extends Fragment {

	private Context context;
	private ListView listView;
	private String keyword;// 关键词
	private int imageWidth;
	private int imageHeight;
	private BaseActivity activity;

	private double longitude;
	private double latitude;
	private LinearLayout footerLayout;
	private LinearLayout footerLoadLayout;

	private RelativeLayout emptyLayout;
	private ClickableTeamAdapter teamAdapter;

	/**
	 * The first request asks for 1; after that the scroll listener overwrites this with a row
	 * count.
	 */
	private int pageIndex = 1;
	private boolean loading = false;

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(getActivity(), "商品列表");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "商品列表");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_fragment_team, null);
		emptyLayout = (RelativeLayout) view
				.findViewById(R.id.fragment_team_empty);
		listView = (ListView) view.findViewById(R.id.fragment_team_listview);
		// The coordinates are fixed at 0.0, so the team request never carries the stored location.
		longitude = 0.0;
		latitude = 0.0;
		this.keyword = getArguments().getString("keyword");

		context = getActivity();
		imageWidth = DensityUtil.dipToPx(context, 100);
		// The width is halved before multiplying, so the height is 1.5 times the width, rounded
		// down at the halving: a width of 201 px gives 100 * 3 = 300 px.
		imageHeight = (imageWidth / 2) * 3;
		activity = (BaseActivity) context;
		activity.showLoading(null);

		loadTeams();
		return view;
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) msg.obj;
			// The fallback can run only before an adapter exists, so it applies to the first reply
			// only. keyword is then set to the literal "", so on the next reply this reference
			// test is false and the fallback list is shown instead of looping.
			if (keyword != "" && teamAdapter == null && list.size() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
				keyword = "";
				loadTeams();
			} else {

				if (teamAdapter == null) {
					// 添加底部加载更多TeamFooter
					View footerView = LayoutInflater.from(context).inflate(
							R.layout.team_footer, null);
					footerLayout = (LinearLayout) footerView
							.findViewById(R.id.team_footer);
					listView.addFooterView(footerView);
					// A page with fewer than 10 items is treated as the last one, so the footer is
					// hidden; with 7 items the footer never shows.
					if (list.size() < 10) {
						footerLayout.setVisibility(View.GONE);
					}
					teamAdapter = new ClickableTeamAdapter(context, list);
					listView.setAdapter(teamAdapter);

					listView.setOnScrollListener(new AbsListView.OnScrollListener() {

						int lastVisible = 0;

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
									&& lastVisible == teamAdapter.getCount() + 1
									&& !loading) {
								// The next request sends the row count, for example 11 after ten
								// items, rather than an incremented page number.
								pageIndex = lastVisible;
								loadTeams();
								// This flag is set after the thread starts, and the handler clears
								// it when a page arrives, or loadTeams when the page can't be read.
								// If a request fails, no message is sent and loading stays true,
								// which blocks further paging.
								loading = true;
							}
						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// onScroll fires many times during a scroll. It only records the
							// position, which the idle check above reads.
							lastVisible = firstVisibleItem + visibleItemCount;
						}
					});

				} else {
					// A short page hides the footer here too, and an empty page adds nothing but
					// still reaches the reset of loading below.
					if (list.size() < 10) {
						footerLayout.setVisibility(View.GONE);
					}
					if (list.size() > 0) {
						teamAdapter.addItems(list);
						teamAdapter.notifyDataSetChanged();
					}
				}
				loading = false;
			}
		};
	};

	void loadTeams() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				JSONObject response = new AddressApi().getTeamList(BelmeRexApplication.cityId,
						pageIndex, longitude, latitude, keyword, imageHeight,
						imageWidth);
				try {
					// The indicator shown in onCreateView is dismissed on every reply, including a
					// null response, before any parsing.
					activity.hideLoading();
					if (response != null) {
						int state = response.getInt("state");
						// For state 2 the server's error text is logged and no message is sent, so
						// the handler never runs for that page. Every other state is parsed as
						// data.
						if(state == 2) {
							Logger.error("JSONState","teamJSONState=2,"+response.getString("error"));
						} else {
						JSONObject data = response.getJSONObject("data");
						JSONArray teams = data.getJSONArray("teams");
						Logger.debug("FragmentTeam", "teamJson:"+teams);
						Map<String, Object> map = null;
						for (int i = 0; i < teams.length(); i++) {
							map = new HashMap<String, Object>();
							JSONObject team = teams.getJSONObject(i);
							map.put("teamId", team.getInt("teamId"));
							map.put("title", team.getString("title"));
							map.put("partnertitle",
									team.getString("partnertitle"));
							map.put("product", team.getString("product"));
							map.put("image", team.getString("image"));
							map.put("teamPrice", team.getString("teamPrice"));
							map.put("marketPrice",
									team.getString("marketPrice"));
							map.put("nowNumber", team.getInt("nowNumber"));

							map.put("catatype",team.getInt("catatype"));
							
							// optInt and optString give defaults, so these keys are present in
							// every map even when the server omits them.
							map.put("teamadvert", team.optInt("teamadvert",0));
							map.put("isnew", team.optInt("isnew",0));
							String feedbackIsNull = team.optString("feedbackisnull","0");
							map.put("feedbackisnull",feedbackIsNull);
							// The feedback keys are added only when feedbackisnull is "1";
							// otherwise these maps lack them entirely.
							if(feedbackIsNull.equals("1")) {
								map.put("feedbackimg", team.optString("feedbackimg",""));
								map.put("feedbackcount", team.optString("feedbackcount","0"));
								map.put("feedbackusername", team.optString("feedbackusername",""));
								map.put("feedbackcreatetime", team.optString("feedbackcreatetime",""));								
								map.put("feedbackcontent", team.optString("feedbackcontent",""));								
							}

							list.add(map);
						}
						Message msg = handler.obtainMessage();
						msg.obj = list;
						Logger.debug("FragmentTeam", "getTeamList: "+list.toString());
						handler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The reset is posted through handler, so loading changes on the same thread
					// that reads it in handleMessage.
					handler.post(new Runnable() {
						@Override
						public void run() {
							loading = false;
						}
					});
				}
			}
		}).start();
	}
}
