/*
 * Shows the user's orders as rows whose action button and rating depend on payment and review
 * state. An unpaid order gets a pay button that opens Pay with the order id, the total and a list
 * of title-times-count entries. A paid order shows either nothing, its stored rating, or an
 * evaluate button that opens Evaluate. An order with exactly one team shows that team's details,
 * while any other count shows a row of team pictures rebuilt on each bind. removeItem edits the
 * same list the adapter reads.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.ImageLoader;
import com.belmerex.common.util.Logger;
import com.belmerex.module.personal.activity.Evaluate;
import com.belmerex.module.purchase.activity.Pay;
import com.valtarel.belmerex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的订单适配器
 */
public class OrderListAdapter extends BaseAdapter {

	Context context;
	List<Map<String, Object>> data;
	ImageLoader imageLoader;

	public OrderListAdapter(Context context, List<Map<String, Object>> data) {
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
		return data.get(position);
	}
	
	/**
	 * Removes from the caller's list itself; nothing here calls notifyDataSetChanged, so the list
	 * view redraws only once the caller does. An out-of-range position throws
	 * IndexOutOfBoundsException.
	 */
	public void removeItem(int position){
		data.remove(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderListViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_order, null);
			viewHolder = new OrderListViewHolder();
			viewHolder.ratingBar = (RatingBar) convertView
					.findViewById(R.id.itemorder_rating);
			viewHolder.orderIdView = (TextView) convertView
					.findViewById(R.id.itemorder_orderid);
			viewHolder.totalView = (TextView) convertView
					.findViewById(R.id.itemorder_ordertotal);
			viewHolder.timeLabel = (TextView) convertView
					.findViewById(R.id.itemorder_the_ordertime);
			viewHolder.orderTimeView = (TextView) convertView
					.findViewById(R.id.itemorder_ordertime);
			viewHolder.actionButton = (Button) convertView
					.findViewById(R.id.itemorder_btn);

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
			viewHolder = (OrderListViewHolder) convertView.getTag();
		}

		final Map<String, Object> order = data.get(position);
		// teamList is cast without a check; a missing key leaves it null and the size checks below
		// then throw NullPointerException.
		final List<Map<String, Object>> teamList = (List<Map<String, Object>>) order
				.get("teamList");

