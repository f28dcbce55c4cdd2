/*
 * Confirms a finished payment by showing the item name and order id that Pay passes as the "name"
 * and "orderId" extras. The order button opens MyOrder with orderstate 2 and finishes this screen.
 * The other button, and also the back key, opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.belmerex.module.purchase.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.module.MainActivity;
import com.belmerex.module.personal.activity.MyOrder;
import com.valtarel.belmerex.R;

public class PaySuccess extends Activity {
	TextView nameView;
	TextView orderIdView;
	Button orderButton;
	Button moreButton;
	String orderName;
	int orderId;

    /**
     * Passed as the "orderstate" extra to MyOrder; what 2 selects is decided there.
     */
    final int orderState = 2;
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "支付成功");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "支付成功");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paysuccess);
		
		nameView = (TextView)findViewById(R.id.paysuccess_name);
		orderIdView = (TextView)findViewById(R.id.paysuccess_orderId);
		orderButton = (Button)findViewById(R.id.paysuccess_btnorder);
		moreButton = (Button)findViewById(R.id.paysuccess_btnmore);
		
		Intent fromPay = getIntent();
		orderName = fromPay.getStringExtra("name");
		// A missing extra shows order id 0.
		orderId = fromPay.getIntExtra("orderId",0);
		
		nameView.setText(orderName);
		orderIdView.setText(String.valueOf(orderId));
		
		orderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent toMyOrder = new Intent(PaySuccess.this,MyOrder.class);
				toMyOrder.putExtra("orderstate",orderState);
				startActivity(toMyOrder);


                finish();
			}
		});
		
		moreButton.setOnClickListener(moreOrderListener());
	}
	
	/**
	 * Builds a new listener on each call. onKeyDown reuses it with a null view, which works
	 * because onClick never reads its view.
	 */
	private View.OnClickListener moreOrderListener() {
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent toMainPage = new Intent(PaySuccess.this,MainActivity.class);
				// If MainActivity is already in the task, the activities above it, this one
				// included, are closed.
				toMainPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除activity栈
				startActivity(toMainPage);
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for every key means back never reaches the default finish; it goes to
		// MainActivity instead.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			moreOrderListener().onClick(null);
		}
		return true;
	}
}
