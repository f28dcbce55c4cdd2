/*
 * A two-step password recovery screen: the user enters a phone number and requests an SMS code,
 * then enters the code and a new password twice. The two steps are two layouts inside one
 * activity, and exactly one of them is visible at a time. sendCode shows the second step only
 * after the server confirms the code was sent. Submitting posts the stored phone number, the code
 * and both passwords. handleResetResult then parses the reply and, on success, logs the user out
 * and closes the screen.
 */
package com.belmerex.module.personal.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.util.BelmerexPostApi;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPsw extends Activity {

	private EditText phoneEdit, codeEdit, pswEdit, repswEdit;
	private Button getCodeButton, submitButton;
	private LinearLayout getCodeLayout, setPswLayout;
	/**
	 * Set from the phone field on each get-code click and reused on submit, so the reset uses the
	 * number the code was requested for.
	 */
	private String phone;

	@Override
	protected void onPause() {
		super.onPause();
		// The page label must match the one passed to onPageStart so the statistics pair up.
		StatService.onPageEnd(this, "找回密码");
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(this, "找回密码");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpsw);
		getCodeLayout = (LinearLayout) findViewById(R.id.findpsw_getcode);
		phoneEdit = (EditText) findViewById(R.id.findpsw_getcode_phone);
		getCodeButton = (Button) findViewById(R.id.findpsw_getcode_getcode);
		setPswLayout = (LinearLayout) findViewById(R.id.findpsw_setpsw);
		codeEdit = (EditText) findViewById(R.id.findpsw_setpsw_code);
		pswEdit = (EditText) findViewById(R.id.findpsw_setpsw_psw);
		repswEdit = (EditText) findViewById(R.id.findpsw_setpsw_repsw);
		submitButton = (Button) findViewById(R.id.findpsw_setpsw_btn);
		initListeners();
		// The screen always opens on the phone step, with the password layout gone.
		showPhoneStep();
	}

	private void initListeners() {
		findViewById(R.id.findpsw_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FindPsw.this.finish();
			}
		});
		getCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phone = phoneEdit.getText().toString();
				if (phone.length() == 0) {
					Toast.makeText(FindPsw.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				} else {
					// Accepts exactly 11 digits starting with 13, 14, 15, 17 or 18. For example,
					// 13812345678 passes, while 16812345678 or a 10-digit number gets the error
					// toast.
					if (phone.matches("^(13|14|15|17|18)\\d{9}$")) {
						sendCode(phone);
					} else {
						Toast.makeText(FindPsw.this, "请输入正确的手机号", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeEdit.getText().toString();
				String psw = pswEdit.getText().toString();
				String repsw = repswEdit.getText().toString();
				// Only emptiness is checked, in this order, and only the first missing field is
				// reported. Both password strings are sent as entered.
				if (code.length() == 0) {
					Toast.makeText(FindPsw.this, "请输入短信验证码", Toast.LENGTH_SHORT)
							.show();
				} else if (psw.length() == 0) {
					Toast.makeText(FindPsw.this, "请设置密码", Toast.LENGTH_SHORT)
							.show();
				} else if (repsw.length() == 0) {
					Toast.makeText(FindPsw.this, "请确认密码", Toast.LENGTH_SHORT)
							.show();
				} else {
					resetPassword(phone, code, psw, repsw);
				}
			}
		});
	}

	private void sendCode(String phone) {
		BelmerexApi api = new BelmerexApi();
		api.getAuthCodes(phone, 2, new Callback() {
			@Override
			public void onResult(String result) {
				try {
					JSONObject objResult = new JSONObject(result);
					// The response envelope uses state 1 for data and state 2 for an error whose
					// msg is shown verbatim. Any other state, or an issuccess other than 1 or 2,
					// gives no feedback.
					int state = objResult.getInt("state");
					if (state == 2) {
						JSONObject objErr = objResult.getJSONObject("err");
						Toast.makeText(FindPsw.this, objErr.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					} else if (state == 1) {
						JSONObject objData = objResult.getJSONObject("data");
						int issuccess = objData.getInt("issuccess");
						if (issuccess == 2) {
							Toast.makeText(FindPsw.this, "获取验证码失败",
									Toast.LENGTH_SHORT).show();
						} else if (issuccess == 1) {
							Toast.makeText(FindPsw.this, "验证码已发送至您的手机",
									Toast.LENGTH_SHORT).show();
							// The phone step is hidden only here, so a failed send leaves the user
							// free to edit the number and retry.
							showPasswordStep();
						}
					}
				} catch (JSONException e) {
					// Malformed JSON is only logged, and the screen stays where it was.
					e.printStackTrace();
				}
			}
		});
	}

	private void resetPassword(String mobile, String authCode, String psw, String reset_psw) {
		BelmerexPostApi api = new BelmerexPostApi();
		api.forgetPassword(mobile, authCode, psw, reset_psw, new Callback() {
			@Override
			public void onResult(String result) {
				handleResetResult(result);
			}
		});
	}

	private void handleResetResult(String result) {
		try {
			JSONObject objResult = new JSONObject(result);
			int state = objResult.getInt("state");
			// Same envelope as the send-code reply, except that any issuccess other than 1 counts
			// as failure.
			if (state == 1) {
				JSONObject data = objResult.getJSONObject("data");
				int issuccess = data.getInt("issuccess");
				if (issuccess == 1) {
					Toast.makeText(FindPsw.this, "新密码设置成功",
							Toast.LENGTH_SHORT).show();
					// After a successful reset the stored login flag and the in-memory username are
					// cleared, so the user must sign in again with the new password.
					SharedPreferences sp = FindPsw.this.getSharedPreferences("pz_sp", Activity.MODE_PRIVATE);
					sp.edit().putBoolean("newislogin", false).commit();
					BelmeRexApplication.username = "";
					FindPsw.this.finish();
				} else {
					Toast.makeText(FindPsw.this, "设置失败",
							Toast.LENGTH_SHORT).show();
				}
			} else if (state == 2) {
				JSONObject err = objResult.getJSONObject("err");
				Toast.makeText(FindPsw.this, err.getString("msg"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// A parse failure leaves the activity open with no message.
			e.printStackTrace();
		}
	}

	private void showPhoneStep() {
		// Each step method sets both layouts so the two can never be visible together.
		getCodeLayout.setVisibility(View.VISIBLE);
		setPswLayout.setVisibility(View.GONE);
	}

	private void showPasswordStep() {
		setPswLayout.setVisibility(View.VISIBLE);
		getCodeLayout.setVisibility(View.GONE);
	}

}
