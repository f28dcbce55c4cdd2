/*
 * Shows a review form for one order, made of a title, a comment box and one rating bar per item
 * listed in the "reviewparameter" extra. The "type" extra steers the form: 1 leaves the bars
 * unrated, 3 makes the form read-only with no submit button, and 2 makes a successful submit
 * return the average rating. Submitting joins item names and ratings into one string and posts it
 * with the comment, team, order and type minus one through BelmerexPostApi.addComment. The parsed
 * reply goes to resultHandler, which finishes on success or re-enables the button.
 */
package com.belmerex.module.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.Logger;
import com.belmerex.common.util.BelmerexPostApi;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论界面
 *
 */
public class Evaluate extends BaseActivity {

	public static final String TAG = "Evaluate";
	// 拼团标题
	private TextView titleText;
	// 输入评论
	private EditText commentInput;
	// 提交按钮
	private Button submitButton;
	// 三种评分项目,不一定全部都有
	private RatingBar ratingOne, ratingTwo, ratingThree;
	// 评论项的容器
	private LinearLayout ratingContainer;
	private String ratingSummary = "";
	// 拼团ID
	private int teamId;
	// 订单ID
	private int orderId;
	// 标题
	private String title = "";
	// 评论内容
	private String reviewContent = "";
	// 评分的项目名
	private ArrayList<String> itemNames = new ArrayList<String>();
	/**
	 * Compared against 1, 2 and 3 below; each value changes rating setup, editability or the
	 * returned result.
	 */
	private int type;
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this,"评价");
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(this,"评价");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluate);
		titleText = (TextView) findViewById(R.id.evaluate_title);
		commentInput = (EditText) findViewById(R.id.evaluate_et);
		submitButton = (Button) findViewById(R.id.evaluate_b);
		ratingContainer = (LinearLayout) findViewById(R.id.evaluate_container);

		loadIntentData();
		bindListeners();
	}

	/**
	 * 加载传递过来的数据
	 */
	private void loadIntentData() {
		Intent intent = getIntent();
		// Both ids default to 0 when absent and are sent as decimal strings on submit.
		teamId = intent.getIntExtra("teamId", 0);
		orderId = intent.getIntExtra("orderId", 0);
		title = intent.getStringExtra("title");
		reviewContent = intent.getStringExtra("reviewcontent");
		// Keeps only the text before the first comma (ASCII or full-width), slash or exclamation
		// mark, so "Hotpot, 4 people" becomes "Hotpot".
		Pattern p = Pattern.compile("[,，/!]+");
		title = p.split(title)[0];
		titleText.setText(title);
		type = intent.getIntExtra("type", 0);

		List<Map<String, String>> reviewValue = (List<Map<String, String>>) intent
				.getSerializableExtra("reviewparameter");
		// With an empty list nothing else is set up: the comment field is not filled and no bars
		// exist, so a submit sends an empty rating string.
		if (reviewValue.size() > 0) {
			commentInput.setText(reviewContent);
			for (int i = 0; i < reviewValue.size(); i++) {
				LinearLayout item = (LinearLayout) LayoutInflater.from(this)
						.inflate(R.layout.item_evaluate, null);
				TextView itemNameText = (TextView) item
						.findViewById(R.id.evaluate_item_text);
				itemNameText.setText(reviewValue.get(i).get("name").toString());
				// Names are stored in inflation order, so itemNames index i pairs with ratingOne,
				// ratingTwo and ratingThree for i = 0, 1 and 2.
				itemNames.add(itemNameText.getText().toString());
				RatingBar rating = (RatingBar) item
						.findViewById(R.id.evaluate_item_rb);
				if (type != 1) {
					// The "value" string is parsed as a float, so "4.5" fills four and a half
					// stars. Type 1 leaves the bars at their layout default.
					rating.setRating(Float.valueOf(reviewValue.get(i).get("value")));
				}

				if (i == 0) {
					ratingOne = rating;
				} else if (i == 1) {
					ratingTwo = rating;
				} else if (i == 2) {
					ratingThree = rating;
				}
				ratingContainer.addView(item);
			}
			// 只读模式:隐藏提交并禁止修改
			if (type == 3) {
				submitButton.setVisibility(View.GONE);
				commentInput.setEnabled(false);
				if (ratingOne != null) {
					ratingOne.setIsIndicator(true);
				}
				if (ratingTwo != null) {
					ratingTwo.setIsIndicator(true);
				}
				if (ratingThree != null) {
					ratingThree.setIsIndicator(true);
				}
			}
		}
	}

	/**
	 * 绑定点击事件监听器
	 */
	private void bindListeners() {
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShortToast("正在提交");
				// Builds "name:rating|name:rating", e.g. "Taste:4.0|Service:5.0"; the trailing "|"
				// is cut below. It starts empty on each tap, so a retry after a failed submit sends
				// only the current ratings.
				ratingSummary = "";
				for (int i = 0; i < itemNames.size(); i++) {
					ratingSummary += itemNames.get(i) + ":";
					if (i == 0) {
						ratingSummary += ratingOne.getRating();
					} else if (i == 1) {
						ratingSummary += ratingTwo.getRating();
					} else if (i == 2) {
						ratingSummary += ratingThree.getRating();
					}
					ratingSummary += "|";
				}
				// With no items the string stays empty and there is nothing to cut.
				if (ratingSummary.length() > 0) {
					ratingSummary = ratingSummary.substring(0,
							ratingSummary.length() - 1);
				}
				// The button is disabled before sending; a failed or unreadable result re-enables
				// it.
				submitButton.setEnabled(false);
				Logger.log(TAG, ratingSummary);
				BelmerexPostApi pztuanapi = new BelmerexPostApi();
				// Team and order ids are sent as strings and the type is shifted down by one, so
				// type 2 is sent as "1".
				pztuanapi.addComment(BelmeRexApplication.username, "" + teamId,
						commentInput.getText().toString(), ratingSummary, ""
								+ (type - 1), "" + orderId, new Callback() {
							@Override
							public void onResult(String json) {
								try {
									JSONObject result = new JSONObject(json);
									Logger.log(TAG, result.toString());
									// The parsed reply is passed to resultHandler as the message
									// object instead of being handled in this callback.
									Message msg = resultHandler.obtainMessage(
											0, result);
									resultHandler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
									showShortToast("提交失败");
									submitButton.setEnabled(true);
								}
							}

						});
			}
		});
		findViewById(R.id.evaluate_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * Handler处理评论返回的结果
	 */
	Handler resultHandler = new Handler() {
		// resultHandler is built with no Looper, so it binds to the thread that creates the
		// activity. handleMessage runs there and can update views and the button.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject result = (JSONObject) msg.obj;
			int state = 0;
			try {
				state = result.getInt("state");
				if (state == 1) {
					JSONObject data = result.getJSONObject("data");
					// Success needs both state 1 and data.issuccess 1. State 1 with any other
					// issuccess shows a failure and allows another try.
					if (data.getInt("issuccess") == 1) {
						// 提交成功
						if (type == 2) {
							Float ratingfValue1 = new Float(0);
							Float ratingfValue2 = new Float(0);
							Float ratingfValue3 = new Float(0);
							if (ratingOne != null) {
								ratingfValue1 = ratingOne.getRating();
							}
							if (ratingTwo != null) {
								ratingfValue2 = ratingTwo.getRating();
							}
							if (ratingThree != null) {
								ratingfValue3 = ratingThree.getRating();
							}
							// Worked example: two items rated 4 and 5 leave the third value at 0,
							// giving (4 + 5 + 0) / 2 = 4.5; three items rated 4, 5 and 3 give 12 /
							// 3 = 4.0. The float goes back under "value" with result code 1.
							Intent intent = new Intent();
							// The average is over the items read: at most three, at least one.
							intent.putExtra("value", (ratingfValue1
									+ ratingfValue2 + ratingfValue3) / Math.max(1, Math.min(itemNames.size(), 3)));
							setResult(1, intent);
						}
						showShortToast("提交成功");
						finish();
					} else {
						showShortToast("提交失败");
						submitButton.setEnabled(true);
					}
				} else {
					// error
					JSONObject error = result.getJSONObject("err");
					String message = error.getString("msg");
					showShortToast(message);
					submitButton.setEnabled(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showShortToast("提交失败");
				submitButton.setEnabled(true);
			}
		}
	};
}
