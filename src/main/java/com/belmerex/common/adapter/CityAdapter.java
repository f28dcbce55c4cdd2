/*
 * Lists city names from the maps in cityList as item_citylist rows, and maps a side-index key to a
 * list position. findLetterPosition adds three header rows to every position it finds, so the list
 * is expected to show those headers above the cities.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

public class CityAdapter extends BaseAdapter {

	Context context;
	List<Map<String, Object>> cityList;

	public CityAdapter(Context context, List<Map<String, Object>> cityList) {
		this.context = context;
		this.cityList = cityList;
	}

	@Override
	public int getCount() {
		return cityList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 获取城市item信息
	 * @param position
	 * @return
	 */
	public Map<String, Object> getCityItem(int position) {
		return cityList.get(position);
	}

	/**
	 * 根据字母获取索引位置
	 * @param key
	 * @return
	 */
	public int findLetterPosition(String key) {
		// The three fixed header keys map to rows 0, 1 and 2. Any other key finds the first city
		// whose "letter" equals it and adds 3: a first match at index 5 returns 8. No match
		// returns 0, and a null key throws at key.equals.
		int position = 0;
		if ("定位".equals(key)) {
			position = 0;
		} else if ("最近".equals(key)) {
			position = 1;
		} else if ("热门".equals(key)) {
			position = 2;
		} else {
			// 统计字母位置
			int count = 0;
			for (int i=0; i<cityList.size(); i++) { // 字母位置
				Map<String, Object> item = cityList.get(i);
				if (key.equals(item.get("letter"))) {
					int header = 3; // 列表头数量
					count = i + header;
					break;
				}
			}
			position = count;
		}
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView cityNameView;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_citylist, null);
			cityNameView = (TextView)convertView.findViewById(R.id.item_citylist);
			// The TextView itself is the tag, because it is the only view the row updates.
			convertView.setTag(cityNameView);
		}else{
			cityNameView = (TextView)convertView.getTag();
		}

		cityNameView.setText((String) cityList.get(position).get("cityName"));

		return convertView;
	}

}
