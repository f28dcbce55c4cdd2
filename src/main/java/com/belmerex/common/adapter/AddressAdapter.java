/*
 * Binds a list of address maps to item_addresslist rows that show the name, a masked mobile
 * number, area plus street, and postcode, with a check icon marking one address. getItem returns
 * null, so callers read entries back by position through getAddress, getAddressId and
 * formatAddress. When showCheckbox is true, the public selectedPosition field decides which row
 * shows the check icon; while it is -1, the address whose "def" value is 1 is marked instead.
 * removeAddress only edits the list, so the caller must call notifyDataSetChanged for the rows to
 * follow.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

public class AddressAdapter extends BaseAdapter {
	
	Context context;
	LayoutInflater inflater;
	List<Map<String, Object>> addressList;
	/**
	 * -1 means no row has been picked yet. Any other value is the list index whose check icon
	 * stays visible; the caller sets it and must refresh the list afterwards.
	 */
	public int selectedPosition = -1;
	boolean showCheckbox = false; // 是否显示单选框
	
	/**
	 * @param context
	 * @param addressList
	 * @param showCheckbox 是否显示单选框
	 */
	public AddressAdapter(Context context, List<Map<String, Object>> addressList, boolean showCheckbox) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.addressList = addressList;
		this.showCheckbox = showCheckbox;
	}
	
	@Override
	public int getCount() {
		return addressList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public int getAddressId(int position) {
		Map<String, Object> map = addressList.get(position);
		// Unboxing throws if "addressid" is missing, and the cast throws if it is not an Integer.
		return (Integer) map.get("addressid");
	}
	
	public Map<String, Object> getAddress(int position) {
		return addressList.get(position);
	}
	
	public String formatAddress(int position) {
		Map<String, Object> map = addressList.get(position);
		// Joins the name, mobile and area with spaces, then a comma and the street: name "A",
		// mobile "13800000000", area "X" and address "Y" give "A 13800000000 X,Y". The mobile
		// number is not masked here, unlike in getView.
		return map.get("realname").toString() + " " + map.get("mobile").toString() + " " + map.get("area").toString()  + "," + map.get("address").toString();
	}
	
	public void removeAddress(int position) {
		addressList.remove(position);
	}

	private class AddressHolder {
        View rootView;
        ImageView checkIcon;
        TextView nameView;
        TextView mobileView;
        TextView addressView;
        TextView zipcodeView;
        TextView extraView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AddressHolder holder;
		if(convertView == null){
			holder = new AddressHolder();
			convertView = inflater.inflate(R.layout.item_addresslist, null);
			holder.rootView = convertView;
			holder.checkIcon = (ImageView)convertView.findViewById(R.id.item_addr_check);
			holder.nameView = (TextView)convertView.findViewById(R.id.item_addr_name);
			holder.mobileView = (TextView)convertView.findViewById(R.id.item_addr_mobile);
			holder.addressView = (TextView)convertView.findViewById(R.id.item_addr_address);
			holder.zipcodeView = (TextView)convertView.findViewById(R.id.item_addr_zipcode);
			
			// The holder stored as the tag lets a reused row skip the findViewById lookups, which
			// run only once per inflated row.
			convertView.setTag(holder);
		}else{
			holder = (AddressHolder)convertView.getTag();
		}

		Map<String, Object> map = addressList.get(position);

		if (showCheckbox) { // 显示单选框
			holder.checkIcon.setVisibility(View.VISIBLE);

			// 默认选中默认地址
			if (selectedPosition == -1) {
				// Each map needs "def" as an Integer, or binding throws; the default address is
				// the one whose value is 1.
				if ((Integer) map.get("def") == 1) {
					holder.checkIcon.setVisibility(View.VISIBLE);
				} else {
					holder.checkIcon.setVisibility(View.INVISIBLE);
				}
			} else {
				// 选中选中位置
				if (selectedPosition == position) {
					holder.checkIcon.setVisibility(View.VISIBLE);
				} else {
					holder.checkIcon.setVisibility(View.INVISIBLE);
				}
			}
		} else { // 不显示单选框
			holder.checkIcon.setVisibility(View.GONE);
			// Without radio choice, the icon only flags the default address. INVISIBLE on the
			// other rows keeps the icon's space, so the text columns stay aligned.
			if ((Integer) map.get("def") == 1) {
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}

		holder.nameView.setText(map.get("realname").toString());
		//格式化手机号，使用*号脱敏
		String mobile = map.get("mobile").toString();
		// Masks the characters at positions 3 to 6: "13812345678" becomes "138****5678". A number
		// shorter than 7 characters throws StringIndexOutOfBoundsException here.
		String mobileFormat = mobile.substring(0, 3)+"****"+mobile.substring(7);
		holder.mobileView.setText(mobileFormat);
		holder.addressView.setText(map.get("area").toString() + map.get("address").toString());
		holder.zipcodeView.setText(map.get("zipcode").toString());

		return convertView;
	}

	/**
	 * 设置粗体
	 * @param tv
	 */
	private void setBoldText(TextView tv) {
		tv.getPaint().setFakeBoldText(true);
	}

}
