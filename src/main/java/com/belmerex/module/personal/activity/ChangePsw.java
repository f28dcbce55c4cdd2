/*
 * Changes the account password. Either the OK button or the Go action on the repeat field runs
 * submitChange, which checks the three inputs locally. It then sends them, with
 * BelmeRexApplication.username, through BelmerexPostApi.changePassword. handleChangeResult maps
 * the reply's state to a message shown in one reused dialog. That dialog's OK button closes the
 * screen after a success and only the dialog after a failure.
 */
package com.belmerex.module.personal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.BelmerexPostApi;
import com.valtarel.belmerex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePsw extends Activity {

    private EditText oldPswInput;
    private EditText newPswInput;
    private EditText repeatPswInput;
    private Button okButton;

    /**
     * These are captured at each submit; the repeated value is passed to the server as well as
     * being compared locally.
     */
    private String oldPsw;
    private String newPsw;
    private String repeatPsw;

    private JSONObject resultJson;
    private Dialog msgDialog;
    private TextView dialogErrorText;
    private TextView dialogOkButton;

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(this,"修改密码");
    }
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this,"修改密码");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepsw);

        oldPswInput = (EditText) findViewById(R.id.cpsw_oldpsw);
        newPswInput = (EditText) findViewById(R.id.cpsw_newpsw);
        repeatPswInput = (EditText) findViewById(R.id.cpsw_repsw);
        okButton = (Button) findViewById(R.id.cpsw_ok);

        bindListeners();
    }

    private void bindListeners() {
        findViewById(R.id.cpsw_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only Go on the last field submits and is consumed; other actions return false and keep
        // their default handling.
        repeatPswInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    ((InputMethodManager)(getSystemService(INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(ChangePsw.this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    submitChange();
                    flag = true;
                }
                return flag;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitChange();
            }
        });
    }

    private void submitChange() {
        // The checks run in this order and stop at the first failure: old password non-empty, new
        // at least 6 characters, repeat non-empty, then new equal to repeat. For example, old "a"
        // with new "abc12" fails on length before the repeat is examined.
        oldPsw = oldPswInput.getText().toString();
        newPsw = newPswInput.getText().toString();
        repeatPsw = repeatPswInput.getText().toString();
        if (oldPsw.length() == 0) {
            Toast.makeText(this,"请输入旧密码",Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPsw.length() < 6) {
            Toast.makeText(this,"密码至少为6位",Toast.LENGTH_SHORT).show();
            return;
        }
        if (repeatPsw.length() == 0) {
            Toast.makeText(this,"请确认新密码",Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPsw.equals(repeatPsw)) {
            Toast.makeText(this,"两次输入的密码不同",Toast.LENGTH_SHORT).show();
            return;
        }
        BelmerexPostApi belmeRexApi2 = new BelmerexPostApi();
        belmeRexApi2.changePassword(BelmeRexApplication.username,oldPsw,newPsw,repeatPsw, new Callback() {
            @Override
            public void onResult(String jsonData) {
                handleChangeResult(jsonData);
            }
        });
    }

    private void showMessageDialog(final Boolean success, String message) {
        // The dialog and its text views are created on first use and reused afterwards.
        if (msgDialog == null) {
            msgDialog = new Dialog(this, R.style.dialog_style);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_login_msg,null);
            msgDialog.setContentView(contentView);
            dialogErrorText = (TextView)contentView.findViewById(R.id.dialog_loginmsg_error);
            dialogOkButton = (TextView)contentView.findViewById(R.id.dialog_loginmsg_ok);
        }
        // The listener is set on every call, not only at creation, because success differs per
        // call. The captured flag decides between finishing the activity and only cancelling the
        // dialog.
        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (success) {
                    finish();
                } else {
                    msgDialog.cancel();
                }
            }
        });
        dialogErrorText.setText(message);
        msgDialog.show();
    }

    private void handleChangeResult(String jsonData) {
        // state stays 0 if the reply cannot be parsed; that, like any state but 1 and 2, shows a
        // failure.
        int state = 0;
        try {
            // resultJson is kept as a field so the state-2 branch can read err from it after this
            // try block.
            resultJson = new JSONObject(jsonData);
            state = resultJson.getInt("state");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (state == 1) {
            // On success, this dialog's OK button finishes the screen rather than just closing the
            // dialog.
            showMessageDialog(true,"密码修改成功");
        } else if (state == 2) {
            String message = "";
            try {
                // A state-2 reply without err.msg shows an empty message.
                message = resultJson.getJSONObject("err").getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showMessageDialog(false,message);
        } else {
            showMessageDialog(false,"密码修改失败");
        }
    }
}
