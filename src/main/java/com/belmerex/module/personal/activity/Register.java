/*
 * Handles the first step of registration: the user enters a mobile number, asks the server for an
 * SMS code and then submits the number with the code. The button handlers check input locally, and
 * sendCode and confirmCode call BelmerexApi and read its JSON reply. A confirmed code hides the
 * phone step and puts RgsFragment3 into the container, with the mobile number as its argument.
 */
package com.belmerex.module.personal.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.util.Callback;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册：手机号和短信验证码，验证通过后由RgsFragment3设置密码
 */
public class Register extends BaseActivity {

	private LinearLayout phoneLayout;
	private EditText phoneEdit, codeEdit;
	private Button getCodeButton, nextButton;

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "注册");
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(this, "注册");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		phoneLayout = (LinearLayout) findViewById(R.id.register_step1);
		phoneEdit = (EditText) findViewById(R.id.register_phone);
		codeEdit = (EditText) findViewById(R.id.register_code);
		getCodeButton = (Button) findViewById(R.id.register_getcode);
		nextButton = (Button) findViewById(R.id.register_next);
		initListeners();
	}

	private void initListeners() {
		findViewById(R.id.register_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = phoneEdit.getText().toString();
				// Accepts exactly eleven digits starting with 13, 14, 15, 17 or 18. For example,
				// 13812345678 passes, while 16812345678 or a number with a leading +86 shows the
				// right_mobile toast.
				if (mobile.matches("^(13|14|15|17|18)\\d{9}$")) {
					sendCode(mobile);
				} else {
					Toast.makeText(Register.this, R.string.right_mobile, Toast.LENGTH_SHORT).show();
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = phoneEdit.getText().toString();
				String code = codeEdit.getText().toString();
				if (!mobile.matches("^(13|14|15|17|18)\\d{9}$")) {
					Toast.makeText(Register.this, R.string.right_mobile, Toast.LENGTH_SHORT).show();
				} else if (code.length() != 6) {
					showShortToast("请输入正确的验证码");
				} else {
					confirmCode(mobile, code);
				}
			}
		});
	}

	/*
	 * 获取验证码，类型3：注册
	 */
	private void sendCode(String mobile) {
		new BelmerexApi().getAuthCodes(mobile, 3, new Callback() {
			@Override
			public void onResult(String result) {
				try {
					JSONObject objResult = new JSONObject(result);
					// State 1 means the request was handled, and then data.issuccess tells whether
					// the SMS went out. Any other state carries the message to show in err.msg.
					int state = objResult.getInt("state");
					if (state == 1) {
						if (objResult.getJSONObject("data").getInt("issuccess") == 1) {
							showShortToast("验证码已发送至您的手机");
						} else {
							showShortToast("获取验证码失败");
						}
					} else {
						showShortToast(objResult.getJSONObject("err").getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/*
	 * 验证码正确后设置密码
	 */
	private void confirmCode(final String mobile, String code) {
		new BelmerexApi().confirmAuthCode(mobile, code, new Callback() {
			@Override
			public void onResult(String result) {
				try {
					JSONObject objResult = new JSONObject(result);
					if (objResult.getInt("state") == 1) {
						// mobile is final so that this callback can hand it on to the password
						// step.
						showPasswordStep(mobile);
					} else {
						showShortToast(objResult.getJSONObject("err").getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showPasswordStep(String mobile) {
		RgsFragment3 fragment = new RgsFragment3();
		Bundle args = new Bundle();
		args.putString("mobile", mobile);
		fragment.setArguments(args);
		// Hiding the phone step leaves RgsFragment3, which gets the number under its "mobile"
		// argument, as the visible step.
		phoneLayout.setVisibility(View.GONE);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.register_container, fragment).commit();
	}

}
