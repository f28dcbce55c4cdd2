/*
 * Lists the user's delivery addresses, fetched on a worker thread through AddressApi and rendered
 * on the main thread by loadHandler into an AddressAdapter. When launched with the "fromExpDeal"
 * extra, the screen works as a picker: taps mark a row and the select button returns its id and
 * formatted text to the caller. Otherwise a tap opens AddAddress prefilled with that row, and a
 * long press offers deletion, which runs on another worker thread and reports to deleteHandler.
 * Any child screen returning result code 1 triggers a full reload.
 */
package com.belmerex.module.personal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.adapter.AddressAdapter;
import com.belmerex.common.util.AddressApi;
import com.belmerex.common.util.Logger;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的地址
 */
public class MyAddress extends Activity {
    /**
     * Result code handed back to the caller when an address is picked in select mode.
     */
    private static final int RESULT_ADDRESS_CHANGED = 1;
    /**
     * Written by worker threads and read later by the handlers on the main thread; each new
     * request overwrites the previous reply.
     */
    private JSONObject addressResponse,deleteResponse;
    private JSONArray addressList;
    /**
     * Rows built from the latest list reply, one map per address holding the seven keys copied
     * from the JSON item; rebuilt on each reload.
     */
    private List<Map<String, Object>> addressItems;
    private ListView addressListView;
    private AddressAdapter adapter;
    private int clickedPosition = 0;
    private Button addButton, selectButton;
    private Dialog deleteDialog;
    /**
     * Row chosen by the latest long press. The delete action reads this field when tapped, not a
     * captured position, so the reused dialog always targets the most recent row.
     */
    private int deletePosition;
    private TextView emptyText;
    private static final int REQUEST_ADD_ADDRESS = 0;
    /**
     * True only when the launching intent carries fromExpDeal=true; it decides whether a tap picks
     * a row or opens the editor.
     */
    private boolean selectMode = false;

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(this, "地址");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "地址");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaddress);

        addressListView = (ListView) findViewById(R.id.myaddr_listview_address);
        addButton = (Button) findViewById(R.id.myaddr_btn_add);
        emptyText = (TextView) findViewById(R.id.myaddr_txtnull);
        selectButton = (Button) findViewById(R.id.myaddr_btn_select);

        initSelectMode();
        bindListeners();
    }

    /**
     * Reads the mode before the first load, because loadHandler passes selectMode to the adapter
     * and uses it to choose the click behaviour.
     */
    private void initSelectMode() {
        // A missing extra defaults to false, which gives the plain management mode.
        selectMode = getIntent().getBooleanExtra("fromExpDeal", false);
        if (selectMode) {
            selectButton.setVisibility(View.VISIBLE);
        } else {
            selectButton.setVisibility(View.GONE);
        }
        loadAddresses();
    }

    private void bindListeners() {
        // 返回按钮
        findViewById(R.id.myaddr_back).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // 添加地址按钮
        addButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyAddress.this,
                        AddAddress.class);
                // The editor reports back through onActivityResult, which reloads on result code 1
                // without checking this request code.
                startActivityForResult(intent, REQUEST_ADD_ADDRESS);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the add request and the edit request (code 2) land here; any other result leaves
        // the list as it is.
        if (resultCode == 1) {
            loadAddresses();
        }
    }
    /**
     * Returns at once. The network call runs off the main thread, and its result is only used
     * after loadHandler runs on the main thread.
     */
    private void loadAddresses() {
        new Thread(new Runnable() {
            public void run() {
                String uid = BelmeRexApplication.username;
                addressResponse = new AddressApi().getAddressList(uid);
                // The message carries no data; the handler reads the reply from addressResponse.
                loadHandler.sendMessage(loadHandler.obtainMessage());
            }
        }).start();
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * may touch views.
     */
    Handler loadHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            
            // A null reply leaves the screen and its listeners as they were, so the select button
            // has no listener until a reply arrives.
            if (addressResponse != null) {
                addressItems = new ArrayList<>();
                try {
                    // The expected shape is {"data":{"addresslist":[...]}}; a missing key or field
                    // throws JSONException.
                    addressList = addressResponse.getJSONObject("data").getJSONArray("addresslist");

                    for (int i = 0; i < addressList.length(); i++) {
                        JSONObject curAddressItem = (JSONObject) addressList.get(i);
                        Map<String, Object> addressItem = new HashMap<String, Object>();
                        addressItem.put("addressid", curAddressItem.get("addressid"));
                        addressItem.put("def", curAddressItem.get("def"));
                        addressItem.put("realname", curAddressItem.get("realname"));
                        addressItem.put("mobile", curAddressItem.get("mobile"));
                        addressItem.put("area", curAddressItem.get("area"));
                        addressItem.put("address", curAddressItem.get("address"));
                        addressItem.put("zipcode", curAddressItem.get("zipcode"));
                        addressItems.add(addressItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                //没有地址的提示
                if (addressItems.size() == 0) {
                    addressListView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    addressListView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    
                    // A new adapter is built on each load, so any earlier selectedPosition is
                    // dropped.
                    adapter = new AddressAdapter(MyAddress.this, addressItems, selectMode);

                    addressListView.setAdapter(adapter);
                }
                // The selection listener reacts to focus-based selection such as keys or a
                // trackball; touch picks go through the item click below.
                if (selectMode) {
                    addressListView.setOnItemSelectedListener(new OnItemSelectedListener() {

                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            adapter.selectedPosition = position;
                            Logger.d("MyAddress", "addrAdapter.selectPosition:" + adapter.selectedPosition);
                            adapter.notifyDataSetChanged();
                        }

                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }

                addressListView.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // In select mode a tap only moves the adapter's marker and redraws; the
                        // result is sent from the select button.
                        if (selectMode) {
                            adapter.selectedPosition = position;
                            Logger.d("MyAddress", "addrAdapter.selectPosition:" + adapter.selectedPosition);
                            adapter.notifyDataSetChanged();
                        } else {
                            clickedPosition = position;
                            Logger.d("MyAddress", "addrAdapter.selectPosition:" + adapter.selectedPosition);
                            adapter.notifyDataSetChanged();
                            Intent intentAddress = new Intent(MyAddress.this,
                                    AddAddress.class);
                            // The row's fields are copied into extras so AddAddress opens
                            // prefilled; def is parsed as an int, so its JSON value must read as a
                            // whole number.
                            intentAddress.putExtra("addressid", adapter.getAddressId(position));
                            intentAddress.putExtra("realname", adapter.getAddress(position).get("realname").toString());
                            intentAddress.putExtra("mobile", adapter.getAddress(position).get("mobile").toString());
                            intentAddress.putExtra("area", adapter.getAddress(position).get("area").toString());
                            intentAddress.putExtra("address", adapter.getAddress(position).get("address").toString());
                            intentAddress.putExtra("zipcode", adapter.getAddress(position).get("zipcode").toString());
                            intentAddress.putExtra("def", Integer.parseInt(adapter.getAddress(position).get("def").toString()));
                            
                            deleteHandler.sendMessage(deleteHandler.obtainMessage(1));
                            startActivityForResult(intentAddress, 2);

                        }
                    }
                });

                addressListView
                        .setOnItemLongClickListener(new OnItemLongClickListener() {

                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent,
                                    View view, final int position, long id) {
                                // Stored before the dialog shows so that the delete click uses
                                // this row.
                                deletePosition = position;
                                // The dialog and its click listener are built once and reused on
                                // later long presses.
                                if (deleteDialog == null) {
                                    deleteDialog = new Dialog(MyAddress.this,
                                            R.style.dialog_style);
                                    View dialogView = LayoutInflater.from(
                                            MyAddress.this).inflate(
                                            R.layout.dialog_addr_delete, null);
                                    deleteDialog.setContentView(dialogView);
                                    // 删除按钮
                                    TextView deleteTxt = (TextView) dialogView
                                            .findViewById(R.id.dialog_addr_delete_d);
                                    deleteTxt
                                            .setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String uid = BelmeRexApplication.username;
                                                            // Read on the worker thread at click time, from the
                                                            // adapter of the latest load.
                                                            int addressId = adapter.getAddressId(deletePosition);
                                                            deleteResponse = new AddressApi()
                                                                    .deleteAddress(uid, addressId);
                                                            // what=0 selects the delete branch in deleteHandler.
                                                            deleteHandler
                                                                    .sendMessage(deleteHandler
                                                                            .obtainMessage(0));
                                                        }
                                                    }).start();
                                                }
                                            });
                                }
                                deleteDialog.show();

                            
                                // Returning true consumes the long press, so the item click does
                                // not also open the editor.
                                return true;
                            }
                        });
                // The result code and extras are what the caller receives; nothing is sent unless
                // a row is picked.
                selectButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checked first so that an empty list prompts the user to add an address
                        // instead of reading the adapter.
                        if (addressItems.size() != 0) {
                            int addressPosition = adapter.selectedPosition;
                            // A selectedPosition of -1 means no row is marked yet.
                            if (addressPosition != -1) {
                                int addressId = adapter.getAddressId(addressPosition);
                                Logger.d("MyAddress", "addrAdapter.selectPosition使用:" + adapter.selectedPosition);
                                Intent intent = new Intent();
                                intent.putExtra("addressid", addressId);
                                intent.putExtra("address", adapter.formatAddress(addressPosition));
                                setResult(RESULT_ADDRESS_CHANGED, intent);
                                finish();
                            } else {
                                Toast.makeText(MyAddress.this, "请选择收货地址", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(MyAddress.this, "请先添加收货地址", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }
    };

    /**
     * Runs on the main thread and acts only on what=0, the reply to a delete request.
     */
    Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
            	try {
					// State 1 means success. The item is then removed locally with no reload, so
					// the list and server stay in step only if the delete really succeeded. A failed
					// request leaves deleteResponse null, which counts as a failure.
					if(deleteResponse != null && deleteResponse.getInt("state")==1){
						deleteDialog.cancel();
						adapter.removeAddress(deletePosition);
						adapter.notifyDataSetChanged();
						Toast.makeText(MyAddress.this,"地址删除成功",Toast.LENGTH_SHORT).show();
					}
					// 失败弹框提示
					else {
						final Dialog dialog = new Dialog(MyAddress.this,R.style.dialog_style);
						View dialogView = LayoutInflater.from(MyAddress.this).inflate(R.layout.dialog_login_msg, null);
						dialog.setContentView(dialogView);
						TextView error = (TextView) dialogView.findViewById(R.id.dialog_loginmsg_error);
						// On failure the server message from err.msg (or, with no reply, a failure
						// note) is shown in its own dialog; the delete dialog stays open so the user
						// can try again.
						error.setText(deleteResponse == null ? "地址删除失败" : deleteResponse.getJSONObject("err").getString("msg"));
						TextView ok = (TextView) dialogView.findViewById(R.id.dialog_loginmsg_ok);
						ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});
						dialog.show();
					}
				} catch (JSONException e) {
					// A success or error reply without the expected fields ends here, with a short
					// failure toast instead of a dialog.
					e.printStackTrace();
					Toast.makeText(MyAddress.this,"地址删除失败",Toast.LENGTH_SHORT).show();
				}
                break;
            }
        };
    };

}
