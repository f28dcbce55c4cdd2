/*
 * Shows the personal tab. When BelmeRexApplication.username is empty it shows a sign-in block;
 * otherwise it shows the user block with that name, and taps on its rows open Login, MyAccount or
 * MyOrder. The block is refreshed both on resume and when the fragment is shown again, so a name
 * set by a login elsewhere appears on return.
 */
package com.belmerex.module.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.valtarel.belmerex.R;

/**
 * 我的：未登录时去登录，登录后显示用户名，进入账户和订单
 */
public class PersonalFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onCreateView; showUser toggles these two blocks so that exactly one of them is
	 * visible.
	 */
	private LinearLayout logoutLayout;
	private LinearLayout userLayout;
	private TextView nameText;

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(getActivity(), "我的");
		// onResume runs after onCreateView, so the view fields are already set when showUser reads
		// them.
		showUser();
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "我的");
	}

	/*
	 * 切换回本页时刷新登录状态
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A fragment that is hidden and then shown again gets no onResume, so the login state is
		// refreshed here too.
		if (!hidden) {
			showUser();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_personal, container, false);

		logoutLayout = (LinearLayout) rootView.findViewById(R.id.personal_ll_logout);
		userLayout = (LinearLayout) rootView.findViewById(R.id.personal_ll_user);
		nameText = (TextView) rootView.findViewById(R.id.personal_tv_name);

		rootView.findViewById(R.id.personal_btn_login).setOnClickListener(this);
		rootView.findViewById(R.id.personal_ll_account).setOnClickListener(this);
		rootView.findViewById(R.id.personal_tv_unpaid).setOnClickListener(this);
		rootView.findViewById(R.id.personal_tv_paid).setOnClickListener(this);
		rootView.findViewById(R.id.personal_tv_coupon).setOnClickListener(this);
		rootView.findViewById(R.id.personal_tv_cashcoupon).setOnClickListener(this);
		rootView.findViewById(R.id.personal_tv_collect).setOnClickListener(this);

		return rootView;
	}

	private void showUser() {
		// isEmpty is true for null as well as for an empty string, so either one means signed out.
		if (TextUtils.isEmpty(BelmeRexApplication.username)) {
			logoutLayout.setVisibility(View.VISIBLE);
			userLayout.setVisibility(View.GONE);
		} else {
			nameText.setText(BelmeRexApplication.username);
			logoutLayout.setVisibility(View.GONE);
			userLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_btn_login:
			Intent loginIntent = new Intent(getActivity(), Login.class);
			loginIntent.putExtra("from", 0);
			startActivity(loginIntent);
			break;
		case R.id.personal_ll_account:
			Intent accountIntent = new Intent(getActivity(), MyAccount.class);
			// MyAccount gets the current username under the "showname" extra.
			accountIntent.putExtra("showname", BelmeRexApplication.username);
			startActivity(accountIntent);
			break;
		case R.id.personal_tv_unpaid:
			// The order rows differ only in the state code passed to MyOrder; the unpaid row, for
			// example, sends 4.
			showOrders(4);
			break;
		case R.id.personal_tv_paid:
			showOrders(2);
			break;
		case R.id.personal_tv_coupon:
			showOrders(-1);
			break;
		case R.id.personal_tv_cashcoupon:
			showOrders(-2);
			break;
		case R.id.personal_tv_collect:
			showOrders(520);
			break;
		default:
			break;
		}
	}

	/*
	 * 订单类型：2 已付款，4 未付款，-1 团购券，-2 代金券，520 收藏
	 */
	private void showOrders(int orderState) {
		// MyOrder reads the code from the "orderstate" extra, and a new intent is built on every
		// tap.
		Intent intent = new Intent(getActivity(), MyOrder.class);
		intent.putExtra("orderstate", orderState);
		startActivity(intent);
	}

}
