/*
 * Collects a password and its confirmation, checks them locally, then sends them to the register
 * call with the mobile number from the fragment arguments and the application's cityId. On a state
 * 1 reply it stores the mobile number and the returned username in BelmeRexApplication's static
 * fields and opens MainActivity on tab 2. On state 2 it shows the server's message in the same
 * error text that the local checks use.
 */
package com.belmerex.module.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.module.MainActivity;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RgsFragment3 extends Fragment {

	/**
	 * Both password fields are set on each click and read again by submitRegistration, so the
	 * request carries the values from the click that passed validation.
	 */
	private String confirmPassword;
	private EditText confirmEdit;
	private EditText passwordEdit;
	private Button submitButton;
	private TextView errorText;
	private String password;
	private String mobile;
	private JSONObject responseJson;

	@Override
	public void onResume() {
		super.onResume();
		// The same page label is passed to onPageEnd in onPause, so start and end are reported
		// under one name.
		StatService.onPageStart(getActivity(), "设置密码");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "设置密码");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rgs_fragment3, null);

		initReferences(rootView);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				password = passwordEdit.getText().toString();
				confirmPassword = confirmEdit.getText().toString();

				// Checks run in a fixed order and stop at the first failure: empty password, fewer
				// than 6 characters, empty confirmation, then mismatch. For example "abc12" fails
				// on length before the confirmation is looked at.
				int passLen = password.length();
				if (passLen == 0) {
					errorText.setText("请设置密码");
					errorText.setVisibility(View.VISIBLE);
				} else if (passLen < 6) {
					errorText.setText("密码至少为6位哦！");
					errorText.setVisibility(View.VISIBLE);
				} else if (confirmPassword.length() == 0) {
					errorText.setText("请确认密码");
					errorText.setVisibility(View.VISIBLE);
				} else if (!password.equals(confirmPassword)) {
					errorText.setText("两次输入的密码不同");
					errorText.setVisibility(View.VISIBLE);
				} else {
					// The mobile number is read only after validation passes, so the fragment must
					// have been given arguments holding a "mobile" string.
					mobile = getArguments().getString("mobile");
					submitRegistration();
				}
			}
		});

		return rootView;
	}

	protected void submitRegistration() {
		BelmerexApi api = new BelmerexApi();
		api.register(mobile, password, confirmPassword, BelmeRexApplication.cityId,
				new Callback() {

					@Override
					public void onResult(String responseText) {
						try {
							responseJson = new JSONObject(responseText);
							// Only states 1 and 2 change the screen. Any other state, or a reply
							// that fails to parse, leaves the form as it was with no message.
							int state = responseJson.getInt("state");
							if (state == 2) {
								errorText.setText(responseJson.getJSONObject(
										"err").getString("msg"));
								errorText.setVisibility(View.VISIBLE);
							} else if (state == 1) {
								errorText.setVisibility(View.GONE);
								// 注册成功
								BelmeRexApplication.mobile = mobile;
								BelmeRexApplication.username = responseJson
										.getJSONObject("data").getString(
												"username");
								// The user may have left the screen before the reply; the fragment
								// then has no activity to start MainActivity from.
								if (getActivity() == null) {
									return;
								}

								Intent intent = new Intent(getActivity(),
										MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
								intent.putExtra("showTab", 2);
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void initReferences(View rootView) {
		passwordEdit = (EditText) rootView.findViewById(R.id.fragment3_pass);
		confirmEdit = (EditText) rootView.findViewById(R.id.fragment3_repass);
		errorText = (TextView) rootView.findViewById(R.id.fragmint3_err);
		submitButton = (Button) rootView.findViewById(R.id.fragment3_btn);
	}

}
