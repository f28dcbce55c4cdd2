/*
 * Renders catalog entries into cata_list_item rows with an icon, a name, a count and an optional
 * trailing arrow. The row whose index equals selectedIndex is shaded light grey, and every other
 * row is white. The caller picks the highlighted row with setSelectedIndex and must then refresh
 * the list. getCataId, getCatalogName and hasNextImage read single fields of an entry by position.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 团队分类适配器
 */
public class CatalogAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, Object>> catalogList;
	/**
	 * Starts at 0, so the first row is highlighted until setSelectedIndex is called. A value
	 * outside the list highlights no row.
	 */
	private int selectedIndex;

	public CatalogAdapter(Context context, ArrayList<HashMap<String, Object>> catalogList) {
		this.context = context;
		this.catalogList = catalogList;
	}

	private class CatalogHolder {
		RelativeLayout layout;
		ImageView icon;
		TextView nameView;
		TextView countView;
		ImageView nextIcon;
	}

	@Override
	public int getCount() {
		return catalogList.size();
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public boolean hasNextImage(int position) {
		return catalogList.get(position).get("nextImage") != null;
	}

	public int getCataId(int position) {
		// Throws if "cataId" is absent, because a null Integer cannot be unboxed to int.
		return (Integer) catalogList.get(position).get("cataId");
	}

	public String getCatalogName(int position) {
		return (String) catalogList.get(position).get("catalogName");
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CatalogHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cata_list_item, null);
			holder = new CatalogHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.cata_relativelayout);
			holder.icon = (ImageView) convertView.findViewById(R.id.cata_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.cata_name);
			holder.countView = (TextView) convertView.findViewById(R.id.cata_count);
			holder.nextIcon = (ImageView) convertView.findViewById(R.id.cata_next);

			convertView.setTag(holder);
		} else {
			// 取出holder
			holder = (CatalogHolder) convertView.getTag();
		}

		if (selectedIndex == position) {
			// The background is set in both branches so that a reused row loses any highlight it
			// carried from the row it showed before.
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.background_light_grey));
		} else {
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		// "cataIcon" must be a drawable resource id stored as an Integer. "teamCount" may be of
		// any type, since it goes through toString, but it must not be null.
		holder.icon.setImageResource((Integer) catalogList.get(position).get("cataIcon"));
		holder.nameView.setText((String) catalogList.get(position).get("catalogName"));
		holder.countView.setText(catalogList.get(position).get("teamCount").toString());
		// When nextImage is absent the icon is cleared, so a recycled row doesn't keep the
		// previous row's arrow.
		if (catalogList.get(position).get("nextImage") != null) {
			holder.nextIcon.setImageResource((Integer) catalogList.get(position).get("nextImage"));
		} else {
			holder.nextIcon.setImageDrawable(null);
		}
		return convertView;
	}
}
