/*
 * Shows one of several per-user lists (orders in a given state, quality coupons, cash coupons or
 * favourited items), chosen by the integer "orderstate" intent extra. onCreate calls setupTitle,
 * which reads that extra, sets the title and calls loadOrders; onResume calls loadOrders again, so
 * each return to the foreground refetches. loadOrders picks an endpoint whose callback parses the
 * body into the shared response field and posts an empty message to responseHandler. The handler
 * copies the relevant array into dataArray and builds the adapter for that state. Later taps,
 * long-presses and deleteHandler index dataArray and the adapter by list position, so both must
 * stay in the same order.
 */
package com.belmerex.module.personal.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.config.ApiConfig;
import com.belmerex.common.adapter.TeamAdapter;
import com.belmerex.common.adapter.ClickableTeamAdapter;
import com.belmerex.common.adapter.CouponAdapter;
import com.belmerex.common.adapter.OrderListAdapter;
import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.PriceFormatter;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.util.BelmerexPostApi;
import com.belmerex.module.BaseActivity;
import com.belmerex.module.purchase.activity.Detail;
import com.valtarel.belmerex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the two anonymous Handler fields below, which hold a reference to
 * this activity.
 */
@SuppressLint("HandlerLeak")
public class MyOrder extends BaseActivity {

	// 页面顶端标题
	private TextView titleView;

	// 页面下方的列表
	private ListView listView;

	// 无订单时显示的视图
	private TextView emptyView;

	// 储存从服务器返回的响应数据
	private JSONObject response;

	// 储存所有数据的JSON数组
	private JSONArray dataArray;

	// 需要展示的订单类型
	private int orderState;

	// 组装完毕的数据
	private List<Map<String, Object>> dataList;

	// 订单适配器
	private OrderListAdapter orderAdapter;

	/**
	 * Set only in the collect state, by buildCollectAdapter; the click and long-click listeners
	 * and removeCollect all go through it to turn a row position into a team id.
	 */
	private TeamAdapter collectAdapter;

	// context
	private Context context;

	// 需要传送到服务器的订单状态码
	private final int paidState = 2;
	/**
	 * Being final ints with constant initializers, these are compile-time constants, which is what
	 * lets them serve as case labels in the switches of responseHandler, setupTitle and
	 * loadOrders.
	 */
	private final int unpaidState = 4;
	private final int refundState = 8;
	private final int refundingState = 16;
	/**
	 * The last three codes never reach the order-list request: loadOrders sends collect, coupon
	 * and cash coupon to their own endpoints.
	 */
	private final int couponState = -1;
	private final int collectState = 520;
	private final int cashCouponState = -2;

