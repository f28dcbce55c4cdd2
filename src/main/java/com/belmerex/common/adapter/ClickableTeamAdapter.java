/*
 * Extends the base team list adapter with clear and add helpers that forward to TeamAdapter. It
 * fills each row's distance field from the item map and makes each row open the Detail screen for
 * its deal, passing the deal id and image URL as extras.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmerex.module.purchase.activity.Detail;
import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

/**
 * TeamAdapter with clear/addItems, the row's distance, and a row tap that opens the deal's detail.
 */
public class ClickableTeamAdapter extends TeamAdapter {

	public ClickableTeamAdapter(Context context, List<Map<String, Object>> teamList) {
		super(context, teamList);
	}

	public void clear() {
		clearTeams();
	}

	public void addItems(List<Map<String, Object>> items) {
		addTeams(items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);

		Map<String, Object> item = (Map<String, Object>) getItem(position);
		// Only the category and around lists put a distance in their rows.
		TextView distanceView = (TextView) convertView.findViewById(R.id.item_distence);
		Object distance = item.get("distance");
		// A missing distance becomes an empty string, so a recycled row never keeps the previous
		// item's distance.
		distanceView.setText(distance == null ? "" : distance.toString());

		// Captured as finals for the listener, which is replaced on every bind, so a recycled row
		// opens the deal it now shows.
		final int teamId = getTeamId(position);
		final String teamImage = getImageUrl(position);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				Intent intent = new Intent(context, Detail.class);
				intent.putExtra("teamId", teamId);
				intent.putExtra("teamImage", teamImage);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
