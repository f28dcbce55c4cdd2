/*
 * Lists an order's coupons for a refund screen and keeps two totals in caller-supplied text views
 * up to date. Tick state lives in the checked array, indexed like the coupon list. Each check box
 * listener writes its slot and calls showTotals, which recomputes both totals from getCheckedCount
 * and the unit price.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

/**
 * 退款凭证适配器
 */
public class RefundCouponAdapter extends BaseAdapter {

	/**
	 * Coupon maps hold the strings couponid, couponpwd, couponstate and expiretime. Each row has a
	 * check box, enabled for unused coupons (state "1"); the refund total is the ticked count times
	 * the unit price, and the other total is the rest of the coupons times the same price.
	 */
	Context context;
	List<Map<String, Object>> couponList;
	TextView refundMoneyView;
	TextView cantRefundMoneyView;
	Float unitPrice;
	private boolean[] checked; // 每张凭证是否勾选

	public RefundCouponAdapter(Context context, List<Map<String, Object>> couponList,
			TextView refundMoneyView, TextView cantRefundMoneyView, Float unitPrice) {
		this.context = context;
		this.couponList = couponList;
		this.refundMoneyView = refundMoneyView;
		this.cantRefundMoneyView = cantRefundMoneyView;
		this.unitPrice = unitPrice;
		// One slot per coupon, all false at first, so the first showTotals shows zero to refund
		// and every coupon in the other total.
		checked = new boolean[couponList.size()];
		showTotals();
	}

	@Override
	public int getCount() {
		return couponList.size();
	}

	@Override
	public Object getItem(int position) {
		return couponList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 勾选的凭证数量
	 */
	public int getCheckedCount() {
		int count = 0;
		// Walks the whole array on each call, so the count stays exact after any mix of ticks and
		// unticks.
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 更新可退和不可退金额
	 */
	private void showTotals() {
		int count = getCheckedCount();
		// For 3 coupons at 25.5 with one ticked, this shows 25.50元 and the next line shows 51.00元;
		// %.2f rounds to two decimals.
		refundMoneyView.setText(String.format("%.2f元", count * unitPrice.doubleValue()));
		cantRefundMoneyView.setText(String.format("%.2f元", (checked.length - count) * unitPrice.doubleValue()));
	}

	private class CouponHolder {
		CheckBox checkBox;
		TextView idView;
		TextView pwdView;
		TextView expireView;
		TextView stateView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CouponHolder holder;
		// Views are looked up once per inflated row and cached in the tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			holder = new CouponHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_refund_coupon, null);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_refund_check);
			holder.idView = (TextView) convertView.findViewById(R.id.item_refund_id);
			holder.pwdView = (TextView) convertView.findViewById(R.id.item_refund_pwd);
			holder.expireView = (TextView) convertView.findViewById(R.id.item_refund_expire);
			holder.stateView = (TextView) convertView.findViewById(R.id.item_refund_state);
			convertView.setTag(holder);
		} else {
			holder = (CouponHolder) convertView.getTag();
		}

		Map<String, Object> map = couponList.get(position);
		holder.idView.setText("券号：" + map.get("couponid"));
		holder.pwdView.setText("密码：" + map.get("couponpwd"));
		holder.expireView.setText("有效期至：" + map.get("expiretime"));
		// The state is compared as a string, so codes outside 1 to 5 fall through and are shown as
		// they are.
		String state = map.get("couponstate").toString();
		if ("1".equals(state)) {
			holder.stateView.setText("未使用");
		} else if ("2".equals(state)) {
			holder.stateView.setText("已使用");
		} else if ("3".equals(state)) {
			holder.stateView.setText("已过期");
		} else if ("4".equals(state)) {
			holder.stateView.setText("退款中");
		} else if ("5".equals(state)) {
			holder.stateView.setText("已退款");
		} else {
			holder.stateView.setText(state);
		}

		// The listener is removed first, so a recycled row showing this coupon's tick does not
		// change the previous coupon's.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(checked[position]);
		// 只有未使用的券可以退款
		holder.checkBox.setEnabled("1".equals(state));
		// Attached after setChecked, so restoring the tick does not run it; since only state 1
		// boxes are enabled, only those rows can change their slot.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// position is the final parameter of this bind, so the listener writes the slot of
				// the coupon this row shows now.
				checked[position] = isChecked;
				showTotals();
			}
		});

		return convertView;
	}

}
