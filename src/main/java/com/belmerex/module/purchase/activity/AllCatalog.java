/*
 * Shows every purchase catalog as a tappable title followed by rows of up to three child-catalog
 * buttons, each opening BuyCatalog with its id and name. onCreate calls loadCatalogs, which sizes
 * the buttons from the screen width, hides the container and shows the loading view before
 * requesting catalogs for the application's cityId. handleCatalogResponse then either builds the
 * views or toasts the server error. The container is made visible and the loading view hidden only
 * at the end of buildCatalogViews.
 */
package com.belmerex.module.purchase.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.util.ToastUtil;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllCatalog extends BaseActivity {

	private static final String TAG = "AllCatalog";
	/**
	 * Sets both the number of child buttons per row and the divisor used to derive each button's
	 * width.
	 */
	private static int COLUMN_COUNT = 3;
	/**
	 * Assigned in loadCatalogs and used for toasts and intents, so handleCatalogResponse and the
	 * click listeners depend on loadCatalogs having run first.
	 */
	private Context context;
	private int itemWidth;
	private int itemHeight;
	protected LinearLayout catalogContainer;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_catalog);
		catalogContainer = (LinearLayout) findViewById(R.id.all_catalog_container);
		
		((ImageView) findViewById(R.id.all_catalog_back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		loadCatalogs();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "全部团购");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(this, "全部团购");
	}
	
	public void loadCatalogs() {
		context = this;
		// Width is a third of the screen width in dip minus 8 dip, converted to pixels. For
		// example, a 360 dip screen gives 360 / 3 - 8 = 112 dip per button.
		itemWidth = DensityUtil.dipToPx(context,
				((DensityUtil.getScreenWidthDip(context) / COLUMN_COUNT) - 8));
		itemHeight = DensityUtil.dipToPx(context, 40.0F);
		catalogContainer.setVisibility(View.GONE);

		showLoading(null);
		BelmerexApi api = new BelmerexApi();
		api.getCatalogs(BelmeRexApplication.cityId, new Callback() {

			@Override
			public void onResult(String responseText) {
				handleCatalogResponse(responseText);
			}

		});
	}

	public void handleCatalogResponse(String responseText) {
		try {
			JSONObject dataJson = new JSONObject(responseText);
			int state = dataJson.getInt("state");

			// State 1 carries data.catalogs, and every other state is treated as an error carrying
			// err.msg. A JSONException, including one from a missing key, is only printed.
			if (state == 1) {
				JSONArray listCatalog = dataJson.getJSONObject("data")
						.getJSONArray("catalogs");
				buildCatalogViews(listCatalog);
			} else {
				String errMsg = dataJson.getJSONObject("err").getString("msg");
				ToastUtil.showToast(context, errMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void buildCatalogViews(JSONArray listSubCatalog)
			throws JSONException {

		// Each top-level catalog adds its title block and then its child rows directly to the
		// vertical container, so the screen order follows the array order.
		for (int i = 0; i < listSubCatalog.length(); i++) {

			RelativeLayout catalogTitleLayout = new RelativeLayout(
					getApplicationContext());
			LayoutParams catalogTitleParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, (itemHeight + 30));
			catalogTitleParams.setMargins(10, 20, 10, 20);
			catalogTitleLayout.setLayoutParams(catalogTitleParams);
			catalogTitleLayout.setPadding(5, 5, 5, 5);
			TextView catalogTitle = new TextView(getApplicationContext());
			// Declared final so the anonymous listener captures this iteration's id and name.
			final int catalogId = listSubCatalog.getJSONObject(i).getInt(
					"catalogId");
			final String catalogName = listSubCatalog.getJSONObject(i)
					.getString("catalogName");

			catalogTitle.setGravity(Gravity.CENTER);
			catalogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
			catalogTitle.setTextColor(getResources().getColor(R.color.gray));

			catalogTitle
					.setBackgroundResource(R.drawable.circle_white_bg_shape);
			catalogTitle.setText(catalogName);
			catalogTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, BuyCatalog.class);
					intent.putExtra("cataId", catalogId);
					intent.putExtra("cataName", catalogName);
					startActivity(intent);
				}
			});

			catalogTitleLayout.addView(catalogTitle, catalogTitleParams);
			catalogContainer.addView(catalogTitleLayout);

			JSONArray listChildCatalog = listSubCatalog.getJSONObject(i)
					.getJSONArray("childCatalogs");
			int catalogCount = listChildCatalog.length();
			// j counts rows, and k walks the child array across all rows. catalogCount holds how
			// many children remain, so each row takes min(3, remaining). For 7 children: 7 / 3 + 1
			// = 3 rows holding 3, 3 and 1 buttons.
			for (int j = 0, k = 0; j < (listChildCatalog.length() / COLUMN_COUNT) + 1; j++) {
				RelativeLayout catalogLayout = new RelativeLayout(
						getApplicationContext());
				catalogLayout.setPadding(2, 2, 2, 2);

				int minCount = (catalogCount > COLUMN_COUNT) ? COLUMN_COUNT : catalogCount;

				for (int column = 0; column < minCount; column++, k++) {
					TextView catalogButton = new TextView(
							getApplicationContext());
					final int childCatalogId = listChildCatalog.getJSONObject(k)
							.getInt("catalogId");
					final String childCatalogName = listChildCatalog
							.getJSONObject(k).getString("catalogName");

					RelativeLayout.LayoutParams catalogButtonParams = new RelativeLayout.LayoutParams(
							itemWidth, itemHeight);
					catalogButtonParams.setMargins(10, 10, 10, 10);
					catalogButton.setGravity(Gravity.CENTER);
					catalogButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
					catalogButton.setTextColor(getResources().getColor(
							R.color.gray));
					catalogButton
							.setBackgroundResource(R.drawable.circle_white_bg_shape);
					catalogButton.setText(childCatalogName);
					catalogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									BuyCatalog.class);
							intent.putExtra("cataId", childCatalogId);
							intent.putExtra("cataName", childCatalogName);
							startActivity(intent);
						}
					});
					// Column 0 is pinned left, column 1 centred and column 2 pinned right, which
					// spreads three fixed-width buttons across the row without weights.
					if (column == 0) {
						catalogButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						catalogButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
					} else if (column == 1) {
						catalogButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
						catalogButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
					} else if (column == 2) {
						catalogButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						catalogButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
					}
					catalogLayout.addView(catalogButton, catalogButtonParams);
				}
				// Lowers the remaining count after each row, so the last row gets only the
				// leftover children.
				catalogCount = catalogCount - COLUMN_COUNT;
				catalogContainer.addView(catalogLayout);
			}
		}
		// A 50-pixel spacer is appended after all catalogs to leave empty space below the last
		// row.
		RelativeLayout spaceLayout = new RelativeLayout(getApplicationContext());
		LayoutParams spaceParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				50);
		spaceParams.setMargins(10, 20, 10, 20);
		spaceLayout.setLayoutParams(spaceParams);
		catalogContainer.addView(spaceLayout);
		catalogContainer.setVisibility(View.VISIBLE);
		hideLoading();
	}
}
