/*
 * Edits the user name. The field starts with the "showname" extra, and submitName, reached by the
 * confirm button or the keyboard's Go action, rejects an empty or unchanged name before posting
 * the new one through BelmerexPostApi. handleSubmitResult then stores the returned names in
 * BelmeRexApplication and preferences and finishes with result code 1, or it shows the error and
 * re-enables the button.
 */
package com.belmerex.module.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.Logger;
import com.belmerex.common.util.BelmerexPostApi;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户名
 *
 */
public class ChangeName extends BaseActivity {
	private static final String TAG = "ChangeName";
	// 返回
	protected ImageView backButton;
	// 输入用户名
	protected EditText nameInput;
	// 提交
	protected Button confirmButton;

	/**
	 * This is null when the extra is absent; in that case any non-empty name counts as changed.
	 */
	private String oldName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_nickname);
		backButton = (ImageView) findViewById(R.id.change_name_back);
		nameInput = (EditText) findViewById(R.id.change_name_et);
		confirmButton = (Button) findViewById(R.id.change_name_b);
		oldName = getIntent().getStringExtra("showname");
		nameInput.setText(oldName);
		bindListeners();
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitName();
			}
		});
		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				// Only the Go action is handled and consumed. Returning false for other actions
				// leaves them to the editor's default handling.
				if(actionId == EditorInfo.IME_ACTION_GO){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					submitName();
					flag = true;
				}
				return flag;
			}
		});
	}

	/**
	 * 提交新的用户名
	 */
	public void submitName() {
		String newName = nameInput.getText().toString();
		if(TextUtils.isEmpty(newName)){
			showShortToast("用户名不能为空");
			return;
		}
		// The comparison is exact, so "Ann " differs from "Ann" and is submitted.
		if(newName.equals(oldName)){
			showShortToast("新旧用户名相同");
			return;
		}
		// The button is off while the request is out, so further taps send nothing.
		confirmButton.setEnabled(false);
		BelmerexPostApi pztuanapi = new BelmerexPostApi();
		pztuanapi.changeUsername(newName,new Callback(){

			@Override
			public void onResult(String result) {
				handleSubmitResult(result);
			}
			
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this,"改变用户名");
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(this,"改变用户名");
	}
	/**
	 * 处理修改用户名的结果
	 * @param json 接口返回的JSON
	 */
	public void handleSubmitResult(String json) {
		Logger.log(TAG, json);
		try {
			JSONObject result = new JSONObject(json);
			int state = result.getInt("state");
			if(state == 1){
				// Each chained assignment updates the global and a local at once. The server's
				// returned name, not the typed text, goes back under "name", and the returned
				// username is the one saved.
				String username = BelmeRexApplication.username = result.getJSONObject("data").getString("username");
				String showName = BelmeRexApplication.nickname = result.getJSONObject("data").getString("name");
				Intent intent = new Intent();
				intent.putExtra("name", showName);
				setResult(1, intent);
				showShortToast("提交成功");
				SharedPreferences sp = getSharedPreferences("pz_sp", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("username", username);
				// commit writes synchronously, so "username" in "pz_sp" holds the server's value
				// before finish runs.
				editor.commit();
				finish();
			}else{
				// Any state other than 1 must carry err.msg. If it is missing, the JSONException
				// path below shows the generic failure and re-enables the button.
				String message = result.getJSONObject("err").getString("msg");
				showShortToast(message);
				confirmButton.setEnabled(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showShortToast("提交失败");
			confirmButton.setEnabled(true);
		}
	}

}
