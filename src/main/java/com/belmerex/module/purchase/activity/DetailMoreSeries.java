/*
 * Shows a deal's details, all taken from intent extras: the group and market prices, plus two
 * string lists rendered as a heading and a two-column table each. The buy button checks the
 * app-wide username. If it matches the empty literal, it shows a login or register dialog, and its
 * login choice forwards the deal's id, image, titles and price to Login. Otherwise it opens Deal
 * with the id, title and price. Pause and resume mark a StatService page.
 */
package com.belmerex.module.purchase.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.module.personal.activity.Login;
import com.belmerex.module.personal.activity.Register;
import com.valtarel.belmerex.R;

import java.util.ArrayList;

public class DetailMoreSeries extends Activity{
	
	private ImageView backButton=null;
	
	private TextView titleText=null;
	private TextView detailText=null;
	private TableLayout detailTable1=null,detailTable2=null;
	
	private TextView teamPriceText=null,marketPriceText=null;
	private String teamPrice="",marketPrice="";
	private Button buyButton=null;
	
	private int teamId=0;
	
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
		setContentView(R.layout.activity_detail_moreseries);
		
		backButton=(ImageView) findViewById(R.id.moreseries_back);
		titleText=(TextView) findViewById(R.id.moreseries_text1);
		detailText=(TextView) findViewById(R.id.moreseries_text2);
		detailTable1=(TableLayout) findViewById(R.id.moreseries_table1);
		detailTable2=(TableLayout) findViewById(R.id.moreseries_table2);
		teamPriceText=(TextView) findViewById(R.id.moreseries_teamprice);
		marketPriceText=(TextView) findViewById(R.id.moreseries_marketprice);
		buyButton=(Button) findViewById(R.id.moreseries_buy);
		
		// Final so that the click listeners can read the title and image extras when they are
		// clicked.
		final Intent sourceIntent=getIntent();
		teamId=sourceIntent.getIntExtra("teamId", 0);
		teamPrice=sourceIntent.getStringExtra("teamPriceIntent");
		marketPrice=sourceIntent.getStringExtra("marketPriceIntent");
		ArrayList<String> detailList1=sourceIntent.getStringArrayListExtra("detailInfoList0");
		ArrayList<String> detailList2=sourceIntent.getStringArrayListExtra("detailInfoList1");
		
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		buyButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// This compares references, not contents, so it only matches when username is the
				// same string object as the literal.
				if(BelmeRexApplication.username==""){
			    	/*
					 * 进入Dialog
					 */
					LayoutInflater dialogInflater=LayoutInflater.from(DetailMoreSeries.this);
			    	View dialogView=dialogInflater.inflate(R.layout.dialog_login, null);
			    	final Dialog dialog=new Dialog(DetailMoreSeries.this,R.style.dialog_style);
			    	dialog.setContentView(dialogView);
			    	// Lets a tap outside the dialog dismiss it without choosing either option.
			    	dialog.setCanceledOnTouchOutside(true);
			    	dialog.show();
			    	Window dialogWindow = dialog.getWindow();
			    	WindowManager.LayoutParams params = dialogWindow.getAttributes();
			    	params.width=WindowManager.LayoutParams.WRAP_CONTENT;
			    	params.height=WindowManager.LayoutParams.WRAP_CONTENT;
			    	dialogWindow.setAttributes(params);
			    	
			    	/*
			    	 * Login or Register
			    	 */
			    	TextView loginText=(TextView) dialogView.findViewById(R.id.dialog_login_text2);
			    	TextView registerText=(TextView) dialogView.findViewById(R.id.dialog_login_text3);
			    	loginText.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(DetailMoreSeries.this,Login.class);
							// Login gets from=1 plus the deal's data; note that the key here is
							// lowercase "teamid", while this screen reads "teamId".
							intent.putExtra("from", 1);
							intent.putExtra("teamid", teamId);
							intent.putExtra("teamImage", sourceIntent.getStringExtra("teamImage"));
							intent.putExtra("title", sourceIntent.getStringExtra("title"));
							intent.putExtra("title2", sourceIntent.getStringExtra("title2"));
							intent.putExtra("teamPrice", teamPrice);
							startActivity(intent);
							// Cancelled after the launch, so the dialog is not left over this
							// screen when the user comes back.
							dialog.cancel();
						}
			    	});
			    	registerText.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(DetailMoreSeries.this,Register.class);
							startActivity(intent);
							dialog.cancel();
						}
			    	});
				}
				else{
					// A logged-in user goes straight to Deal, with the price under the key
					// "teamprice".
					Intent intent=new Intent(DetailMoreSeries.this,Deal.class);
					intent.putExtra("teamid", teamId);
					intent.putExtra("title", sourceIntent.getStringExtra("title"));
					intent.putExtra("teamprice", teamPrice);
					startActivity(intent);
				}
			}
			
		});
		
		teamPriceText.setText(String.format(getResources().getString(R.string.format_yuan_s), teamPrice));
		marketPriceText.setText(String.format(getResources().getString(R.string.format_yuan_s), marketPrice));
		// setFlags replaces the paint's whole flag set with just strike-through.
		marketPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		// Element 0 is the heading and the rest are label/value pairs; the list must be non-null
		// and non-empty, or get(0) throws.
		titleText.setText(detailList1.get(0));
		// The row count rounds down: with size 6 there are 2 rows from indexes 1 to 4, and the
		// unpaired element 5 is not shown; with size 1 there are no rows.
		for(int i=0;i<(detailList1.size()-1)/2;i++){
        	TextView tx1=new TextView(this);
        	TextView tx2=new TextView(this);
        	tx1.setText(detailList1.get(i*2+1));
        	tx1.setPadding(0,5,0,0);
        	tx2.setText(detailList1.get(i*2+2));
        	// The label gets only a small top padding, while the value also gets 30px on each side
        	// to part it from the label.
        	tx2.setPadding(30,5,30,0);
        	TableRow tableRow=new TableRow(this);
        	tableRow.addView(tx1);
        	tableRow.addView(tx2);
        	detailTable1.addView(tableRow);
        }
		
		// The second list has the same heading-plus-pairs layout as the first.
		detailText.setText(detailList2.get(0));
		for(int i=0;i<(detailList2.size()-1)/2;i++){
        	TextView tx1=new TextView(this);
        	TextView tx2=new TextView(this);
        	tx1.setText(detailList2.get(i*2+1));
        	tx1.setPadding(0,5,0,0);
        	// Unlike the first table, "<br/>" tags in values become real line breaks here.
        	tx2.setText(detailList2.get(i*2+2).replaceAll("<br/>", "\n"));
        	tx2.setPadding(30,5,30,0);
        	TableRow tableRow=new TableRow(this);
        	tableRow.addView(tx1);
        	tableRow.addView(tx2);
        	detailTable2.addView(tableRow);
	    }
	}
}
