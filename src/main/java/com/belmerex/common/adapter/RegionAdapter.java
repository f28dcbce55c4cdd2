/*
 * Shows region or subway line names with an optional arrow icon and highlights one row. The
 * highlighted row is the index stored by setSelectedPosition, and getView compares it with each
 * position, so a new selection appears once the list redraws its rows.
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

import java.util.List;
import java.util.Map;

/**
 * 区域/地铁线路适配器
 */
public class RegionAdapter extends BaseAdapter {
	/**
	 * Each map holds regionname and next, the arrow's drawable id or -1 for none.
	 */
	private Context context;
	private List<Map<String, Object>> regionList;
	/**
	 * Starts at 0, so the first row is highlighted until a caller sets another index.
	 */
	private int selectedPosition;

	public RegionAdapter(Context context, List<Map<String, Object>> regionList) {
		this.context = context;
		this.regionList = regionList;
	}

	private class RegionHolder {
		RelativeLayout layout;
		TextView nameView;
		ImageView nextIcon;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return regionList.size();
	}

	@Override
	public Object getItem(int position) {
		return regionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		RegionHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.region_list_item, null);
			holder = new RegionHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.region_item_layout);
			holder.nameView = (TextView) convertView.findViewById(R.id.region_item_name);
			holder.nextIcon = (ImageView) convertView.findViewById(R.id.region_item_next);
			convertView.setTag(holder);
		} else {
			holder = (RegionHolder) convertView.getTag();
		}

		// Both branches set a color because a recycled row may still carry the highlight from
		// another position.
		if (selectedPosition == position) {
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.background_light_grey));
		} else {
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		Map<String, Object> item = regionList.get(position);
		holder.nameView.setText((String) item.get("regionname"));
		// The cast needs an Integer value; a drawable id shows the arrow and -1 hides it.
		int next = (Integer) item.get("next");
		if (next != -1) {
			holder.nextIcon.setImageResource(next);
			// Visibility is set again here because the recycled row may have been hidden by a -1
			// item.
			holder.nextIcon.setVisibility(View.VISIBLE);
		} else {
			holder.nextIcon.setVisibility(View.GONE);
		}
		return convertView;
	}
}
