/*
 * Shows the app's version, read from the generated BuildConfig, in the More screen's layout.
 */
package com.belmerex.module.more.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtarel.belmerex.BuildConfig;
import com.valtarel.belmerex.R;

/**
 * 更多：应用名称和版本
 */
public class MoreFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_more, container, false);
		TextView versionText = (TextView) rootView.findViewById(R.id.more_tv_version);
		versionText.setText("当前版本 " + BuildConfig.versionName);
		return rootView;
	}

}
