/*
 * Turns each map in the supplied list into one recommended-deal row: a picture, a title, a deal
 * price and a struck-through market price, with optional "new" and "recommended" badges. getView
 * reuses recycled rows through a view holder kept in the row's tag and rebinds every field on each
 * call. getLikeTeamId lets a caller read the lteamId value behind a tapped position. The adapter
 * keeps the caller's list, not a copy, so getCount and getView always read that list as it
 * currently stands.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmerex.common.util.ImageLoader;
import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

/**
 * 猜你喜欢适配器
 */
public class LikeTeamAdapter extends BaseAdapter {
	Context context;
	/**
	 * Each map is one row; getView reads the keys isnew, teamadvert, title, lteamprice,
	 * lmarketprice and image from it.
	 */
	List<Map<String, Object>> data;

	public LikeTeamAdapter(Context context, List<Map<String, Object>> data) {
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
	
	/**
	 * toString makes this work whether lteamId arrived as a number or as text, for example Integer
	 * 12 gives "12"; a map without the key throws NullPointerException.
	 */
	public String getLikeTeamId(int position){
		return data.get(position).get("lteamId").toString();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LikeTeamViewHolder viewHolder = null;
		// Only a fresh row is inflated and searched with findViewById; a recycled row gets the
		// same holder back from its tag, so the lookups run once per row view.
		if (convertView == null) {
			viewHolder = new LikeTeamViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_liketeam, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.item_liketeam_iv_recommend1);
			viewHolder.markNew = (ImageView) convertView.findViewById(R.id.item_liketeam_mark_new);
			viewHolder.markRecommend = (ImageView) convertView.findViewById(R.id.item_liketeam_mark_recommend);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.item_liketeam_tv_title);
			viewHolder.teamPriceView = (TextView) convertView.findViewById(R.id.item_liketeam_tv_teamprice);
			viewHolder.marketPriceView = (TextView) convertView.findViewById(R.id.item_liketeam_tv_marketprice);
		
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (LikeTeamViewHolder) convertView.getTag();
		}
		
		// Badge flags are compared as text, so Integer 1 and "1" both show the badge and anything
		// else, such as 0, hides it; a missing key throws NullPointerException. Both branches set
		// visibility because a recycled row may still show the previous row's badge.
		if (data.get(position).get("isnew").toString().equals("1")){
			// GONE also frees the space in the row.
			viewHolder.markNew.setVisibility(View.VISIBLE);
		} else {
			viewHolder.markNew.setVisibility(View.GONE);
		}
		if (data.get(position).get("teamadvert").toString().equals("1")){
			viewHolder.markRecommend.setVisibility(View.VISIBLE);
		} else {
			viewHolder.markRecommend.setVisibility(View.GONE);
		}
		// Concatenating with "" turns any value into a String, and a missing key into the text
		// "null" rather than an exception.
		viewHolder.titleView.setText(""+ data.get(position).get("title"));
		viewHolder.teamPriceView.setText(""+ data.get(position).get("lteamprice"));
		viewHolder.marketPriceView.setText(""+ data.get(position).get("lmarketprice"));
		ImageLoader imageLoader = new ImageLoader(context);
		// The image key's value is turned into text and handed to the loader for this row's
		// picture view; a missing key throws NullPointerException.
		imageLoader.loadImage(viewHolder.imageView,data.get(position).get("image").toString());
		
		//给textview增加删除线
		viewHolder.marketPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
		// setFlags on the line above replaced every paint flag, anti-aliasing included, with
		// strike-through alone, so anti-aliasing has to be switched back on after it.
		viewHolder.marketPriceView.getPaint().setAntiAlias(true);
		return convertView;
	}

	/**
	 * Fields are filled once when the row is inflated and then reused on every bind of that row.
	 */
	private class LikeTeamViewHolder {
		private ImageView imageView;
		public ImageView markRecommend;
		public ImageView markNew;
		public TextView titleView;
		public TextView teamPriceView;
		public TextView marketPriceView;
	}
}
