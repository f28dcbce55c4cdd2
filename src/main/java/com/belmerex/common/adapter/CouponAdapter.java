/*
 * Shows coupon maps as item_coupon rows with a title, end date, colored state label, id and
 * password, plus a QR code for state 1 built from "id,psw". getView tags the QR ImageView with
 * that same string before calling showQrCode, which hands the string to qrLoader with a callback.
 * The callback compares the tag again, so a bitmap that arrives after the row was reused for
 * another coupon is dropped. Every other listed state hides the image.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmerex.common.util.BitmapCallback;
import com.belmerex.common.util.BitmapLoader;
import com.belmerex.common.util.DensityUtil;
import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

/**
 * 凭证适配器
 */
public class CouponAdapter extends BaseAdapter {

	Context context;
	List<Map<String, Object>> couponList;
	private BitmapLoader qrLoader; // 二维码图片装载器

	public CouponAdapter(Context context, List<Map<String, Object>> couponList) {
		this.context = context;
		this.couponList = couponList;
		// The loader is created with 210 dp converted to pixels for this device's screen density.
		qrLoader = new BitmapLoader(DensityUtil.dipToPx(context, 210));
	}

	@Override
	public int getCount() {
		return couponList.size();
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
	 * 装载二维码
	 * @param id
	 * @param psw
	 * @param imageView
	 */
	private void showQrCode(final String id, final String psw, final ImageView imageView) {
		// The image is hidden without a request only when both parts are empty. One empty part
		// still produces a key, such as "123," for id "123" and an empty password.
		if (TextUtils.isEmpty(id) && TextUtils.isEmpty(psw)) {
			imageView.setVisibility(View.GONE);
		} else {
			qrLoader.load(id + "," + psw, new BitmapCallback() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					// The row was recycled for another coupon before the code came.
					if (!(id + "," + psw).equals(imageView.getTag())) {
						return;
					}
					// A null bitmap hides the image, so the row never shows an empty frame.
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	private class CouponHolder {
		TextView titleView;
		TextView endTimeView;
		TextView stateView;
		TextView couponIdView;
		TextView pswView;
		ImageView qrImage; // 二维码图片
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CouponHolder holder;
		if (convertView == null) {
			holder = new CouponHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.item_coupon_title);
			holder.endTimeView = (TextView) convertView.findViewById(R.id.item_coupon_endtime);
			holder.stateView = (TextView) convertView.findViewById(R.id.item_coupon_state);
			holder.couponIdView = (TextView) convertView.findViewById(R.id.item_coupon_id);
			holder.pswView = (TextView) convertView.findViewById(R.id.item_coupon_psw);
			holder.qrImage = (ImageView) convertView.findViewById(R.id.item_coupon_qriv);
			convertView.setTag(holder);
		} else {
			holder = (CouponHolder) convertView.getTag();
		}

		Map<String, Object> map = couponList.get(position);
		holder.titleView.setText(map.get("title").toString());
		// Keeps the first ten characters, so a "yyyy-MM-dd HH:mm:ss" value shows only its
		// yyyy-MM-dd part. An endtime shorter than ten characters throws here.
		holder.endTimeView.setText(map.get("endtime").toString().substring(0, 10));

		String qrId = map.get("id").toString();
		String qrPsw = map.get("psw").toString();
		// The tag must be set before showQrCode runs, because the callback reads it to decide
		// whether the row still shows this coupon.
		holder.qrImage.setTag(qrId + "," + qrPsw);

		// Only state 1 requests a code. States 2 to 5 set visibility to GONE explicitly, because a
		// reused row may still be showing the code of a previous unused coupon.
		int state = (Integer) map.get("state");
		switch (state) {
		case 1:
			holder.stateView.setText("未使用");
			holder.stateView.setTextColor(Color.parseColor("#96D3C3"));
			showQrCode(qrId, qrPsw, holder.qrImage);
			break;
		case 2:
			holder.stateView.setText("已使用");
			holder.stateView.setTextColor(Color.parseColor("#FFA0BE"));
			holder.qrImage.setVisibility(View.GONE);
			break;
		case 3:
			holder.stateView.setText("已过期");
			holder.stateView.setTextColor(Color.parseColor("#D7D7D7"));
			holder.qrImage.setVisibility(View.GONE);
			break;
		case 4:
			holder.stateView.setText("退款中");
			holder.stateView.setTextColor(Color.parseColor("#F5A623"));
			holder.qrImage.setVisibility(View.GONE);
			break;
		case 5:
			holder.stateView.setText("已退款");
			holder.stateView.setTextColor(Color.parseColor("#8E8E8E"));
			holder.qrImage.setVisibility(View.GONE);
			break;
		}

		holder.couponIdView.setText("" + qrId);
		holder.pswView.setText("" + qrPsw);

		return convertView;
	}

}
