/*
 * Lists other deals as title and price rows and opens the Detail screen for the tapped row's team.
 * The team id is stored in the recycled view holder on each bind and read only when the row is
 * tapped, so a reused row opens the deal it currently shows. Row views are recycled through the
 * holder kept in the row's tag.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmerex.module.purchase.activity.Detail;
import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

public class OtherGoodsAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String,Object>> data;
	
	public OtherGoodsAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OtherGoodsViewHolder viewHolder = null;
		if(convertView==null){
			viewHolder = new OtherGoodsViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_other_goods, null);
			
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.other_goods_tv_title);
			viewHolder.priceView = (TextView)convertView.findViewById(R.id.other_goods_tv_price);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (OtherGoodsViewHolder)convertView.getTag();
		}
		
		Map<String,Object> map = data.get(position);
		// title is cast to String, so a value of another type throws ClassCastException.
		String title = (String)map.get("title");
		viewHolder.titleView.setText(title);
		// A teamprice of 9.9 shows as "9.9元"; a missing price shows as "null元".
		viewHolder.priceView.setText("" + map.get("teamprice") + "元");
		// teamId must be a non-null Integer: it is unboxed into the int field, so a missing value
		// throws NullPointerException.
		viewHolder.teamId = (Integer)map.get("teamId");
		
		// The listener reads holder.teamId at tap time rather than capturing the id now.
		final OtherGoodsViewHolder holder = viewHolder;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, Detail.class);
				intent.putExtra("teamId", holder.teamId);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	/**
	 * The holder is static because it never uses the adapter instance; teamId is the only value
	 * here that is not a view.
	 */
	private static class OtherGoodsViewHolder{
		private TextView titleView;
		private TextView priceView;
		private int teamId;
	}
}
