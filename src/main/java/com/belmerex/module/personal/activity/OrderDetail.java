/*
 * Displays one order using only intent extras, with no network request. onCreate fills the header
 * fields, adds one inflated row per deal through showTeams, and shows the delivery, coupon and
 * review sections only when their flags or codes say they apply. Coupons arrive as a flat string
 * list that showCoupons reads in groups of four. The refund button is hidden for unpaid orders and
 * otherwise opens Refund with the order id converted to an int.
 */
package com.belmerex.module.personal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.common.util.ImageLoader;
import com.belmerex.module.purchase.activity.Refund;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 订单详情：显示MyOrder传来的订单信息，已付款订单可申请退款
 */
public class OrderDetail extends Activity {
	TextView orderIdView;
	TextView createTimeView;
	TextView numView;
	TextView totalView;
	TextView stateView;
	LinearLayout teamContainer;
	LinearLayout expressLayout;
	LinearLayout couponLayout;
	LinearLayout couponContainer;
	Button refundButton;
	/**
	 * Kept as the string extra so the refund click can convert it when pressed.
	 */
	String orderId;

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "订单详情");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "订单详情");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail);

		orderIdView = (TextView) findViewById(R.id.orderdetail_orderid);
		createTimeView = (TextView) findViewById(R.id.orderdetail_createtime);
		numView = (TextView) findViewById(R.id.orderdetail_num);
		totalView = (TextView) findViewById(R.id.orderdetail_total);
		stateView = (TextView) findViewById(R.id.orderdetail_state);
		teamContainer = (LinearLayout) findViewById(R.id.orderdetail_teamlist);
		expressLayout = (LinearLayout) findViewById(R.id.orderdetail_express);
		couponLayout = (LinearLayout) findViewById(R.id.orderdetail_coupon);
		couponContainer = (LinearLayout) findViewById(R.id.orderdetail_couponlist);
		refundButton = (Button) findViewById(R.id.orderdetail_refund);

		Intent fromOrder = getIntent();
		orderId = fromOrder.getStringExtra("orderid");
		orderIdView.setText(orderId);
		createTimeView.setText(fromOrder.getStringExtra("createtime"));
		numView.setText(fromOrder.getStringExtra("num"));
		// format_yuan_s is applied with one string argument, the total as received.
		totalView.setText(String.format(getString(R.string.format_yuan_s), fromOrder.getStringExtra("total")));
		stateView.setText(fromOrder.getStringExtra("ostate"));

		// The extra is a serialized list of maps; the unchecked cast relies on the sender having
		// put that type.
		showTeams((List<Map<String, Object>>) fromOrder.getSerializableExtra("teamlist"));

		// 收货信息只有邮购订单才有
		if (fromOrder.getBooleanExtra("haveExpress", false)) {
			// The name, mobile and address views are filled only in this branch.
			expressLayout.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.orderdetail_name)).setText(fromOrder.getStringExtra("name"));
			((TextView) findViewById(R.id.orderdetail_mobile)).setText(fromOrder.getStringExtra("mobile"));
			((TextView) findViewById(R.id.orderdetail_addr)).setText(fromOrder.getStringExtra("addr"));
		} else {
			expressLayout.setVisibility(View.GONE);
		}

		if (fromOrder.getBooleanExtra("haveCoupon", false)) {
			couponLayout.setVisibility(View.VISIBLE);
			// Read only when haveCoupon is true; without the flag, the list is ignored even if
			// present.
			showCoupons(fromOrder.getStringArrayListExtra("couponList"));
		} else {
			couponLayout.setVisibility(View.GONE);
		}

		// 已评价的订单（review为2或3，同订单列表）显示评分、各项评分和评价内容
		int review = fromOrder.getIntExtra("review", 0);
		// Inside this branch, reviewscore is parsed from text with Float.valueOf, so it must hold
		// a number.
		if (review == 2 || review == 3) {
			((RatingBar) findViewById(R.id.orderdetail_reviewscore)).setRating(Float.valueOf(fromOrder.getStringExtra("reviewscore")));
			String parameters = "";
			for (Map<String, String> parameter : (List<Map<String, String>>) fromOrder.getSerializableExtra("reviewparameter")) {
				// Each parameter adds its name, a full-width colon, its value and two spaces, so
				// taste 4 and service 5 give "taste：4  service：5  " with a trailing gap.
				parameters += parameter.get("name") + "：" + parameter.get("value") + "  ";
			}
			((TextView) findViewById(R.id.orderdetail_reviewparameter)).setText(parameters);
			((TextView) findViewById(R.id.orderdetail_reviewcontent)).setText(fromOrder.getStringExtra("reviewcontent"));
		} else {
			// Hides the whole review block, not just its child views.
			findViewById(R.id.orderdetail_review).setVisibility(View.GONE);
		}

		// 未付款订单不能退款
		if (fromOrder.getBooleanExtra("unpaid", false)) {
			refundButton.setVisibility(View.GONE);
		} else {
			refundButton.setVisibility(View.VISIBLE);
			refundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// MyOrder passes the order id as a String; Refund reads an int.
					Intent toRefund = new Intent(OrderDetail.this, Refund.class);
					// Parsed at click time from the string kept in orderId.
					toRefund.putExtra("orderid", Integer.parseInt(orderId));
					startActivity(toRefund);
				}
			});
		}

		findViewById(R.id.orderdetail_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Each team map holds teamid, title, image, teamprice (formatted), num and type.
	 */
	private void showTeams(List<Map<String, Object>> teamList) {
		// One loader instance serves every row of this call.
		ImageLoader imageLoader = new ImageLoader(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Rows are appended to teamContainer, so each call adds to what is already there; onCreate
		// calls it once.
		for (int i = 0; i < teamList.size(); i++) {
			Map<String, Object> team = teamList.get(i);
			View teamItem = inflater.inflate(R.layout.item_orderdetail_team, null);
			imageLoader.loadImage((ImageView) teamItem.findViewById(R.id.item_orderdetail_image), team.get("image").toString());
			((TextView) teamItem.findViewById(R.id.item_orderdetail_title)).setText(team.get("title").toString());
			((TextView) teamItem.findViewById(R.id.item_orderdetail_price)).setText(
					String.format(getString(R.string.format_yuan_s), team.get("teamprice").toString()));
			((TextView) teamItem.findViewById(R.id.item_orderdetail_num)).setText(team.get("num").toString());
			TextView typeView = (TextView) teamItem.findViewById(R.id.item_orderdetail_type);
			String type = team.get("type").toString();
			// An empty type hides its view; any other value is shown as it is.
			if ("".equals(type)) {
				typeView.setVisibility(View.GONE);
			} else {
				typeView.setText(type);
			}
			teamContainer.addView(teamItem);
		}
	}

	/**
	 * The list holds four strings per coupon, in the order MyOrder put them: id, password, expiry,
	 * state.
	 */
	private void showCoupons(ArrayList<String> infoList) {
		// The test i + 3 < size stops at the last complete group, so a list of 10 strings gives
		// two coupons and ignores the last two.
		for (int i = 0; i + 3 < infoList.size(); i += 4) {
			// Codes 1 to 5 become labels; any other code is printed raw.
			String state = infoList.get(i + 3);
			if ("1".equals(state)) {
				state = "未使用";
			} else if ("2".equals(state)) {
				state = "已使用";
			} else if ("3".equals(state)) {
				state = "已过期";
			} else if ("4".equals(state)) {
				state = "退款中";
			} else if ("5".equals(state)) {
				state = "已退款";
			}
			TextView couponItem = new TextView(this);
			couponItem.setText("券号：" + infoList.get(i) + "  密码：" + infoList.get(i + 1)
					+ "\n有效期至：" + infoList.get(i + 2) + "  " + state);
			// setTextSize(float) takes sp units, while the padding below is in raw pixels.
			couponItem.setTextSize(14);
			couponItem.setPadding(0, 15, 0, 15);
			couponItem.setTextColor(getResources().getColor(R.color.text_dark));
			couponContainer.addView(couponItem);
		}
	}
}
