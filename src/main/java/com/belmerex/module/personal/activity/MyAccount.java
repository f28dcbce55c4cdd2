/*
 * Shows the signed-in user's account page: a display name taken from the launching intent and a
 * masked mobile number read from BelmeRexApplication.mobile, with rows that open the name, mobile,
 * address and password screens. Edits to the name and mobile come back through onActivityResult,
 * which refreshes the header. It tells them apart by the request codes the rows start with: 1 for
 * the name, 0 for the mobile. Logging out asks for confirmation in a dialog, wipes the saved
 * preferences and the static user fields, and returns to MainActivity.
 */
package com.belmerex.module.personal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.module.MainActivity;
import com.valtarel.belmerex.R;

/**
 * 我的账户
 */
public class MyAccount extends Activity {
    /**
     * Header and row views are looked up once in onCreate; loadUserInfo and onActivityResult write
     * to them afterwards.
     */
    private TextView txt_name;
    private TextView txt_mobile;
    private TextView txt_changeMobile;
    private TextView txt_address;
    private TextView txt_modifyPsw;
    private Button btn_logout;

    /**
     * Current display name. It is passed to ChangeName when the nickname row is tapped and
     * replaced when a new name comes back.
     */
    private String showName;

    private LinearLayout ll_nickname, ll_mobile;

    @Override
    public void onResume() {
        super.onResume();
        // Page timing for the stats service. onPageStart here pairs with onPageEnd in onPause
        // under the same page name, so both labels must change together.
        StatService.onPageStart(this, "账户");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "账户");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab3_account);

        txt_name = (TextView) findViewById(R.id.myaccount_showname);
        txt_mobile = (TextView) findViewById(R.id.myaccount_mobile);
        txt_changeMobile = (TextView) findViewById(R.id.myaccount_changemobile);
        txt_address = (TextView) findViewById(R.id.myaccount_address);
        txt_modifyPsw = (TextView) findViewById(R.id.myaccount_modify);
        ll_nickname = (LinearLayout) findViewById(R.id.myaccount_ll_nickname);
        ll_mobile = (LinearLayout) findViewById(R.id.myaccount_item_mobile);
        btn_logout = (Button) findViewById(R.id.myaccount_btnlogout);

        // Views must be found before loadUserInfo, since it writes to txt_name, txt_mobile and
        // txt_changeMobile and sets the mobile row's listener.
        loadUserInfo();
        bindListeners();

    }

    /**
     * Fills the header from the launching intent and BelmeRexApplication.mobile; the mobile row's click
     * target depends on whether that value is empty.
     */
    private void loadUserInfo() {
        Intent intent = getIntent();
        showName = intent.getStringExtra("showname");
        txt_name.setText(showName);
        String mobile = BelmeRexApplication.mobile;
        if (!"".equals(mobile)) {
            // Keeps the first three characters and everything from index 7 on, so "13812345678"
            // shows as "138****5678"; the value needs at least seven characters for substring(7).
            String maskedMobile = mobile.substring(0, 3) + "****"
                    + mobile.substring(7);
            txt_mobile.setText(String.format(getString(R.string.format_mobile),
                    maskedMobile));
            txt_changeMobile.setText(getString(R.string.change));
            // The change label is set only on this branch. With no number, the row keeps its
            // layout text and ChangeMobile is told haveMobile is false.
            bindMobileItem(true);
        } else {
            bindMobileItem(false);
        }
    }

    private void bindListeners() {
        ll_nickname.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyAccount.this,
                        ChangeName.class);
                intent.putExtra("showname", showName);
                // Request code 1 marks a name edit in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
        // 返回
        findViewById(R.id.myaccount_back).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // 收货地址
        txt_address.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyAccount.this,
                        MyAddress.class);
                startActivity(intent);
            }
        });
        // 修改密码
        txt_modifyPsw.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyAccount.this,
                        ChangePsw.class);
                startActivity(intent);
            }
        });
        // 退出
        btn_logout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // A fresh dialog is built on each tap of the logout button, and its two actions
                // are found inside the inflated dialog view rather than the activity.
                final Dialog dialog = new Dialog(MyAccount.this,
                        R.style.dialog_style);
                View dialogView = getLayoutInflater().inflate(
                        R.layout.dialog_logout, null);
                dialog.setContentView(dialogView);
                dialog.show();

                TextView cancel = (TextView) dialogView
                        .findViewById(R.id.dialog_logout_text2);
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                TextView logout = (TextView) dialogView
                        .findViewById(R.id.dialog_logout_text3);
                logout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears every key in the "pz_sp" preferences, not just login ones, then
                        // empties the two BelmeRexApplication fields so later reads see an empty
                        // string.
                        SharedPreferences sp = MyAccount.this
                                .getSharedPreferences("pz_sp", Context.MODE_PRIVATE);
                        sp.edit().clear().commit();
                        BelmeRexApplication.username = "";
                        BelmeRexApplication.mobile = "";
                        Intent toMain = new Intent(MyAccount.this,
                                MainActivity.class);
                        toMain.putExtra("showTab", 2);
                        // With CLEAR_TOP, if MainActivity is already in the task, the activities
                        // above it are finished; this activity also finishes itself once the
                        // dialog is dismissed.
                        toMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(toMain);
                        dialog.dismiss();
                        MyAccount.this.finish();
                    }
                });

            }
        });
    }

    /**
     * Each call replaces the mobile row's listener, so the latest haveMobile value wins.
     * ChangeMobile receives that value and reports back under request code 0.
     */
    private void bindMobileItem(final boolean haveMobile) {
        ll_mobile.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyAccount.this,
                        ChangeMobile.class);
                intent.putExtra("haveMobile", haveMobile);
                startActivityForResult(intent, 0);
            }
        });
    }

    /*
     * 修改手机号或昵称后的回传
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 counts; any other code, a cancel included, leaves the header
        // unchanged.
        if (resultCode == 1) {
            if (requestCode == 0) {
                // Uses the same masking as loadUserInfo, so the returned "newmobile" must also
                // have at least seven characters.
                String mobile = data.getStringExtra("newmobile");
                String maskedMobile = mobile.substring(0, 3) + "****"
                        + mobile.substring(7);
                txt_mobile.setText(String.format(
                        getString(R.string.format_mobile), maskedMobile));
                // A number is bound now, so the row changes it from here on.
                txt_changeMobile.setText(getString(R.string.change));
                bindMobileItem(true);
            } else if (requestCode == 1) {
                // Kept in showName too, so the editor opens with the new name next time.
                showName = data.getStringExtra("name");
                txt_name.setText(showName);
            }
        }
    }

}
