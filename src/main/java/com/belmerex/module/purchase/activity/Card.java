/*
 * Lets a signed-in user redeem a 16-character voucher code against the order whose id arrives in
 * the orderId extra, or 0 if that extra is absent. A valid code is posted through BelmerexPostApi
 * with the username and order id. On state 1 the credited amount goes back to the caller as the
 * cardMoney extra with RESULT_OK and the screen closes. On state 2 the server message is toasted.
 */
package com.belmerex.module.purchase.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.Logger;
import com.belmerex.common.util.BelmerexPostApi;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Card extends Activity {

	private EditText codeEdit;
	private Button submitButton;

	private String cardCode;
	private JSONObject responseJson;

	private double cardMoney;
	private int orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card);
		codeEdit = (EditText) findViewById(R.id.card_edit);
		submitButton = (Button) findViewById(R.id.card_btn);
		readOrderId();
		bindListeners();
		
	}

	private void bindListeners() {
		
		findViewById(R.id.card_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String code = codeEdit.getText().toString();
				// Checks stop at the first failure: login, then an empty code, then length. For
				// example, a 15-character code gets the length toast and nothing is sent.
				if (BelmeRexApplication.username == "") {
					Toast.makeText(Card.this, "请登录", Toast.LENGTH_SHORT).show();
				} else if (code.length() == 0) {
					Toast.makeText(Card.this, "请输入代金券密码",
							Toast.LENGTH_SHORT).show();
				} else if (code.length() != 16) {
					Toast.makeText(Card.this, "请输入正确的代金券密码",
							Toast.LENGTH_SHORT).show();
				} else {
					cardCode = code;
					submitCard();
				}
			}
		});

	}

	private void readOrderId() {
		orderId = getIntent().getIntExtra("orderId", 0);
	}

	private void submitCard() {
		BelmerexPostApi api2 = new BelmerexPostApi();
		// The order id is sent as its decimal string, so an intent without orderId sends "0".
		api2.consumeCard(BelmeRexApplication.username, cardCode, String.valueOf(orderId),
				new Callback() {

					@Override
					public void onResult(String responseText) {
						handleCardResponse(responseText);
					}
				});
	}

	private void handleCardResponse(String responseText) {
		try {
			responseJson = new JSONObject(responseText);
			Logger.debug("Card", "[cardJson]" + responseJson.toString());
			int state = responseJson.getInt("state");
			// Only state 1 closes the screen. Other states besides 2, and replies that fail to
			// parse, leave it open with no message.
			if (state == 1) {
				cardMoney = responseJson.getJSONObject("data").getDouble(
						"credit");
				Intent intent = new Intent();
				intent.putExtra("cardMoney", cardMoney);
				setResult(RESULT_OK, intent);
				finish();
			} else if (state == 2) {
				Toast.makeText(Card.this,
						responseJson.getJSONObject("err").getString("msg"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(Card.this, "优惠券");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(Card.this, "优惠券");
		
	}
}
