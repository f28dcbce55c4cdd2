/*
 * Fills branch_list_item rows with a branch's name, address and distance taken from the maps in
 * branchList. Each row gets two tap handlers: the phone icon opens the dialer, and the row opens
 * ShopMsg with that branch's details. Both listeners are set again in every getView call, so a
 * recycled row always acts on the map now at its position.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmerex.module.purchase.activity.ShopMsg;
import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

public class BranchAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	List<Map<String, Object>> branchList;

	public BranchAdapter(Context context, List<Map<String, Object>> branchList) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.branchList = branchList;
	}

	@Override
	public int getCount() {
		return branchList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class BranchHolder {
		LinearLayout branchLayout;
        TextView nameView;
        TextView addressView;
        TextView distanceView;
        ImageView phoneIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BranchHolder holder;
		if(convertView == null){
			holder = new BranchHolder();
			convertView = inflater.inflate(R.layout.branch_list_item, null);
			holder.branchLayout = (LinearLayout)convertView.findViewById(R.id.branch_list_item_branch);
			holder.nameView = (TextView)convertView.findViewById(R.id.branch_list_item_branchname);
			holder.addressView = (TextView)convertView.findViewById(R.id.branch_list_item_address);
			holder.distanceView = (TextView)convertView.findViewById(R.id.branch_list_item_distance);
			holder.phoneIcon = (ImageView)convertView.findViewById(R.id.branch_list_item_phone);
			convertView.setTag(holder);
		}else{
			holder = (BranchHolder)convertView.getTag();
		}

		final Map<String, Object> map = branchList.get(position);
		// Values are cast to String, so "branchName", "address", "distance" and "phone" must hold
		// strings or null, or binding throws ClassCastException.
		holder.nameView.setText((String) map.get("branchName"));
		holder.addressView.setText((String) map.get("address"));
		holder.distanceView.setText((String) map.get("distance"));
		final String phone = (String) map.get("phone");
		holder.phoneIcon.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					// Only the part before the first slash is dialled: "0101234/0105678" dials
					// "0101234". A null phone throws here, the empty catch swallows it, and the
					// tap does nothing.
					Uri uri = Uri.parse("tel:" + phone.split("/")[0]);
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					context.startActivity(intent);
				} catch(Exception e){
				}
			}
		});
		holder.branchLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(context, ShopMsg.class);
				// The extras are read from the map when the row is tapped, so "lng" and "lat" must
				// hold Double values or the cast throws at that moment.
				intent.putExtra("shopName", (String) map.get("branchName"));
				intent.putExtra("shopLng", (Double) map.get("lng"));
				intent.putExtra("shopLat", (Double) map.get("lat"));
				intent.putExtra("shopAddr", (String) map.get("address"));
				intent.putExtra("shopPhone", (String) map.get("phone"));
				context.startActivity(intent);
			}
		});

		return convertView;
	}
}
