/*
 * Fills rows for orders that still await a review: order id, total in yuan, order time, and the
 * first team's picture, title, price and count, plus an evaluate button. Tapping the button starts
 * Evaluate with the order id, the first team's id and title, type 1, an empty review text and the
 * order's reviewList. Every order map must carry a teamList with at least one entry; only its
 * first entry is shown, the single-team block is always visible and the multiple-team block always
 * hidden. Row views are recycled through a holder kept in the row's tag.
 */
package com.belmerex.common.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmerex.common.util.ImageLoader;
import com.belmerex.module.personal.activity.Evaluate;
import com.valtarel.belmerex.R;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 我的订单(待评价)适配器
 */
public class NoEvaluateOrderAdapter extends BaseAdapter {

	Activity activity;
	List<Map<String, Object>> data;
	ImageLoader imageLoader;

	public NoEvaluateOrderAdapter(Activity activity,
			List<Map<String, Object>> data) {
		this.activity = activity;
		this.data = data;
		imageLoader = new ImageLoader(activity);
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

	/**
	 * The unchecked warning comes from casting the teamList and reviewList values to typed lists
	 * without a check.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoEvaluateOrderViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_no_evaluate, null);
			viewHolder = new NoEvaluateOrderViewHolder();

			viewHolder.orderIdView = (TextView) convertView
					.findViewById(R.id.itemorder_orderid);
			viewHolder.totalView = (TextView) convertView
					.findViewById(R.id.itemorder_ordertotal);
			viewHolder.orderTimeLabel = (TextView) convertView
					.findViewById(R.id.itemorder_the_ordertime);
			viewHolder.orderTimeView = (TextView) convertView
					.findViewById(R.id.itemorder_ordertime);
			viewHolder.evaluateButton = (Button) convertView
					.findViewById(R.id.itemorder_btnpay);

			// The two block containers are kept as plain View because only their visibility is
			// changed.
			viewHolder.singleLayout = convertView
					.findViewById(R.id.itemorder_single);
			viewHolder.singleImage = (ImageView) convertView
					.findViewById(R.id.itemorder_single_image);
			viewHolder.singleTitle = (TextView) convertView
					.findViewById(R.id.itemorder_single_title);
			viewHolder.singlePrice = (TextView) convertView
					.findViewById(R.id.itemorder_single_price);
			viewHolder.singleNum = (TextView) convertView
					.findViewById(R.id.itemorder_single_num);

			viewHolder.multipleLayout = convertView
					.findViewById(R.id.itemorder_multiple);
			viewHolder.multipleLinear = (LinearLayout) convertView
					.findViewById(R.id.itemorder_multiple_linear);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (NoEvaluateOrderViewHolder) convertView.getTag();
		}

		// These locals are final so the button's click listener can capture this row's order and
		// first team.
		final Map<String, Object> order = data.get(position);
		final List<Map<String, Object>> teamList = (List<Map<String, Object>>) order
				.get("teamList");
		final List<Map<String, Object>> reviewList = (List<Map<String, Object>>) order
		.get("reviewList");
		// get(0) throws IndexOutOfBoundsException when teamList is empty, and a missing teamList
		// throws NullPointerException.
		final Map<String, Object> team = teamList.get(0);

		// 填充订单信息
		viewHolder.orderIdView.setText(order.get("orderId").toString());
		viewHolder.totalView.setText(String.format(
				activity.getString(R.string.format_yuan_s),
				order.get("total").toString()));
		// The label is set again below, beside the value it labels; both say the order time.
		viewHolder.orderTimeLabel.setText("下单时间：");
		// Visibility is set on every bind so a recycled row always shows the button.
		viewHolder.evaluateButton.setVisibility(View.VISIBLE);
		// A new listener replaces the old one on each bind, so a recycled row's button always acts
		// on the order it currently shows.
		viewHolder.evaluateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						Evaluate.class);
				// orderId is shown above through toString, but here it must be an Integer or the
				// cast throws ClassCastException.
				intent.putExtra("orderId", (Integer) order.get("orderId"));
				intent.putExtra("teamId", (Integer) team.get("teamId"));
				intent.putExtra("title", team.get("teamTitle").toString());
				// The type is fixed at 1 here, while OrderListAdapter passes the order's review
				// state as the type.
				intent.putExtra("type", 1);
				// The cast only compiles the call to the Serializable overload of putExtra; a list
				// that is not Serializable at runtime throws ClassCastException.
				intent.putExtra("reviewparameter",(Serializable) reviewList);
				intent.putExtra("reviewcontent", "");
				activity.startActivity(intent);			
			}
		});
		viewHolder.orderTimeLabel.setText("下单时间：");
		viewHolder.orderTimeView.setText(order.get("orderTime")
				.toString());

		// 填充团信息
		viewHolder.singleLayout.setVisibility(View.VISIBLE);
		viewHolder.multipleLayout.setVisibility(View.GONE);
		imageLoader.loadImage(viewHolder.singleImage,
				team.get("teamImage").toString());
		viewHolder.singleTitle.setText(team.get("teamTitle").toString());
		viewHolder.singlePrice.setText(String.format(
				activity.getString(R.string.format_yuan_s),
				team.get("teamPrice").toString()));
		viewHolder.singleNum.setText(team.get("teamNum").toString());

		return convertView;
	}

	private class NoEvaluateOrderViewHolder {
		TextView orderIdView;
		TextView totalView;
		TextView orderTimeLabel;
		TextView orderTimeView;
		Button evaluateButton;

		View singleLayout;
		ImageView singleImage;
		TextView singleTitle;
		TextView singlePrice;
		TextView singleNum;

		View multipleLayout;
		LinearLayout multipleLinear;
	}
}
