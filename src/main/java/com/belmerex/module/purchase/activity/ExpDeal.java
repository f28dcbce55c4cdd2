/*
 * Checkout for a mail-order deal. onCreate reads the deal extras and builds either one quantity
 * row per "bulletin" type or a single plus/minus field; either way it keeps num and the total
 * price up to date. A background thread then loads the address list and messages the handler,
 * which shows the default address and only then wires the address and submit clicks. Submit posts
 * expressBuy, and handleOrderResult opens Pay with the new order id, the fare and the order
 * details. onActivityResult takes an address picked in MyAddress.
 */
package com.belmerex.module.purchase.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.AddressApi;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.Logger;
import com.belmerex.common.util.PriceFormatter;
import com.belmerex.common.util.BelmerexPostApi;
import com.belmerex.module.personal.activity.MyAddress;
import com.valtarel.belmerex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpDeal extends Activity{
	/**
	 * One entry per bulletin string, in the same order; only built when haveTypeList is true.
	 */
	private ArrayList<TypeItem> typeItems;
	
	private TextView titleText;
	private TextView teamPriceText;
	private TextView totalText;
	private TextView addressText;
	private LinearLayout numLayout;
	private LinearLayout numListLayout;
	private LinearLayout addressLayout;
	private LinearLayout unusedLayout;
	private Button submitButton;
	
	private String teamPrice,address;
	private JSONArray addressList;
	/**
	 * Set from getBooleanExtra, so it is non-null after onCreate, and it is unboxed wherever it is
	 * tested.
	 */
	private Boolean haveTypeList;
	private ArrayList<String> bulletinList;
	/**
	 * Total quantity: in single mode it is the field's value; in type mode it is the sum of all
	 * rows.
	 */
	private int num;
	/**
	 * Stays 0 until a default address is found or an address is picked.
	 */
	private int addressId;
	private int teamId;
	private String title;
	private int orderId;
	
	/**
	 * Sent to Pay as "catatype".
	 */
	private final int sourceType=1;/**标记团购类型*/
	
	private AddressApi dataLoader =new AddressApi();
	/**
	 * Created with the activity, on its thread, so handleMessage can touch views after the
	 * background load.
	 */
	Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
              super.handleMessage(msg);
              // Takes the first entry with def==1; entries that throw are skipped, and if none
              // matches, addressText and addressId are left as they were.
              if(addressList!=null){
				for(int i=0;i<addressList.length();i++){
		        	try {
		        		JSONObject addressOne=addressList.getJSONObject(i);
		        		if(addressOne.getInt("def")==1){
		        			addressId=addressOne.getInt("addressid");
		        			address=addressOne.getString("realname")
									+" "+addressOne.getString("mobile")
									+" "+addressOne.getString("area")
									+"，"+addressOne.getString("address");
		        			addressText.setText(address);
		        			break;
		        		}
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        	}
		        }
              }
              addressLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(ExpDeal.this,MyAddress.class);
					intent.putExtra("fromExpDeal", true);
					// Request code 0; onActivityResult only uses results with resultCode 1.
					startActivityForResult(intent,0);
				}
              });
              
            submitButton.setOnClickListener(new View.OnClickListener(){
  				@Override
  				public void onClick(View v) {
  				// An empty address text blocks the order with a toast.
  				if("".equals(addressText.getText().toString())){
     				Toast.makeText(ExpDeal.this,"请填写收货地址",Toast.LENGTH_SHORT).show();
  				}else{
  					String bulletinStr="";
  					if(haveTypeList){
  						String typeInfo="";
						/**---- 遍历各类型条目 -----*/
						for(int i=0;i<typeItems.size();i++){
							TypeItem typeItem=typeItems.get(i);
							// Only nonzero rows count, joined by "|" with the trailing bar cut:
							// rows A=2, B=0 and C=1 give "A,数量:2|C,数量:1".
							if(typeItem.getCount()!=0){
								typeInfo+=typeItem.getItemInfo()+"|";
							}
						}
						Logger.debug("ExpDeal", "bullentin:"+typeInfo);
						// If every count is 0, bulletinStr stays empty.
						if(typeInfo.length()>0){
							bulletinStr=typeInfo.substring(0,typeInfo.length()-1);
						}
  					}
  					
  					BelmerexPostApi api= new BelmerexPostApi();
  					// Every value is sent as a string, with num as it stands at click time.
  					api.expressBuy(
  							BelmeRexApplication.username, 
  							String.valueOf(teamId), 
  							String.valueOf(num), 
  							String.valueOf(addressId), 
  							bulletinStr, 
  							new com.belmerex.common.util.Callback(){
								@Override
								public void onResult(String response) {
									handleOrderResult(response);
								}
  							}
  					);
  				}//end else
  				}
  			});
        }
  };
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "提交邮购订单");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "提交邮购订单");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_express);
        
		titleText=(TextView) findViewById(R.id.expdeal_title);
		teamPriceText=(TextView) findViewById(R.id.expdeal_teamprice);
		totalText=(TextView) findViewById(R.id.expdeal_total);
		addressText=(TextView) findViewById(R.id.expdeal_addr);
		numLayout=(LinearLayout) findViewById(R.id.expdeal_numlayout);
		numListLayout=(LinearLayout) findViewById(R.id.expdeal_numlist_layout);
		addressLayout=(LinearLayout) findViewById(R.id.expdeal_addrlayout);
		submitButton=(Button) findViewById(R.id.expdeal_submit);
        
        Intent intent=getIntent();
		teamId=intent.getIntExtra("teamid", 0);
        title=intent.getStringExtra("title");
        teamPrice=intent.getStringExtra("teamprice");
        haveTypeList=intent.getBooleanExtra("haveTypeList",false);
        bulletinList=intent.getStringArrayListExtra("bulletin");
        
        findViewById(R.id.expdeal_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
        titleText.setText(title);
        // PriceFormatter is only for display; the arithmetic below parses the raw teamPrice
        // string.
        teamPriceText.setText(String.format(getResources().getString(R.string.format_yuan_s),PriceFormatter.format(teamPrice)));
        /*
         * 依据是否有list加入控件
         */
        if(haveTypeList){
        	numLayout.setVisibility(View.GONE);
        	typeItems=new ArrayList<TypeItem>();
			/**
			 * 加入List Item View;
			 */
			for(int i=0;i<bulletinList.size();i++){
				TypeItem item=new TypeItem(bulletinList.get(i));
				numListLayout.addView(item.getView());
				typeItems.add(item);
			}
        }
        else{
        	numLayout.setVisibility(View.VISIBLE);
        	
        	final ImageView subtractButton=(ImageView) findViewById(R.id.expdeal_subtract);
    		final ImageView addButton=(ImageView) findViewById(R.id.expdeal_add);
    		
        	final EditText numInput=(EditText) findViewById(R.id.expdeal_num);
        	// Set before the watcher is added, so this first "0" does not trigger it.
        	numInput.setText("0");
        	
    		/**减1监听器*/
    		subtractButton.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View arg0) {
    				int count=Integer.parseInt(numInput.getText().toString());
    				if(count!=0){
    					// setText fires the watcher, which recomputes num and the total again from
    					// the new value.
    					numInput.setText(String.valueOf(--count));
    					double total=count*Double.parseDouble(teamPrice);
    					totalText.setText(String.format("%.2f元", total));
    				}
    			}	
    		});
    		/**加1监听器*/
    		addButton.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View arg0) {
    				// No total is computed here; the watcher does it when the text changes.
    				int count=Integer.parseInt(numInput.getText().toString())+1;
    				numInput.setText(String.valueOf(count));
    			}	
    		});
    		/**输入框内容变化监听器*/
    		numInput.addTextChangedListener(new TextWatcher(){
    			
    			@Override
    			public void onTextChanged(CharSequence s, int arg1, int arg2,int arg3) {
    				// Clearing the field, or a count too long for int, puts "0" back, which fires
    				// this watcher again; the outer call then parses "0".
    				if(s.length()==0||s.length()>9){
    					numInput.setText("0");
    				}
    				// For example, "3" at teamPrice "12.5" gives num 3 and shows "37.50元".
    				num=Integer.parseInt(numInput.getText().toString());
    				
    				Logger.debug("ExpDeal", "teamprice"+teamPrice);
    				double total=num*Double.parseDouble(teamPrice);
    				Logger.debug("ExpDeal", "sub"+total);
    				totalText.setText(String.format("%.2f元", total));
    			}
    			@Override
			    public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
    			}
				@Override
			    public void afterTextChanged(Editable arg0) {
			    }
    		});
        }//end else
        
    	// getAddressList returns its JSON directly, so it runs off the UI thread; the message is
    	// sent whatever the outcome.
    	new Thread(new Runnable(){
			@Override
			public void run() {
				JSONObject json;
				try {
					json= dataLoader.getAddressList(
		        			BelmeRexApplication.username
		        			);
					// A null result (the request failed) leaves addressList null; the message
					// below still wires the click listeners.
					if(json!=null)addressList=json.getJSONObject("data").getJSONArray("addresslist");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendMessage(handler.obtainMessage());
			}
    	}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result of 1 carries "addressid" and "address"; any other result keeps the current
		// address.
		if(resultCode==1){
			addressId=data.getIntExtra("addressid", 0);
			address=data.getStringExtra("address");
			addressText.setText(address);
		}
	}
	
	/**
	 * 处理返回结果
	 */
	private void handleOrderResult(String response){
		try {
			JSONObject result=new JSONObject(response);
			// State 1 leads to Pay; any other state shows the server's err.msg.
			if(result.getInt("state")==1){
				Intent payIntent=new Intent(ExpDeal.this,Pay.class);
				payIntent.putExtra("catatype", sourceType);
				payIntent.putExtra("haveTypeList", haveTypeList);
				if(haveTypeList){
					String typeInfo="";
					for(int i=0;i<typeItems.size();i++){
						TypeItem typeItem=typeItems.get(i);
						// Unlike the submitted bulletin string, each entry here is trimmed and the
						// trailing "|" is kept.
						if(typeItem.getCount()>0){
							typeInfo+=typeItem.getItemInfo().trim()+"|";
						}
					}
					Logger.debug("ExpDeal", "typeInfo:"+typeInfo);
					payIntent.putExtra("typeInfo",typeInfo);
				}
				payIntent.putExtra("addr", address);
				Logger.debug("ExpDeal", "payIntent-addr:"+address);
    				
				// A missing "orderid" or "fare" throws into the catch below, so neither Pay nor a
				// toast appears.
				orderId=result.getJSONObject("data").getInt("orderid");
				payIntent.putExtra("fromOrder",false);
				payIntent.putExtra("orderid", orderId);
				payIntent.putExtra("title", title);
				payIntent.putExtra("teamprice", teamPrice);
				// num goes to Pay as a string, while fare is a double.
				payIntent.putExtra("num", String.valueOf(num));
				payIntent.putExtra("fare", result.getJSONObject("data").getDouble("fare"));
				Logger.debug("ExpDeal", "ayIntent-num:"+num);
				
				startActivity(payIntent);
			}
			else{
				Toast.makeText(this, result.getJSONObject("err").getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 封装一个类表示TypeItem；
	 */
	private class TypeItem{
		/**
		 * One quantity row for one type; its watcher recomputes the shared num over all typeItems,
		 * not just this row.
		 */
		View rootView;
		TextView typeText;
		EditText numEdit;
		ImageView subtractButton;
		ImageView addButton;
		String itemName;
		
		public TypeItem(String itemName){
			this.itemName=itemName;
			rootView=LayoutInflater.from(ExpDeal.this).inflate(R.layout.item_expdeal_num, null);
			typeText=(TextView) rootView.findViewById(R.id.item_expdeal_type);
			numEdit=(EditText) rootView.findViewById(R.id.item_expdeal_num);
			subtractButton=(ImageView) rootView.findViewById(R.id.item_expdeal_subtract);
			addButton=(ImageView) rootView.findViewById(R.id.item_expdeal_add);
			
			typeText.setText(itemName);
			// Set before the watcher is attached, so building a row does not trigger a recount.
			numEdit.setText("0");
			numEdit.setSelection(numEdit.getText().length());
			subtractButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int count=Integer.parseInt(numEdit.getText().toString());
					if(count!=0){
						count--;
						numEdit.setText(String.valueOf(count));
					}
				}
			});
			addButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int count=Integer.parseInt(numEdit.getText().toString())+1;
					numEdit.setText(String.valueOf(count));
				}
			});
			numEdit.addTextChangedListener(new TextWatcher(){
				@Override
	    			public void onTextChanged(CharSequence s, int arg1, int arg2,int arg3) {
	    				// A count too long for int is put back to "0" too.
	    				if(s.length()==0||s.length()>9){
	    					numEdit.setText("0");
	    				}
	    				// Keeps the cursor at the end, also after the field is put back to "0".
	    				numEdit.setSelection(numEdit.getText().length());
	    				
	    				// Sums every row: counts 2 and 1 at teamPrice "10" give num 3 and
	    				// "30.00元".
	    				num=0;
	    				for(int i=0;i<typeItems.size();i++){
	    					num+=typeItems.get(i).getCount();
	    					Logger.debug("ExpDeal", "typeEditListen-num:"+num);
	    				}
	    				double total=num*Double.parseDouble(teamPrice);
	    				Logger.debug("ExpDeal", "parseTeamprice:"+Double.parseDouble(teamPrice));
	    				Logger.debug("ExpDeal", "num:"+num+"--teamprice:"+teamPrice+"--sub:"+total);
	    				totalText.setText(String.format("%.2f元", total));
	    			}
	    			@Override
				    public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
	    			}
					@Override
				    public void afterTextChanged(Editable arg0) {
				    }
	    		});
		}
		
		public View getView(){
			return rootView;
		}
		public int getCount(){
			// Relies on the field always holding digits; the watcher puts "0" back when it is
			// emptied or too long for int.
			return Integer.parseInt(numEdit.getText().toString());
		}
		public String getItemInfo(){
			// The format is "name,数量:count", used both in the submitted bulletin and in Pay's
			// typeInfo.
			String itemInfo=itemName+",数量:"+numEdit.getText();
			Logger.debug("ExpDeal", "getItemInfo:"+itemInfo);
			return itemInfo;
		}
	}
}
