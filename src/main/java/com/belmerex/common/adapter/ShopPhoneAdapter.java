/*
 * Shows each phone-number string of a shop in its own text row, recycling rows through a holder
 * kept in the row's tag.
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

public class ShopPhoneAdapter extends BaseAdapter {

	private Context context;
	private List<String> phones;
	
	/**
	 * The caller's list is kept, not copied, so getCount and getView read it as it currently
	 * stands.
	 */
	public ShopPhoneAdapter(Context context,List<String> phones) {
		super();
		this.context = context;
		this.phones = phones;
	}

	@Override
	public int getCount() {
		return phones.size();
	}

	@Override
	public Object getItem(int position) {
		return phones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShopPhoneViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ShopPhoneViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_shopphone,null);
			viewHolder.textView = (TextView)convertView.findViewById(R.id.item_shopphone_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ShopPhoneViewHolder)convertView.getTag();
		}
		
		// Concatenating with "" shows a null entry as the text "null" instead of passing null to
		// setText.
		viewHolder.textView.setText(""+phones.get(position));
		
		return convertView;
	}
	
	private class ShopPhoneViewHolder{
		TextView textView;
	}

}
