/*
 * Shows an item's picture-and-text description in a WebView, with a fixed price bar and a buy
 * button. onCreate reads title, bodyUrl and teamId from the launching intent and loads bodyUrl. It
 * also fetches the item detail on a background thread, which stores the reply in response and
 * sends an empty message. handler then reads the state, catatype and prices from response and
 * shows or hides the bar; showPrices fills the bar and wires the buy button. The button either
 * opens a login dialog or starts ExpDeal or Deal, depending on catatype, with the item's title,
 * price and option list.
 */
package com.belmerex.module.purchase.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.AddressApi;
import com.belmerex.common.util.PriceFormatter;
import com.belmerex.module.BaseActivity;
import com.belmerex.module.personal.activity.Login;
import com.belmerex.module.personal.activity.Register;
import com.valtarel.belmerex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphicDetailsActivity extends BaseActivity {

	private TextView titleView;
	private WebView webView;
	private Intent intent;
	private String title;
	private String bodyUrl;
	private int teamId;
	
	private RelativeLayout fixationLayout;
	private TextView teamPriceView;
	private TextView marketPriceView;
	private Button buyButton;
	private String teamPriceText;
	private String marketPriceText;

	private String marketPrice;
	private String teamPrice;
	
	/**
	 * The worker thread writes this and handleMessage reads it. The message carries no payload, so
	 * this field is the only way the reply reaches the handler.
	 */
	private JSONObject response;
	private int catatype; 
	/**
	 * Assigned before showPrices runs, so the buy listeners installed there always see a non-null
	 * detail object.
	 */
	private JSONObject teamDetail; 

	final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			try {
				// A null or unreadable response hides the price bar, as a failed state does.
				if (response != null) {
					int state = response.getInt("state");
					if ( state== 1) {
						teamDetail = response.getJSONObject("data");
						catatype = teamDetail.getInt("catatype");
						teamPrice = teamDetail.getString("teamPrice");
						marketPrice = teamDetail.getString("marketPrice");
						fixationLayout.setVisibility(View.VISIBLE);
						showPrices();
					}else {
						fixationLayout.setVisibility(View.GONE);
					}
				} else {
					fixationLayout.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				fixationLayout.setVisibility(View.GONE);
			}
		};
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graphicdetails);
		titleView = (TextView) findViewById(R.id.graphicdetails_title);
		webView = (WebView) findViewById(R.id.graphicdetails_body);
		fixationLayout = (RelativeLayout) findViewById(R.id.graphicdetails_rl_fixation);
		teamPriceView = (TextView)findViewById(R.id.graphicdetails_fix_teamprice);
		marketPriceView = (TextView)findViewById(R.id.graphicdetails_fix_marketprice);
		// setFlags replaces all of the paint's flags, so anti-aliasing has to be switched back on
		// in the next call.
		marketPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		marketPriceView.getPaint().setAntiAlias(true);
		buyButton= (Button)findViewById(R.id.graphicdetails_fix_buy);
				
		findViewById(R.id.graphicdetails_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		intent = getIntent();
		title = intent.getStringExtra("title");
		bodyUrl = intent.getStringExtra("bodyUrl");
		// When the extra is missing, teamId is 0 and that value is still sent in the detail
		// request.
		teamId = intent.getIntExtra("teamId", 0);
		titleView.setText(title);
		
		new Thread(){
			public void run() {
				response = new AddressApi().getTeamDetail(teamId,
						BelmeRexApplication.longitude, BelmeRexApplication.latitude);
				
				// The empty message only signals that response has been assigned.
				handler.sendMessage(handler.obtainMessage());
			};
		}.start();
		
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(bodyUrl);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A load error for the page only raises a short toast. The start and finish
				// overrides just call super.
				showShortToast("加载失败");
			}
		});
		
	}
	
	/***************
	 * 显示价格
	 */
	protected void showPrices() {
		teamPriceText = PriceFormatter.format(teamPrice);
		teamPriceView.setText(teamPriceText);

		marketPriceText = PriceFormatter.format(marketPrice);
		// The formatted market price is placed into the format_yuan_s resource string, while the
		// team price is shown with no surrounding text.
		marketPriceView.setText(String.format(
				getResources().getString(R.string.format_yuan_s),
				marketPriceText));
		// The listener is installed only when showPrices runs, which happens only after a state-1
		// reply, so the button does nothing before the detail arrives.
		buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty username means the user is not logged in. The check uses reference
				// equality, so it relies on username being the same "" literal.
				if (BelmeRexApplication.username == "") {
					View login = LayoutInflater.from(GraphicDetailsActivity.this).inflate(R.layout.dialog_login, null);
					final Dialog dialog = new Dialog(GraphicDetailsActivity.this, R.style.dialog_style);
					dialog.setContentView(login);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();

					Window window = dialog.getWindow();
					WindowManager.LayoutParams params = window.getAttributes();
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					window.setAttributes(params);
					TextView loginText = (TextView) login.findViewById(R.id.dialog_login_text2);
					TextView registerText = (TextView) login.findViewById(R.id.dialog_login_text3);
					loginText.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(GraphicDetailsActivity.this, Login.class);
							intent.putExtra("from", 1);
							intent.putExtra("catatype", catatype);
							intent.putExtra("teamid", teamId);
							// The teamImage extra comes from the intent that started this
							// activity, not from teamDetail.
							intent.putExtra("teamImage", GraphicDetailsActivity.this.intent.getStringExtra("teamImage"));
							// If any getString or getJSONArray call throws, the remaining extras
							// are skipped but Login still starts. For example, a missing "title2"
							// also leaves out teamPrice and bulletin.
							try {
								intent.putExtra("title", teamDetail.getString("title"));
								intent.putExtra("title2", teamDetail.getString("title2"));
								intent.putExtra("teamPrice", teamDetail.getString("teamPrice"));
								
								//多属性
								ArrayList<String> result = new ArrayList<String>();
								JSONArray bulletinArray = teamDetail.getJSONArray("bulletin");
								// haveTypeList is put only when the option array is non-empty.
								// Each option string is read from the "buetin" field of its
								// element.
								if(bulletinArray.length() != 0) {
									intent.putExtra("haveTypeList", true);
									for (int i = 0; i < bulletinArray.length(); i++) {
										JSONObject bulletin = bulletinArray.getJSONObject(i);
										result.add(bulletin.getString("buetin"));
									}
									intent.putStringArrayListExtra("bulletin", result);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							GraphicDetailsActivity.this.startActivity(intent);
							dialog.cancel();
						}
					});
					registerText.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							dialog.cancel();
							Intent intent = new Intent(GraphicDetailsActivity.this,Register.class);
							GraphicDetailsActivity.this.startActivity(intent);				
						}
					});
				} else {
					// These defaults mean a parse failure still starts the deal screen, with an
					// empty title and price and no option list.
					String title="";
					String teamprice="";
					Boolean haveTypeList=false;
					ArrayList<String> result = new ArrayList<String>();
					try {
						title = teamDetail.getString("title");
						teamprice = teamDetail.getString("teamPrice");
						
						//多属性
						JSONArray bulletinArray = teamDetail.getJSONArray("bulletin");
						if(bulletinArray.length() != 0) {
							haveTypeList = true;
							for (int i = 0; i < bulletinArray.length(); i++) {
								JSONObject bulletin = bulletinArray.getJSONObject(i);
								result.add(bulletin.getString("buetin"));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent();
					intent.putExtra("teamid", teamId);
					intent.putExtra("title", title);
					intent.putExtra("teamprice", teamprice);
					// catatype 1 goes to ExpDeal, which gets haveTypeList and, when there are
					// options, the bulletin list. Any other value goes to Deal with only the id,
					// title and price.
					if(catatype==1){
						intent.setClass(GraphicDetailsActivity.this, ExpDeal.class);
						intent.putExtra("haveTypeList", haveTypeList);
						if(haveTypeList) intent.putStringArrayListExtra("bulletin", result);
					}else {
						intent.setClass(GraphicDetailsActivity.this, Deal.class);
					}
					GraphicDetailsActivity.this.startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics library records how long this page is
		// visible.
		StatService.onPageStart(this,"图文详情");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this,"图文详情");
	}
}
