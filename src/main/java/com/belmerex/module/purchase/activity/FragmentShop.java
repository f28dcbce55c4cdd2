/*
 * Shows shop branches matching a search keyword. onCreateView reads the keyword and the
 * application's stored coordinates, shows the host activity's loading indicator and starts
 * loadBranches. A background thread fetches the branch list, turns each JSON branch into a map and
 * sends the list to handler, which runs on the thread that built the fragment. The handler hides
 * the indicator and sets a new adapter, so each load replaces the rows rather than adding to them.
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
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.adapter.BranchAdapter;
import com.belmerex.common.util.AddressApi;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the shop branches that match the keyword from the fragment arguments, sorted by the server
 * using the location stored in BelmeRexApplication.
 */
public class FragmentShop extends Fragment {
	private ListView listView;
	private Context context;
	private BaseActivity activity;
	private double longitude;
	private double latitude;
	private String keyword;

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so the analytics library times how long this page is
		// visible.
		StatService.onPageStart(getActivity(), "购物车");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "购物车");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_fragment_shop, null);
		listView = (ListView) view.findViewById(R.id.fragment_shop_listview);
		// The fragment expects its arguments bundle to carry a "keyword" string, which goes
		// unchanged into the branch request.
		keyword = getArguments().getString("keyword");

		// The coordinates are copied once here, so later changes to the application's location do
		// not affect this fragment's request.
		longitude = BelmeRexApplication.longitude;
		latitude = BelmeRexApplication.latitude;

		context = getActivity();
		// The host must be a BaseActivity, because showLoading and hideLoading come from it; any
		// other host makes this cast throw ClassCastException.
		activity = (BaseActivity) context;
		// The loading indicator is hidden in the handler, which also gets a failed request (an
		// empty list).
		activity.showLoading(null);

		loadBranches();
		return view;
	}

	private void loadBranches() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject response = new AddressApi().getBranchList(BelmeRexApplication.cityId,
						longitude, latitude, keyword);
				// The list starts empty, so a null response or a JSONException still reaches the
				// handler as an empty list.
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				if (response != null) {
					try {
						// Any state other than 1, like a failed request, still sends a message, with
						// an empty list, so the list is cleared and loading ends.
						if (response.getInt("state") == 1) {
							JSONObject data = response.getJSONObject("data");
							JSONArray branchlist = data.getJSONArray("branchlist");
							Map<String, Object> map = null;
							for (int i = 0; i < branchlist.length(); i++) {
								JSONObject branch = branchlist.getJSONObject(i);
								// Each branch becomes one map. distance is kept as the server's
								// string, while lng and lat are parsed as doubles.
								map = new HashMap<String, Object>();
								map.put("branchName", branch.getString("branchname"));
								map.put("address", branch.getString("branchaddress"));
								map.put("distance", branch.getString("distance"));
								map.put("phone", branch.getString("branchphone"));
								map.put("lng", branch.getDouble("lng"));
								map.put("lat", branch.getDouble("lat"));
								list.add(map);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The list travels in obj, and handleMessage casts it back to the same
				// list-of-maps type.
				Message msg = handler.obtainMessage();
				msg.obj = list;
				handler.sendMessage(msg);
			}
		}).start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			activity.hideLoading();
			List<Map<String, Object>> list = (List<Map<String, Object>>) msg.obj;
			listView.setAdapter(new BranchAdapter(context, list));

		};
	};

}
