/*
 * Form for creating a new delivery address or editing one whose fields arrive as intent extras.
 * onCreate binds the views, and loadAddress switches to edit mode when an addressid extra is
 * present. The save button runs saveAddress, which checks the mobile number, calls AddressApi on a
 * background thread and leaves the reply in saveResponse. The thread then signals saveHandler,
 * which on the main thread either returns result code 1 and closes the screen or shows the
 * server's error message.
 */
package com.belmerex.module.personal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.AddressApi;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加或编辑收货地址（编辑时MyAddress传入该地址的各字段）
 */
public class AddAddress extends Activity {
    private EditText nameEdit, mobileEdit, areaEdit, addressEdit, zipcodeEdit;
    private CheckBox defCheck;
    private Button saveButton;
    private boolean editMode;
    private int addressId;
    /**
     * Set by the save thread before it sends its message, and read only when saveHandler handles
     * that message.
     */
    private JSONObject saveResponse;

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(this, "编辑地址");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "编辑地址");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addaddress);

        nameEdit = (EditText) findViewById(R.id.addaddr_realname);
        mobileEdit = (EditText) findViewById(R.id.addaddr_mobile);
        areaEdit = (EditText) findViewById(R.id.addaddr_area);
        addressEdit = (EditText) findViewById(R.id.addaddr_address);
        zipcodeEdit = (EditText) findViewById(R.id.addaddr_zipcode);
        defCheck = (CheckBox) findViewById(R.id.addaddr_def);
        saveButton = (Button) findViewById(R.id.addaddr_save);

        loadAddress();
        bindListeners();
    }

    /**
     * 编辑时填入原地址
     */
    private void loadAddress() {
        Intent intent = getIntent();
        // The presence of the extra alone selects edit mode; its value is read as an int,
        // defaulting to 0.
        editMode = intent.hasExtra("addressid");
        if (editMode) {
            ((TextView) findViewById(R.id.addaddr_title)).setText("编辑收货地址");
            addressId = intent.getIntExtra("addressid", 0);
            nameEdit.setText(intent.getStringExtra("realname"));
            mobileEdit.setText(intent.getStringExtra("mobile"));
            areaEdit.setText(intent.getStringExtra("area"));
            addressEdit.setText(intent.getStringExtra("address"));
            zipcodeEdit.setText(intent.getStringExtra("zipcode"));
            // The default flag arrives as 1 or 0, matching what saveAddress sends back.
            defCheck.setChecked(intent.getIntExtra("def", 0) == 1);
        }
    }

    private void bindListeners() {
        // 返回
        findViewById(R.id.addaddr_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 保存
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });
    }

    private void saveAddress() {
        final String realname = nameEdit.getText().toString();
        final String mobile = mobileEdit.getText().toString();
        final String area = areaEdit.getText().toString();
        final String address = addressEdit.getText().toString();
        final String zipcode = zipcodeEdit.getText().toString();
        final int def = defCheck.isChecked() ? 1 : 0;
        // Only the mobile field is checked: it must be eleven digits beginning with 13, 14, 15, 17
        // or 18, so 13812345678 passes and 16812345678 is rejected.
        if (!mobile.matches("^(13|14|15|17|18)\\d{9}$")) {
            Toast.makeText(AddAddress.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // The login name is read when the thread runs; it is empty when no user is signed
                // in.
                String uid = BelmeRexApplication.username;
                if (editMode) {
                    saveResponse = new AddressApi().editAddress(uid, addressId,
                            realname, mobile, area, address, zipcode, def);
                } else {
                    saveResponse = new AddressApi().addAddress(uid,
                            realname, mobile, area, address, zipcode, def);
                }
                // The empty message only wakes saveHandler on the main thread, where the view and
                // result calls are made.
                saveHandler.sendMessage(saveHandler.obtainMessage());
            }
        }).start();
    }

    /**
     * Created without a looper while the activity is being constructed, so it handles messages on
     * the main thread.
     */
    Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null reply, from any request failure, closes nothing and shows no message.
            if (saveResponse == null) {
                return;
            }
            try {
                if (saveResponse.getInt("state") == 1) {
                    // Result code 1 tells the opening screen that an address was saved.
                    setResult(1);
                    finish();
                } else {
                    Toast.makeText(AddAddress.this,
                            saveResponse.getJSONObject("err").getString("msg"),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

}
