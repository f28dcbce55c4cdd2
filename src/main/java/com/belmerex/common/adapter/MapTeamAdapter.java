/*
 * Shows deals found on the map as rows with a picture, a title and a price formatted through the
 * format_yuan_s resource, and opens the Detail screen for a row's team when the row is tapped. One
 * ImageLoader, built in the constructor, serves every row. Row views are recycled through a holder
 * kept in the row's tag.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmerex.common.util.ImageLoader;
import com.belmerex.module.purchase.activity.Detail;
import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

public class MapTeamAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String,Object>> data;
	private ImageLoader imageLoader;
	
	/**
	 * The list comes first and the context second here, the other way round from the other
	 * adapters in this package.
	 */
	public MapTeamAdapter(List<Map<String, Object>> data,Context context) {
		super();
		this.context = context;
		this.data = data;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return data.size();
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
		MapTeamViewHolder viewHolder = null;
		if(convertView==null){
			viewHolder = new MapTeamViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_map, null);
			
			viewHolder.imageView = (ImageView)convertView.findViewById(R.id.item_map_image);
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.item_map_title);
			viewHolder.priceView = (TextView)convertView.findViewById(R.id.item_map_price);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (MapTeamViewHolder)convertView.getTag();
		}
		
		// The map is final so the click listener below captures this position's deal; since the
		// listener is replaced on each bind, a recycled row opens the deal it currently shows.
		final Map<String,Object> item = data.get(position);
		// teamimage, teamtitle and teamprice are cast to String, so a value of any other type
		// throws ClassCastException.
		imageLoader.loadImage(viewHolder.imageView, (String)item.get("teamimage"));
		viewHolder.titleView.setText((String)item.get("teamtitle"));
		// The price text is passed as the format argument of the format_yuan_s string.
		viewHolder.priceView.setText(String.format(context.getResources().getString(R.string.format_yuan_s),(String)item.get("teamprice")));
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, Detail.class);
				// teamid must hold an Integer, or the cast throws ClassCastException when the row
				// is tapped.
				intent.putExtra("teamId", (Integer)item.get("teamid"));
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	private class MapTeamViewHolder{
		ImageView imageView;
		TextView titleView;
		TextView priceView;
	}
}
