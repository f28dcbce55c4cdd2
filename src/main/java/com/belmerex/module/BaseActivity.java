/*
 * Base activity that gives subclasses toast helpers and one lazily built loading dialog, which
 * showLoading creates and shows and hideLoading dismisses and releases.
 */
package com.belmerex.module;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belmerex.common.view.LoadingDialog;

public abstract class BaseActivity extends FragmentActivity {
	private LoadingDialog loadingDialog;

	protected void showLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	protected void showShortToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showLoading(String message){
		// The message is applied only when the dialog is built, so later calls with other text
		// keep the first message until hideLoading clears the dialog.
		if(loadingDialog == null){
			loadingDialog = LoadingDialog.build(this);
			if(message!=null){
				loadingDialog.setLoadingMessage(message);
			}else{
				loadingDialog.setLoadingMessage("正在加载...");
			}

		}
		// Any exception from show() is swallowed.
		try {
			loadingDialog.show();
		} catch (Exception e) {
		}
	}

	public void hideLoading(){
		if(loadingDialog!=null){
			if (!this.isFinishing()) {
				loadingDialog.dismiss();
			}
			// Cleared even when dismiss is skipped during finishing, so the next showLoading
			// builds a fresh dialog.
			loadingDialog = null;
		}
	}
}
