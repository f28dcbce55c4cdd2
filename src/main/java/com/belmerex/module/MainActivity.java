/*
 * Hosts the four-tab main screen. Four fragments are created once and kept for the life of the
 * activity; the container switches between them by hiding the visible one and adding or showing
 * the target. onCreate inflates the layout, then initData finds the tab views, starts the update
 * check and picks the start tab from saved state or the launch intent before calling switchTab.
 * switchTab is the path for every tab change: it swaps fragments, rebuilds the action bar for that
 * tab and marks only the chosen tab view as selected. currentTab and currentFragment together
 * record what is on screen.
 */
package com.belmerex.module;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.AppUpdater;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.Logger;
import com.belmerex.config.ApiConfig;
import com.belmerex.module.around.activity.AroundFragment;
import com.belmerex.module.around.activity.MapAll;
import com.belmerex.module.more.activity.MoreFragment;
import com.belmerex.module.personal.activity.PersonalFragment;
import com.belmerex.module.purchase.activity.BuyFragment;
import com.belmerex.module.purchase.activity.CityList;
import com.belmerex.module.purchase.activity.Search;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class MainActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Tab indices double as the "showTab" intent extra and saved value, and as the type passed to
	 * updateActionBar.
	 */
	public static final int TAB_BUY = 0;

	public static final int TAB_AROUND = 1;

	public static final int TAB_PERSONAL = 2;

	public static final int TAB_MORE = 3;

	private int currentTab = TAB_BUY;

	private static final String TAG = "MainActivity";

	/**
	 * Time in milliseconds of the last back press that showed the exit dialog; it starts at 0, so
	 * the first press always shows the dialog.
	 */
	private long lastBackTime = 0;

	/**
	 * True until the first fragment has been added, since that first add has nothing visible to
	 * hide.
	 */
	private boolean isFirstShow = true;

	private Context context;

	// 标签 图标
	private RelativeLayout buyTab;
	private RelativeLayout aroundTab;
	private RelativeLayout personalTab;
	private RelativeLayout moreTab;

	// 四个页面
	private BuyFragment buyFragment = new BuyFragment();
	private AroundFragment aroundFragment = new AroundFragment();
	private PersonalFragment personalFragment = new PersonalFragment();
	private MoreFragment moreFragment = new MoreFragment();
	/**
	 * Starts as buyFragment even though nothing is added yet; switchFragment relies on isFirstShow
	 * to skip hiding it on the first add.
	 */
	private Fragment currentFragment = buyFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		initData(savedInstanceState);
		// Listeners are attached only after initData because the tab fields are looked up there
		// and would be null before it.
		buyTab.setOnClickListener(this);
		aroundTab.setOnClickListener(this);
		personalTab.setOnClickListener(this);
		moreTab.setOnClickListener(this);
	}

	private void initData(Bundle savedInstanceState) {
		context = this;

		buyTab = (RelativeLayout) findViewById(R.id.main_rl_buy);
		aroundTab = (RelativeLayout) findViewById(R.id.main_rl_around);
		personalTab = (RelativeLayout) findViewById(R.id.main_rl_personal);
		moreTab = (RelativeLayout) findViewById(R.id.main_rl_more);

		Intent intent = getIntent();

		// Runs on every creation, including recreation after a configuration change.
		checkUpdate();

		// A fresh start reads the tab from the launch intent, defaulting to TAB_BUY; a recreation
		// reads the value written in onSaveInstanceState.
		if (savedInstanceState == null) {
			//先显示去购页面
			currentTab = intent.getIntExtra("showTab", TAB_BUY);

		} else {
			currentTab = savedInstanceState.getInt("showTab", TAB_BUY);
		}

		Logger.debug(TAG, "mFragmentIndex=" + currentTab);
		Logger.debug(TAG, "mOldFragment=" + currentFragment.getClass());
		// 首次进行布局初始化
		switchTab(currentTab);
	}

	/**
	 * 检查更新
	 */
	public void checkUpdate(){
		// The market SDK's update agent shows its own popup; the server check below is separate
		// and only runs when the network flag is set.
		XiaomiUpdateAgent.setUpdateAutoPopup(true);
		XiaomiUpdateAgent.update(this, false);

		if(ApiConfig.isNetworkAvailable){
			new BelmerexApi().checkUpgrade(new Callback() {
				@Override
				public void onResult(String data) {
					try {
						JSONObject object = new JSONObject(data);
						int state = object.getInt("state");
						// The reply must have state 1 and a data object with VersionCode; a
						// missing key throws JSONException, which is caught below, and then no
						// dialog appears.
						if (state == 1) {
							JSONObject updateInfo = object.getJSONObject("data");
							int version = updateInfo.getInt("VersionCode");
							// If the package lookup fails, currVersion stays 0, so any positive
							// server VersionCode counts as newer. For example, server 5 against
							// installed 4 shows the dialog, and 4 against 4 does not.
							int currVersion = 0;

							try {
								currVersion = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}

							if (version > currVersion) {
								String downloadUrl = updateInfo.getString("DownloadUrl");
								int forceUpdate = updateInfo.getInt("ForceUpdate");

								// The new Handler binds to the looper of whichever thread runs
								// this callback.
								new AppUpdater(MainActivity.this, downloadUrl, forceUpdate, new Handler()).showUpdateDialog();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch switches only when the tapped tab differs from currentTab, so tapping the
		// visible tab does nothing; any unknown id falls back to the buy tab.
		switch (v.getId()) {

		case R.id.main_rl_buy:
			if (currentTab != TAB_BUY) {
				currentTab = TAB_BUY;
				switchTab(currentTab);
			}
			break;

		case R.id.main_rl_around:
			if (currentTab != TAB_AROUND) {
				currentTab = TAB_AROUND;
				switchTab(currentTab);
			}
			break;

		case R.id.main_rl_personal:
			if (currentTab != TAB_PERSONAL) {
				currentTab = TAB_PERSONAL;
				switchTab(currentTab);
			}
			break;

		case R.id.main_rl_more:
			if (currentTab != TAB_MORE) {
				currentTab = TAB_MORE;
				switchTab(currentTab);
			}
			break;

		default:
			if (currentTab != TAB_BUY) {
				currentTab = TAB_BUY;
				switchTab(currentTab);
			}
			break;
		}
	}

	/**
	 * Installs a fresh custom view on each call, so its listeners are attached again on every
	 * switch; nothing happens when the window has no action bar.
	 */
	public void updateActionBar(int type) {
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			switch (type) {
			case TAB_BUY: {
				actionBar.show();
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar
						.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				actionBar.setCustomView(R.layout.actionbar_main);
				TextView location = ((TextView) actionBar
						.getCustomView().findViewById(
								R.id.actionbar_tv_location));
				View locationLayout = actionBar.getCustomView().findViewById(
						R.id.actionbar_rl_location);
				// The city name is copied once, at switch time, from the application-wide value
				// that Splash fills in.
				location.setText(BelmeRexApplication.cityName);
				actionBar.getCustomView()
						.findViewById(R.id.actionbar_ib_search)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (ApiConfig.isNetworkAvailable) {
									Intent i = new Intent(context,
											Search.class);
									startActivity(i);
								}
							}
						});
				
				locationLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (ApiConfig.isNetworkAvailable) {
							Intent intent = new Intent(context, CityList.class);
							// Started for a result with request code 1.
							startActivityForResult(intent, 1);
						}
						
					}
				});
				
				// findViewById must find around_map and actionbar_ib_search in both the buy and
				// the around layouts, or the listener call fails on null.
				actionBar.getCustomView()
						.findViewById(R.id.around_map)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (ApiConfig.isNetworkAvailable) {
									Intent i = new Intent(context,
											MapAll.class);
									startActivity(i);
								}
							}
						});
				
			}
				break;
			case TAB_AROUND: {
				actionBar.show();
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar
						.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				actionBar.setCustomView(R.layout.actionbar_around);
				actionBar.getCustomView()
						.findViewById(R.id.actionbar_ib_search)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (ApiConfig.isNetworkAvailable) {
									Intent i = new Intent(context,
											Search.class);
									startActivity(i);
								}
							}
						});
				actionBar.getCustomView()
						.findViewById(R.id.around_map)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (ApiConfig.isNetworkAvailable) {
									Intent i = new Intent(context,
											MapAll.class);
									startActivity(i);
								}
							}
						});
			}
				break;
			case TAB_PERSONAL: {
				
				actionBar.show();
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				// Personal and more share the plain title layout and differ only in the title
				// text.
				actionBar.setCustomView(R.layout.actionbar_normal);
				TextView text = (TextView) actionBar.getCustomView()
						.findViewById(R.id.actionbar_tv_title);
				text.setText("");
			}
				break;
			case TAB_MORE:
				actionBar.show();
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar
						.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				actionBar.setCustomView(R.layout.actionbar_normal);
				TextView text = (TextView) actionBar.getCustomView()
						.findViewById(R.id.actionbar_tv_title);
				text.setText("更多");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Order matters in each branch: switchFragment reads currentFragment as the fragment to hide,
	 * so currentFragment is updated only after that call.
	 */
	public void switchTab(int index) {
		switch (index) {
		case TAB_BUY:

			switchFragment(currentFragment, buyFragment);
			updateActionBar(TAB_BUY);
			currentFragment = buyFragment;
			this.buyTab.setSelected(true);
			this.aroundTab.setSelected(false);
			this.personalTab.setSelected(false);
			this.moreTab.setSelected(false);
			break;
		case TAB_AROUND:
			switchFragment(currentFragment, aroundFragment);
			updateActionBar(TAB_AROUND);
			currentFragment = aroundFragment;
			this.buyTab.setSelected(false);
			this.aroundTab.setSelected(true);
			this.personalTab.setSelected(false);
			this.moreTab.setSelected(false);
			break;
		case TAB_PERSONAL:
			switchFragment(currentFragment, personalFragment);
			updateActionBar(TAB_PERSONAL);
			currentFragment = personalFragment;
			this.buyTab.setSelected(false);
			this.aroundTab.setSelected(false);
			this.personalTab.setSelected(true);
			this.moreTab.setSelected(false);
			break;
		case TAB_MORE:
			switchFragment(currentFragment, moreFragment);
			updateActionBar(TAB_MORE);
			currentFragment = moreFragment;
			this.buyTab.setSelected(false);
			this.aroundTab.setSelected(false);
			this.personalTab.setSelected(false);
			this.moreTab.setSelected(true);
			break;
		default:
			switchFragment(currentFragment, buyFragment);
			updateActionBar(TAB_BUY);
			this.buyTab.setSelected(true);
			this.aroundTab.setSelected(false);
			this.personalTab.setSelected(false);
			this.moreTab.setSelected(false);
			break;
		}

	}

	private void switchFragment(Fragment from, Fragment to) {
		FragmentTransaction transaction = this.getSupportFragmentManager()
				.beginTransaction();
		// The very first add skips hide because nothing is shown yet. A first visit to any other
		// tab hides the current fragment and adds the target. A revisit only hides and shows, so
		// the fragment keeps its views and state.
		if (!to.isAdded()) {
			if (isFirstShow) {
				isFirstShow = false;
				transaction.add(R.id.main, to).commit();
			} else {
				transaction.hide(from).add(R.id.main, to).commit();
			}
		} else {
			transaction.hide(from).show(to).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// A new dialog is built on each back press.
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		View view = getLayoutInflater().inflate(R.layout.dialog_logout, null);
		dialog.setContentView(view);

	    	// A press more than 2000 ms after the last dialog shows it again; a quicker press
	    	// finishes the activity. For example, a press at 10000 ms shows the dialog, and a
	    	// press at 11500 ms finishes.
	    	if (System.currentTimeMillis() - lastBackTime > 2000) {
				dialog.show();
				lastBackTime = System.currentTimeMillis();
	    	} else {
				finish();
			}

			// Text and listeners are set on the inflated view after show(), so they land on the
			// dialog already on screen.
			TextView messageText = (TextView) view.findViewById(R.id.dialog_logout_text1);
			messageText.setText("确定退出品质团？");
			
			TextView cancelText = (TextView) view.findViewById(R.id.dialog_logout_text2);
			cancelText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			
			TextView exitText = (TextView) view.findViewById(R.id.dialog_logout_text3);
			exitText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Exit closes the dialog, calls the application-wide exit, then finishes this
					// activity; cancel only closes the dialog.
					dialog.dismiss();
					BelmeRexApplication.exitApp();
					MainActivity.this.finish();
				}
			});
	}

	/**
	 * 保存界面状态
	 *
	 * @param bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// initData reads this key back when the activity is recreated; the visible fragment is
		// stored under "mContext".
		bundle.putInt("showTab", currentTab);
		// 保存当前Fragment的状态
		getSupportFragmentManager()
				.putFragment(bundle, "mContext", currentFragment);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		outState.putInt("showTab", currentTab);
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Page timing is paired: it starts in onResume and ends here under the same page name.
        StatService.onPageEnd(this, "主页面");
	}

	@Override
	protected void onResume() {
		super.onResume();
        StatService.onPageStart(this, "主页面");
	}
	
}
