package com.belmerex.module;

import android.content.pm.PackageManager;
import android.os.Handler;

import com.belmerex.common.util.AppUpdater;
import com.belmerex.common.util.Callback;

import org.json.JSONException;
import org.json.JSONObject;

class MainActivity$1 implements Callback{
    final MainActivity activity;

    MainActivity$1(MainActivity activity1){
    	activity = activity1;
    }

	@Override
	public void onResult(String Data) {
		try {
			JSONObject object = new JSONObject(Data);
			int state = object.getInt("state");
			if (state == 1) {
				JSONObject objectDate = object.getJSONObject("data");
				int version = objectDate.getInt("VersionCode");
				int currVersion = 0;

				try {
					currVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				if (version > currVersion) {
					String  URL = objectDate.getString("DownloadUrl");
					int update = objectDate.getInt("ForceUpdate");

					new AppUpdater(activity, URL, update, new Handler()).showUpdateDialog();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
