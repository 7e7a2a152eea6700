/*
 * Shows a grid of suggested items under a header row with a day picker, sized to the screen.
 * onCreateView inflates the layout, then create picks a column count and header text size from the
 * screen size and setView builds one header label per column, wires the day button to a timer
 * dialog and puts a new grid inside a new swiper. The grid and swiper live in static fields, so
 * every instance, the connectivity receiver and onDestroy act on the last ones stored.
 */
package com.talralin.android.mobile.ui.grid.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.swiper.ViewSwiper;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.TimerDialogOnClickListener;
import com.talralin.remote.Logger;

import java.util.Date;
import java.util.HashMap;

public class SuggestedActivity extends Fragment implements TimerDialogOnClickListener {
	private static final String LOG_TAG = SuggestedActivity.class.getName();
	private static ViewSwiper mViewSwitcher;
	private static DashboardSuggestedView mGridView = null;
	/**
	 * Indexed by Date.getDay(), which returns 0 for Sunday through 6 for Saturday.
	 */
	private String[] mDays = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	private Button mTimePickerButton;
	/**
	 * Header text size in sp, which setView converts to pixels, so it has to hold the wanted value
	 * before that call.
	 */
	private int headerTextSize = 14;
	private boolean networkConnected;
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean newNetworkConnected = ni != null && ni.isConnected();

			Logger.Log.v(LOG_TAG, "onReceive connectivity change.  Connected state is " + (newNetworkConnected ? "connected" : "not connected"));
			// XOR is true only when the state flipped, so with the check below the grid refreshes
			// only on a change from disconnected to connected. For example, false then true
			// refreshes, while true then true does nothing.
			boolean networkChanged = newNetworkConnected ^ networkConnected;
			networkConnected = newNetworkConnected;
			if (networkChanged && newNetworkConnected && mGridView != null) {
				mGridView.refreshData();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		com.talralin.android.logging.Logger.Log.d(LOG_TAG, "onAttach");
		// Seeds the state from the current active network, so a later broadcast reporting the same
		// state does not count as a change.
		ConnectivityManager mgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = mgr.getActiveNetworkInfo();
		this.networkConnected = ni != null && ni.isConnected();
		// Registered against the activity here and unregistered in onDetach, so the two calls stay
		// paired.
		getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		com.talralin.android.logging.Logger.Log.d(LOG_TAG, "onDetach");
		getActivity().unregisterReceiver(mConnReceiver);
	}

	public static SuggestedActivity newInstance() {
		SuggestedActivity fragment = new SuggestedActivity();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.suggested_view, null);
		create(relativeLayout);
		// Reads back the grid that create stored in the static field; a screen size that matches
		// no case in create leaves that field unchanged.
		getmGridView().setSelected(true);
		getViewSwitcher().addRemoveView();

		return relativeLayout;
	}

	private void create(RelativeLayout relativeLayout) {
		// Masking screenLayout keeps only the size bucket. Small, normal and portrait large
		// screens get one column at 14 sp, while landscape large and xlarge screens get three
		// columns at 20 sp.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				Logger.Log.v(LOG_TAG, "Screen Size Small");
				headerTextSize = 14;
				setView(relativeLayout, 1);
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				setView(relativeLayout, 1);
				headerTextSize = 14;
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Large screens in landscape use the xlarge layout
					Logger.Log.v(LOG_TAG, "Screen Size Xlarge");
					headerTextSize = 20;
					setView(relativeLayout, 3);
				}
				else {
					Logger.Log.v(LOG_TAG, "Screen Size Large");
					setView(relativeLayout, 1);
					headerTextSize = 14;
				}
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				Logger.Log.v(LOG_TAG, "Screen Size Xlarge");
				headerTextSize = 20;
				setView(relativeLayout, 3);
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGridView != null) {
			mGridView.onDestroy();
		}
	}

	private void setView(RelativeLayout relativeLayout, int columns) {
		// Without an attached activity there is no context for the new views, so nothing is built.
		if (getActivity() == null || isDetached()) {
			return;
		}

		setViewSwitcher(new ViewSwiper(getActivity().getBaseContext()));
		LinearLayout timeLayout = (LinearLayout) relativeLayout.findViewById(R.id.timeLayout);
		// Maps each column index, 0 to columns minus 1, to its header label and is handed to the
		// grid.
		HashMap<Integer, TextView> timeViews = new HashMap<Integer, TextView>();

		for (int i = 0; i < columns; i++) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			param.weight = 1;
			param.leftMargin = 2;
			TextView tVinfo = new TextView(getActivity());
			tVinfo.setLayoutParams(param);
			// Converts the sp size to pixels with the display metrics; for example 14 sp at a
			// scaled density of 2.0 gives 28 px.
			tVinfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, headerTextSize, relativeLayout.getResources().getDisplayMetrics()));
			tVinfo.setTextColor(getResources().getColor(R.color.timetextfg));
			tVinfo.setGravity(Gravity.CENTER_VERTICAL);
			timeLayout.addView(tVinfo);
			timeViews.put(i, tVinfo);
		}

		Date d = new Date();

		mTimePickerButton = (Button) timeLayout.findViewById(R.id.daypicker_id);
		mTimePickerButton.setText(mDays[d.getDay()]);
		mTimePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opening the dialog is posted to run later, so attachment is checked again when
				// it runs rather than at the click.
				mTimePickerButton.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null || isDetached()) {
							return;
						}

						// Passes this fragment as the TimerDialogOnClickListener whose
						// TimeHelperOnClick receives a start time.
						DialogCreator.createTimerDialog(getActivity(), SuggestedActivity.this);
					}
				});
			}
		});

		RelativeLayout.LayoutParams rel_btn1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rel_btn1.addRule(RelativeLayout.BELOW, timeLayout.getId());
		getViewSwitcher().setGestureColor(getResources().getColor(android.R.color.transparent));
		getViewSwitcher().setUncertainGestureColor(getResources().getColor(android.R.color.transparent));

		getViewSwitcher().setLayoutParams(rel_btn1);
		setGridView(new DashboardSuggestedView(getActivity(), columns, timeViews));
		getViewSwitcher().addView(getmGridView());
		relativeLayout.addView(getViewSwitcher());
	}

	/**
	 * Relabels the day button from the chosen time and gives the grid that time rounded down to 30
	 * minutes; either step is skipped if its view was never built.
	 */
	@Override
	public void TimeHelperOnClick(long startTime) {
		if (mTimePickerButton != null) {
			Date d = new Date(startTime);
			mTimePickerButton.setText(mDays[d.getDay()]);
		}

		// For example 1,000,000,000 ms holds 555 whole blocks of 1,800,000 ms, so the grid gets
		// 999,000,000 ms.
		if (mGridView != null) {
			// Round down to the half hour
			mGridView.setStartTime((startTime / 1800000L) * 1800000L);
		}
	}

	public static DashboardSuggestedView getmGridView() {
		return mGridView;
	}

	public static void setGridView(DashboardSuggestedView mGridView) {
		SuggestedActivity.mGridView = mGridView;
	}

	public static void setViewSwitcher(ViewSwiper mViewSwitcher) {
		SuggestedActivity.mViewSwitcher = mViewSwitcher;
	}

	public static ViewSwiper getViewSwitcher() {
		return mViewSwitcher;
	}
}
