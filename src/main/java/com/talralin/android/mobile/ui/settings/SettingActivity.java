package com.talralin.android.mobile.ui.settings;

import android.os.Bundle;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;

/**
 * The settings hub as a screen, in portrait; landscape shows the same SettingView in a popup.
 */
public class SettingActivity extends Dashboard {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainView.addView(new SettingView(this));
	}

	@Override
	protected int getMainViewId() {
		return R.layout.dummyview;
	}
}
