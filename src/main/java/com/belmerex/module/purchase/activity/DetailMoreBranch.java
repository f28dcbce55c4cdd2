/*
 * Shows every branch of one merchant, loaded from the server around the device's current position.
 * onCreate reads the "teamId" extra and, when it is nonzero, calls loadBranches. loadBranches
 * sends the id and the app-wide longitude and latitude to BelmerexApi.getBranchList. Its callback
 * turns the returned "branchlist" into one map per branch, shows the count and hands the maps to a
 * BranchAdapter. onResume and onPause open and close a StatService page record.
 */
package com.belmerex.module.purchase.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.adapter.BranchAdapter;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.BelmerexApi;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailMoreBranch extends Activity{
	
	private ImageView backButton;
	
	private TextView headerText;
	
	private TextView branchNumText;
	
	private ListView branchList;
	
	private BranchAdapter branchAdapter=null;
	
	/**
	 * 0 means no id was passed; then no request is made and the list stays empty.
	 */
	private int teamId=0;
	
	/**
	 * Only assigned when the response has state 1, so a failed or rejected request leaves it null.
	 */
	private JSONArray branchArray=null;
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "商家分店信息");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "商家分店信息");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_morebranch);
		branchNumText=(TextView) findViewById(R.id.detail_morebranch_branchnum);
		branchList=(ListView) findViewById(R.id.detail_morebranch_branchlist);
		backButton=(ImageView) findViewById(R.id.detail_morebranch_back);
		
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		teamId=getIntent().getIntExtra("teamId", 0);
		if(teamId!=0){
			loadBranches();
		}
	}
	
	private void loadBranches(){
		BelmerexApi api=new BelmerexApi();
		api.getBranchList(teamId, BelmeRexApplication.longitude, BelmeRexApplication.latitude, new Callback(){

			@Override
			public void onResult(String response) {
				JSONObject json;
				try {
					json = new JSONObject(response);
					// optInt falls back to 0, so a response without "state" counts as a failure.
					if(json.optInt("state",0)==1){
						branchArray=json.getJSONObject("data").getJSONArray("branchlist");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finally{
					// This runs in finally, so it also runs after a parse error; the null-or-empty
					// check then leaves the screen unchanged.
					if(branchArray!=null&&branchArray.length()>0){
						List<Map<String,Object>> branchData=new ArrayList<Map<String,Object>>();
						for(int i=0;i<branchArray.length();i++){
							Map<String,Object> branch=new HashMap<String,Object>();
							// A bad item is still added, holding only the keys read before the
							// failing one; a branch missing "phone" becomes a map with just
							// "branchName".
							try {
								JSONObject branchItem=branchArray.getJSONObject(i);
								branch.put("branchName", branchItem.getString("branchName"));
								branch.put("phone", branchItem.getString("phone"));
								branch.put("address", branchItem.getString("address"));
								branch.put("lng", branchItem.getDouble("lng"));
								branch.put("lat", branchItem.getDouble("lat"));
								branch.put("distance", branchItem.getString("distance"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							branchData.add(branch);
						}
						// The count includes any such partial entries, because it is the number of
						// array items.
						branchNumText.setText(String.format(getResources().getString(R.string.format_branchnum),branchData.size()));
						branchAdapter=new BranchAdapter(DetailMoreBranch.this,branchData);
						branchList.setAdapter(branchAdapter);
					}
				}
			}
			
		});
	}
	
}