	// 用来更新界面的Handler
	Handler responseHandler = new Handler() {

		// The message carries no data; the callback writes the parsed reply into response before
		// sending, and this method reads it back from there.
		@Override
		public void handleMessage(Message msg) {
			// Hidden first so the loading indicator clears whether the reply is an error, an empty
			// list or a parse failure.
			hideLoading();
			try {
				// 如果响应结果不等于1
				if (response.getInt("state") != 1) {
					// 提示错误信息
					Toast.makeText(
							MyOrder.this,
							response.getJSONObject("err").getString("msg"),
							Toast.LENGTH_SHORT).show();
				} else {
					// 否则，解析数据
					switch (orderState) {
					// Paid orders get a tap listener but no long-press, so only unpaid orders can
					// be deleted from this screen.
					case paidState:
						dataArray = response.getJSONObject("data")
								.getJSONArray("orderlist");
						if (dataArray.length() == 0) {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
							emptyView.setText("没有此类订单~");
						} else {
							listView.setVisibility(View.VISIBLE);
							// buildOrderAdapter also stores its result in orderAdapter and
							// rebuilds dataList, so dataArray, dataList and the adapter all
							// describe the same rows.
							OrderListAdapter paidAdapter = buildOrderAdapter(false);
							paidAdapter.notifyDataSetChanged();
							listView.setAdapter(paidAdapter);
							listView.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapter,
										View view, int position, long id) {
									// The row position indexes dataArray directly, which holds
									// because the adapter was built from dataArray in the same
									// order.
									Intent intent = buildDetailIntent(position);
									startActivity(intent);
								}
							});
						}
						break;
					// Unpaid orders add a long-press delete on top of the tap to open details.
					case unpaidState:
						dataArray = response.getJSONObject("data")
								.getJSONArray("orderlist");
						// Each list case hides the list on an empty reply, so a list shown by an
						// earlier load does not stay up.
						if (dataArray.length() == 0) {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
							emptyView.setText("没有此类订单~");
						} else {
							listView.setVisibility(View.VISIBLE);
							listView.setAdapter(buildOrderAdapter(true));
							listView.setOnItemLongClickListener(new OnItemLongClickListener() {
								@Override
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									showDeleteDialog(position);
									// Returning true consumes the long press, so the item-click
									// listener does not also open the detail page for the same
									// gesture.
									return true;
								}
							});
							listView.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> parent, View view, int position, long id) {
									Intent intent = buildDetailIntent(position);
									startActivity(intent);
								}
							});
						}
						break;
					// Refund and refunding replies are still requested through the order-list
					// endpoint, but nothing is drawn for them; only the loading indicator is
					// hidden.
					case refundState:
						break;
					case refundingState:
						break;
					// Each coupon becomes a map with the keys title, endtime, state, id and psw
					// that CouponAdapter is given. A missing key in any entry throws
					// JSONException, which ends the whole handler, so no adapter is set for that
					// reply.
					case couponState:
						dataArray = response.getJSONObject("data")
								.getJSONArray("couponlist");
						if (dataArray.length() == 0) {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
							emptyView.setText("您还没有品质券~");
						} else {
							listView.setVisibility(View.VISIBLE);
							List<Map<String, Object>> contentList = new ArrayList<Map<String, Object>>();
							JSONObject temp;
							for (int i = 0; i < dataArray.length(); i++) {
								temp = dataArray.getJSONObject(i);
								String title = temp.getString("title");
								String endtime = temp.getString("expiretime");
								Integer state = temp.getInt("couponstate");
								String id = temp.getString("couponid");
								String psw = temp.getString("password");
								Map<String, Object> singleContent = new HashMap<String, Object>();
								singleContent.put("title", title);
								singleContent.put("endtime", endtime);
								singleContent.put("state", state);
								singleContent.put("id", id);
								singleContent.put("psw", psw);
								contentList.add(singleContent);
							}
							CouponAdapter couponAdapter = new CouponAdapter(
									MyOrder.this, contentList);
							listView.setAdapter(couponAdapter);

						}
						break;
					case collectState:
						{
							dataArray = response.getJSONObject("data")
									.getJSONArray("collectlist");
							if (dataArray.length() == 0) {
								listView.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
								emptyView.setText("您还没有收藏商品~");
							} else {
								listView.setVisibility(View.VISIBLE);
								// The cast holds because orderState equals collectState here, so
								// buildCollectAdapter takes its TeamAdapter branch and has already
								// assigned collectAdapter.
								collectAdapter = (TeamAdapter) buildCollectAdapter();
								listView.setAdapter(collectAdapter);
								listView.setOnItemClickListener(new OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
										Intent intent = new Intent(MyOrder.this,
												Detail.class);
										intent.putExtra("teamId", collectAdapter.getTeamId(position));
										startActivity(intent);
									}
								});
								listView.setOnItemLongClickListener(new OnItemLongClickListener() {
									@Override
									public boolean onItemLongClick(AdapterView<?> parent,
											View view, final int position, long id) {
										// The team id is read before the dialog opens, so the id
										// sent to the server stays that of the pressed row.
										final int teamId = collectAdapter.getTeamId(position);
										new AlertDialog.Builder(MyOrder.this)
												.setTitle("是否删除本项收藏？")
												.setPositiveButton("确定",
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
																// The row leaves the list at once; removeCollect
																// then sends the request only when the network flag
																// allows, and a failed request does not bring the
																// row back.
																collectAdapter.removeTeam(position);
																collectAdapter.notifyDataSetChanged();
																removeCollect(teamId);
															}
														}).setNegativeButton("取消",
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int whichButton) {
																dialog.dismiss();
															}
														}).show();
										return true;
									}
								});
							}
						}
						break;
					case cashCouponState:
						dataArray = response.getJSONObject("data")
								.getJSONArray("cardlist");
						if (dataArray.length() == 0) {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
							emptyView.setText("您还没有代金券~");
						} else {
							listView.setVisibility(View.VISIBLE);
							// SimpleAdapter binds the four keys from buildCashCouponList, in
							// order, to the four text views of item_cashcoupon: money, id, start
							// and end.
							SimpleAdapter cashCouponAdapter = new SimpleAdapter(
									MyOrder.this, buildCashCouponList(),
									R.layout.item_cashcoupon, new String[] {
											"money", "id", "start", "end" },
									new int[] { R.id.itemcard_money,
											R.id.itemcard_cardid,
											R.id.itemcard_start,
											R.id.itemcard_end });
							listView.setAdapter(cashCouponAdapter);
						}
						break;
					default:
						break;

					}
				}
			} catch (JSONException e) {
				// On any parse error the list keeps whatever adapter and visibility it had before
				// this reply.
				e.printStackTrace();
			}
		}

	};

	/**
	 * Suppresses the new-API warning for JSONArray.remove, whose call is guarded by the version
	 * check below.
	 */
	@SuppressLint("NewApi")
	Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// showDeleteDialog builds the message with the row position in what and the parsed
			// reply in obj.
			JSONObject obj = (JSONObject) msg.obj;
			try {
				if (obj.getInt("state") == 1) {
					JSONObject data = obj.getJSONObject("data");
					// When issuccess is not 1 nothing is shown and the row stays in place.
					if (data.getInt("issuccess") == 1) {
						Toast.makeText(MyOrder.this.getApplicationContext(),
								"删除成功", Toast.LENGTH_SHORT).show();
						// JSONArray.remove exists only from API level 19, so older devices copy
						// every other entry; dataArray drops the entry as the adapter does.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
							dataArray.remove(msg.what);
						} else {
							JSONArray rest = new JSONArray();
							for (int i = 0; i < dataArray.length(); i++) {
								if (i != msg.what) rest.put(dataArray.opt(i));
							}
							dataArray = rest;
						}
						// orderAdapter is the adapter from the latest buildOrderAdapter call.
						// Removing the same index there and in dataArray keeps positions aligned:
						// with rows 0 to 3, deleting 1 moves old row 2 to position 1 in both, so a
						// later tap still opens the right order.
						orderAdapter.removeItem(msg.what);
						orderAdapter.notifyDataSetChanged();
					}
				} else {
					String msgStr = obj.getJSONObject("err").getString("msg");
					Toast.makeText(MyOrder.this.getApplicationContext(),
							"删除失败原因：" + msgStr, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Page-start here pairs with page-end in onPause, under the same page name.
		StatService.onPageStart(this, "订单");
		loadOrders();
	}

	/* (non-Javadoc)
	 * 页面统计结束上报
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "订单");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载布局文件
		setContentView(R.layout.activity_myorder);
		// 初始化界面元素
		titleView = (TextView) findViewById(R.id.myorder_title);
		listView = (ListView) findViewById(R.id.myorder_listview);
		emptyView = (TextView) findViewById(R.id.myorder_noorder);
		// Kept for DensityUtil, which turns the 150 and 100 dp image sizes sent in the list
		// requests into pixels.
		context = MyOrder.this;
		// 设置标题
		setupTitle();
		// 绑定返回键
		setupBackButton();
	}

	/**
	 * 根据传递来的信息修改标题，并加载响应的数据
	 */
	private void setupTitle() {
		// The indicator is hidden again by responseHandler or by a callback's parse-failure catch.
		showLoading(null);
		// 获取需要的订单状态
		orderState = getIntent().getIntExtra("orderstate", 0);
		switch (orderState) {
		case cashCouponState:
			titleView.setText("我的代金券");
			break;
		case paidState:
			titleView.setText(getString(R.string.order_paid));
			break;
		case unpaidState:
			titleView.setText(getString(R.string.order_unpaid));
			break;
		case refundState:
			titleView.setText(getString(R.string.order_refund));
			break;
		case refundingState:
			titleView.setText(getString(R.string.order_refunding));
			break;
		case couponState:
			titleView.setText(getString(R.string.order_coupon));
			break;
		case collectState:
			titleView.setText(getString(R.string.order_collect));
			break;
		default:
			break;
		}
		// 显示列表
		loadOrders();
	}

	/**
	 * 绑定返回按钮
	 */
	private void setupBackButton() {
		findViewById(R.id.myorder_back).setOnClickListener(
				new OnClickListener() {

					public void onClick(View view) {
						finish();
					}
				});
	}

	/**
	 * 根据需要展示的订单类型来加载数据
	 */
	private void loadOrders() {
		// Collect, coupon and cash coupon use their own endpoints. Every other state, including 0,
		// 8 and 16, goes to getOrderListWithSize with orderState passed through.
		switch (orderState) {
		case collectState:
			// 收藏列表
			new BelmerexApi().getCollectList(BelmeRexApplication.username,DensityUtil.dipToPx(context,150),DensityUtil.dipToPx(context,100), new Callback() {
				@Override
				public void onResult(String body) {
					try {
						response = new JSONObject(body);
						// A body that fails to parse (or the empty one of a failed request) sends
						// no message; the catch hides the loading indicator and says so.
						responseHandler.sendMessage(responseHandler
								.obtainMessage());
					} catch (JSONException e) {
						e.printStackTrace();
						hideLoading();
						showShortToast("加载失败");
					}
				}
			});
			break;
		case couponState:
			// 品质券列表
			new BelmerexApi().getCouponList(BelmeRexApplication.username, new Callback() {

				@Override
				public void onResult(String body) {
					try {
						response = new JSONObject(body);
						responseHandler.sendMessage(responseHandler
								.obtainMessage());
					} catch (JSONException e) {
						e.printStackTrace();
						hideLoading();
						showShortToast("加载失败");
					}
				}
			});
			break;
		case cashCouponState:
			// 代金券列表
			new BelmerexApi().getCardList(BelmeRexApplication.username, new Callback() {

				@Override
				public void onResult(String body) {
					try {
						response = new JSONObject(body);
						responseHandler.sendMessage(responseHandler.obtainMessage());
					} catch (JSONException e) {
						e.printStackTrace();
						hideLoading();
						showShortToast("加载失败");
					}
				}
			});
			break;
		default:
			// 订单列表
			new BelmerexApi().getOrderListWithSize(BelmeRexApplication.username, orderState,DensityUtil.dipToPx(context,150),
						DensityUtil.dipToPx(context,100), new Callback() {
					@Override
					public void onResult(String body) {
						try {
							response = new JSONObject(body);
							responseHandler.sendMessage(responseHandler
									.obtainMessage());
						} catch (JSONException e) {
							e.printStackTrace();
							hideLoading();
							showShortToast("加载失败");
						}
					}
				});
			break;
		}
	}

	/**
	 * Sends the cancel request for one favourited team id. On success it only refreshes the
	 * adapter, since the row was already removed; on failure it shows a toast.
	 */
	private void removeCollect(final int id) {
		// The cancel request goes to the server only if ApiConfig.isNetworkAvailable. Otherwise
		// only the local row removal takes place.
		if (ApiConfig.isNetworkAvailable) {
			new BelmerexPostApi().cancelCollect(BelmeRexApplication.username,id, new Callback() {
				@Override
				public void onResult(String body) {
					try {
						JSONObject obj = new JSONObject(body);
						if (obj.getInt("state") == 1) {
							if (obj.getJSONObject("data").getInt("issuccess") == 1) {
								collectAdapter.notifyDataSetChanged();
							} else {
								showShortToast("取消收藏失败");
							}
						} else {
							showShortToast(obj.getJSONObject("err").getString("msg") + "");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Opens a one-option dialog for the long-pressed unpaid order. Choosing the option reads that
	 * order's orderid from dataArray and sends cancelOrder; the parsed reply goes to deleteHandler
	 * with the position as what, so the handler knows which row to drop.
	 */
	private void showDeleteDialog(final int position) {
		String[] options = {"删除"};
		new AlertDialog.Builder(this)
				.setTitle("删除订单")
				.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The position is the one captured at long-press time, so dataArray
							// must not have been reordered between the press and the choice.
							JSONObject obj = dataArray.getJSONObject(position);
							int orderId = obj.getInt("orderid");
							new BelmerexPostApi().cancelOrder(BelmeRexApplication.username,orderId+"",
									new Callback() {
										@Override
										public void onResult(String body) {
											try {
												JSONObject obj = new JSONObject(body);
												// obtainMessage(what, obj) stores position and reply
												// in one message.
												Message msg = deleteHandler.obtainMessage(position,obj);
												deleteHandler.sendMessage(msg);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).show();
	}

	/**
	 * 构建适配器所需的数据集
	 *
	 * @return 订单列表的适配器
	 */
	private OrderListAdapter buildOrderAdapter(boolean isUnpaid) {
		// 初始化数据集
		dataList = new ArrayList<Map<String, Object>>();
		// 临时的Json
		JSONObject order;
		JSONArray teaminfo;
		JSONObject team;

		Map<String, Object> orderMap;
		Map<String, Object> teamMap;
		List<Map<String, Object>> teamList;
		// 拼拼团信息
		String bulletinInfo;
		JSONArray bulletinInfoList;
		JSONObject bulletinTeam;
		// 从原始数据中组装所需要的数据
		try {
			// Each order becomes one map, and each of its teams becomes a nested map in teamList,
			// for OrderListAdapter to render.
			for (int i = 0; i < dataArray.length(); i++) {
				order = dataArray.getJSONObject(i);
				// 拼团信息
				teaminfo = order.getJSONArray("teaminfo");
				teamList = new ArrayList<Map<String, Object>>();
				for (int j = 0; j < teaminfo.length(); j++) {
					team = teaminfo.getJSONObject(j);
					// 拼拼团信息内容处理
					bulletinInfo = "";
					bulletinInfoList = team.getJSONArray("bulletinlist");
					for (int k = 0; k < bulletinInfoList.length(); k++) {
						bulletinTeam = bulletinInfoList.getJSONObject(k);
						// Entries are joined without a separator: bullname A with bullnum 2, then
						// B with 1, gives "A*2B*1". buildDetailIntent builds the same string but
						// adds two spaces after each entry.
						bulletinInfo += bulletinTeam.getString("bullname")
								+ "*" + bulletinTeam.getString("bullnum");
					}
					teamMap = new HashMap<String, Object>();
					teamMap.put("teamId", team.getInt("teamid"));
					teamMap.put("teamTitle", team.getString("title"));
					teamMap.put("teamPrice",
							PriceFormatter.format(team.getString("teamprice")));
					teamMap.put("teamImage", team.getString("image"));
					teamMap.put("teamNum", team.getString("num"));
					teamMap.put("type", bulletinInfo);
					teamList.add(teamMap);
				}
				orderMap = new HashMap<String, Object>();
				orderMap.put("orderId", order.getInt("orderid"));
				orderMap.put("total",
						PriceFormatter.format(order.getString("origin")));
				orderMap.put("orderTime", order.getString("createtime"));
				orderMap.put("teamList", teamList);
				orderMap.put("express", order.getInt("express"));
				orderMap.put("unPaid", isUnpaid);
				// Review fields are added only for orders other than unpaid ones; the score and
				// parameter list are added only when review is nonzero.
				if(!isUnpaid){
					orderMap.put("review", order.getInt("review"));
					orderMap.put("reviewcontent", order.getString("reviewcontent"));
					if(order.getInt("review") != 0){
						orderMap.put("reviewscore", order.getString("reviewscore"));
						List<Map<String, String>> rList = new ArrayList<Map<String,String>>();
						JSONArray pJsonArray = order.getJSONArray("reviewparameter");
						String tempK,tempV;
						for(int m = 0;m < pJsonArray.length(); m ++){
							Map<String, String> pMap = new HashMap<String, String>();
							tempK = pJsonArray.getJSONObject(m).getString("name");
							tempV = pJsonArray.getJSONObject(m).getString("value");
							pMap.put("name", tempK);
							pMap.put("value", tempV);
							rList.add(pMap);
						}
						orderMap.put("reviewparameter", rList);
					}
				}
				dataList.add(orderMap);
			}
		} catch (JSONException e) {
			// An exception partway through keeps the orders already added, so the adapter is built
			// from that partial list.
			e.printStackTrace();
		}
		// Stored in the field so deleteHandler can remove rows from this same adapter.
		orderAdapter = new OrderListAdapter(MyOrder.this, dataList);
		return orderAdapter;
	}

	/**
	 * Maps each card's credit, cardId, begintime and endtime to the keys that the cash coupon
	 * SimpleAdapter binds; the local dataList shadows the field, which is left unchanged.
	 */
	protected List<Map<String, Object>> buildCashCouponList() {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		try {
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject temp = dataArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("money", temp.getString("credit"));
				map.put("id", temp.getString("cardId"));
				map.put("start", temp.getString("begintime"));
				map.put("end", temp.getString("endtime"));
				dataList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * Required keys use get calls and throw on absence, which stops the loop but keeps the teams
	 * read so far. Optional keys fall back to defaults: 0 for teamadvert and isnew, and "0" for
	 * feedbackisnull.
	 */
	protected Adapter buildCollectAdapter() {
		JSONObject team;
		List<Map<String, Object>> teamList = new ArrayList<Map<String, Object>>();
		Map<String, Object> inner;
		try {
			for (int i = 0; i < dataArray.length(); i++) {
				inner = new HashMap<String, Object>();
				team = dataArray.getJSONObject(i);
				inner.put("teamId", team.getInt("teamId"));
				inner.put("partnertitle", team.getString("partnertitle"));
				inner.put("title", team.getString("title"));
				inner.put("image", team.getString("image"));
				inner.put("teamPrice", team.getString("teamprice"));
				inner.put("marketPrice", team.getString("marketprice"));
				inner.put("nowNumber", team.getInt("nownumber"));
				inner.put("catatype", team.getInt("catatype"));
				inner.put("teamadvert",team.optInt("teamadvert",0));
				inner.put("isnew",team.optInt("isnew",0));
				String feedbackisnull = team.optString("feedbackisnull","0");
				inner.put("feedbackisnull",feedbackisnull);
				// Feedback details are read only when feedbackisnull is the string "1"; otherwise
				// those keys are absent from the map.
				if (feedbackisnull.equals("1")) {
					inner.put("feedbackimg", team.optString("feedbackimg", ""));
					inner.put("feedbackcount", team.optString("feedbackcount", "0"));
					inner.put("feedbackusername", team.optString("feedbackusername", ""));
					inner.put("feedbackcreatetime", team.optString("feedbackcreatetime", ""));
					inner.put("feedbackcontent", team.optString("feedbackcontent", ""));
				}
				teamList.add(inner);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Only in the collect state is the adapter also stored in collectAdapter. Any other state
		// gets a ClickableTeamAdapter that is not kept.
		if (orderState == collectState) {
			collectAdapter = new TeamAdapter(this, teamList);
			return collectAdapter;
		} else {
			return new ClickableTeamAdapter(this,teamList);
		}
	}

	/**
	 * Builds the OrderDetail intent for the order at this list position in dataArray, packing
	 * order, team, review, delivery and coupon details into one Bundle.
	 */
	private Intent buildDetailIntent(int position) {
		Intent intent = new Intent(MyOrder.this, OrderDetail.class);
		// 订单Json
		JSONObject order;
		// 拼团信息的Json数组
		JSONArray teaminfo;
		// 优惠券Json数组
		JSONArray couponlist;
		// 拼团信息的Json
		JSONObject teaminfoItem;
		// Json拼拼团信息的Json数组
		JSONArray bulletinlistArray;
		// 拼拼团信息的Json
		JSONObject bulletinlistItem;
		// 储存要传递到下个页面的信息
		Bundle bundle = new Bundle();
		try {
			// 取得正确的对象
			order = dataArray.getJSONObject(position);
			// 取得拼团具体信息
			teaminfo = order.getJSONArray("teaminfo");
			// The unpaid flag follows the screen's state, not a field of the order itself.
			if (orderState == unpaidState) {
				bundle.putBoolean("unpaid", true);
			} else {
				bundle.putBoolean("unpaid", false);
				//评论
				int review = order.getInt("review");
				bundle.putInt("review", review);
				if(review != 0){
					bundle.putInt("reviewscore", order.getInt("reviewscore"));
					bundle.putString("reviewcontent", order.getString("reviewcontent"));
					bundle.putString("reviewscore", order.getString("reviewscore"));
					List<Map<String, String>> rList = new ArrayList<Map<String,String>>();
					JSONArray pJsonArray = order.getJSONArray("reviewparameter");
					String tempK,tempV;
					for(int m = 0;m < pJsonArray.length(); m ++){
						Map<String, String> pMap = new HashMap<String, String>();
						tempK = pJsonArray.getJSONObject(m).getString("name");
						tempV = pJsonArray.getJSONObject(m).getString("value");
						pMap.put("name", tempK);
						pMap.put("value", tempV);
						rList.add(pMap);
					}
					bundle.putSerializable("reviewparameter", (Serializable)rList);
				}
			}
			// 填充Bundle
			String bulletinlist;
			List<Map<String, Object>> teamList = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < teaminfo.length(); i++) {
				// 初始化bulletinlist
				bulletinlist = "";
				teaminfoItem = teaminfo.getJSONObject(i);
				bulletinlistArray = teaminfoItem.getJSONArray("bulletinlist");
				for (int j = 0; j < bulletinlistArray.length(); j++) {
					bulletinlistItem = bulletinlistArray.getJSONObject(j);
					bulletinlist += bulletinlistItem.getString("bullname")
							+ "*" + bulletinlistItem.getString("bullnum") + "  ";
				}
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("teamid", teaminfoItem.getInt("teamid"));
				item.put("title", teaminfoItem.getString("title"));
				item.put("image", teaminfoItem.getString("image"));
				item.put("teamprice",
						PriceFormatter.format(teaminfoItem.getString("teamprice")));
				item.put("num", teaminfoItem.getInt("num"));
				item.put("type", bulletinlist);
				teamList.add(item);
			}
			// The cast succeeds because ArrayList and HashMap are Serializable; the nested values
			// are strings and integers.
			bundle.putSerializable("teamlist", (Serializable)teamList);
			bundle.putString("orderid", order.getString("orderid"));
			bundle.putString("createtime", order.getString("createtime"));
			bundle.putString("num", order.getString("num"));
			bundle.putString("total",
					PriceFormatter.format(order.getString("origin")));
			bundle.putString("ostate", order.getString("ostate"));
			// Only when express equals 1 are name, mobile and address added; OrderDetail can test
			// haveExpress before reading them.
			if (order.getInt("express") == 1) {
				bundle.putBoolean("haveExpress", true);
				bundle.putString("name", order.getString("realname"));
				bundle.putString("mobile", order.getString("mobile"));
				bundle.putString("addr", order.getString("address"));
			} else {
				bundle.putBoolean("haveExpress", false);
			}
			couponlist = order.getJSONArray("couponlist");
			if (couponlist.length() == 0) {
				bundle.putBoolean("haveCoupon", false);
			} else {
				bundle.putBoolean("haveCoupon", true);
				// Coupons are flattened into one list, four strings each: id, password, expiry
				// time and state. Two coupons give eight entries, with coupon k at indices 4k to
				// 4k+3.
				ArrayList<String> infoList = new ArrayList<String>();
				JSONObject coupon;
				for (int i = 0; i < couponlist.length(); i++) {
					coupon = couponlist.getJSONObject(i);
					infoList.add(coupon.getString("couponid"));
					infoList.add(coupon.getString("couponpwd"));
					infoList.add(coupon.getString("expiretime"));
					infoList.add(coupon.getString("couponstate"));
				}
				bundle.putStringArrayList("couponList", infoList);
			}
		} catch (JSONException e) {
			// A parse error still returns the intent, carrying whatever the bundle held when the
			// exception was thrown.
			e.printStackTrace();
		}
		intent.putExtras(bundle);
		return intent;
	}

}