		// 填充订单信息
		viewHolder.orderIdView.setText(order.get("orderId").toString());
		viewHolder.totalView.setText(String.format(
				context.getString(R.string.format_yuan_s),
				order.get("total").toString()));
		// unPaid is unboxed, so a missing value throws NullPointerException. The label says order
		// time for unpaid orders and payment time for paid ones, yet both show the same orderTime
		// value.
		if ((Boolean) order.get("unPaid")) {
			viewHolder.timeLabel.setText("下单时间：");
			viewHolder.actionButton.setVisibility(View.VISIBLE);
			viewHolder.actionButton.setText("支付");
			// Every branch sets both the button and the rating visibility, because a recycled row
			// may still show the previous order's state.
			viewHolder.ratingBar.setVisibility(View.GONE);//评分不显示
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, Pay.class);
					intent.putExtra("fromOrder", true);
					intent.putExtra("orderid", (Integer) order.get("orderId"));
					intent.putExtra("total", order.get("total").toString());
					// The list is built at tap time, from teamList as it is then.
					intent.putExtra("teamList", buildTeamList());
					context.startActivity(intent);
				}

				// Each entry gets a title of teamTitle, "*" and teamNum, so title "A" with count 2
				// gives "A*2", plus the team's type unchanged. An ArrayList is returned so
				// putExtra takes it as a Serializable.
				private ArrayList<Map<String, Object>> buildTeamList() {
					ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < teamList.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("title", teamList.get(i).get("teamTitle") + "*"
								+ teamList.get(i).get("teamNum"));
						map.put("type", teamList.get(i).get("type"));
						list.add(map);
					}

					return list;
				}
			});
		} else {
			viewHolder.timeLabel.setText("支付时间：");
			// A missing review value throws NullPointerException on unboxing. 0 hides both views,
			// 2 or 3 shows the stored score, and any other value, for example 1, offers the
			// evaluate button.
			int reviewState = (Integer)order.get("review");
			if(reviewState == 0){
				viewHolder.actionButton.setVisibility(View.GONE);//button不显示
				viewHolder.ratingBar.setVisibility(View.GONE);//评分不显示
			}
			else if(reviewState == 2 || reviewState == 3){//已评价
				viewHolder.actionButton.setVisibility(View.GONE);//button不显示
				viewHolder.ratingBar.setVisibility(View.VISIBLE);//评分显示
				// The score goes through toString and Float.valueOf, so Integer 4 or "4" give 4.0f
				// and "4.5" gives 4.5f; unparseable text throws NumberFormatException.
				viewHolder.ratingBar.setRating(Float.valueOf(order.get("reviewscore").toString()));
			}
			else{   
				viewHolder.ratingBar.setVisibility(View.GONE);//评分不显示
				// The button is hidden for an empty teamList because the click handler reads
				// teamList.get(0).
				viewHolder.actionButton.setVisibility(teamList.isEmpty() ? View.GONE : View.VISIBLE);//按钮显示，没有团购时不能评价
				viewHolder.actionButton.setText("评价");
				viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								Evaluate.class);
						intent.putExtra("teamId", (Integer)teamList.get(0).get("teamId"));
						// The order's review state is passed on as the evaluate type, for example
						// 1.
						intent.putExtra("type", (Integer)order.get("review"));
						Logger.d("orderListAdapter", "type--review:"+order.get("review"));
						intent.putExtra("orderId", (Integer)order.get("orderId"));
						intent.putExtra("title", teamList.get(0).get("teamTitle").toString());
						// reviewcontent goes through toString, so a missing value throws
						// NullPointerException on tap.
						intent.putExtra("reviewcontent",order.get("reviewcontent").toString());
						intent.putExtra("reviewparameter",(Serializable) order.get("reviewparameter"));
						context.startActivity(intent);
					}
				});
			}
		}

		viewHolder.orderTimeView.setText(order.get("orderTime").toString());

		// Exactly one team uses the single block; zero or several use the picture row, which stays
		// empty for zero teams after removeAllViews.
		if (teamList.size() == 1) {
			viewHolder.singleLayout.setVisibility(View.VISIBLE);
			viewHolder.multipleLayout.setVisibility(View.GONE);

			final Map<String, Object> team = teamList.get(0);

			imageLoader.loadImage(viewHolder.singleImage,
					team.get("teamImage").toString());
			viewHolder.singleTitle.setText(team.get("teamTitle").toString());
			viewHolder.singlePrice.setText(String.format(
					context.getString(R.string.format_yuan_s),
					team.get("teamPrice").toString()));
			viewHolder.singleNum.setText(team.get("teamNum").toString());
		} else {
			viewHolder.singleLayout.setVisibility(View.GONE);
			viewHolder.multipleLayout.setVisibility(View.VISIBLE);

			// 复用的视图里可能还留着上一条订单的图片
			viewHolder.multipleLinear.removeAllViews();
			for (int i = 0; i < teamList.size(); i++) {
				Map<String, Object> team = teamList.get(i);
				ImageView imageView = new ImageView(context);
				// Each picture is 120 by 80 dp converted to pixels through DensityUtil; the left
				// padding of 3 is in pixels, since setPadding takes pixels.
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						DensityUtil.dipToPx(context, 120f),
						DensityUtil.dipToPx(context, 80f));
				imageView.setLayoutParams(params);
				imageView.setPadding(3, 0, 0, 0);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				imageLoader.loadImage(imageView,
						team.get("teamImage").toString());
				viewHolder.multipleLinear.addView(imageView);
			}
		}

		return convertView;
	}

	private class OrderListViewHolder {
		TextView orderIdView;
		TextView totalView;
		TextView timeLabel;
		TextView orderTimeView;
		Button actionButton;
		RatingBar ratingBar;

		View singleLayout;
		ImageView singleImage;
		TextView singleTitle;
		TextView singlePrice;
		TextView singleNum;

		View multipleLayout;
		LinearLayout multipleLinear;
	}
}
