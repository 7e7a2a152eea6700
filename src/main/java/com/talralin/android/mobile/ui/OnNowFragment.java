/*
 * Picks a list or a grid of on-now items by the screen's size class and keeps the one it built,
 * either airingView or onNowGridView. Refresh, scroll and destroy calls go to whichever of the two
 * is set. Between onAttach and onDetach it listens for connectivity broadcasts, and it refreshes
 * the active view when the network goes from disconnected to connected. isNetworkConnected is
 * seeded in onAttach and then updated by the receiver.
 */
package com.talralin.android.mobile.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.mobile.utils.AiringItem;
import com.talralin.remote.Logger;

public class OnNowFragment extends Fragment {

	private static final String LOG_TAG = OnNowFragment.class.getName();

	private boolean isNetworkConnected;

	public OnNowView airingView;
	private OnNowGridView onNowGridView;

	/**
	 * Destroys whichever view was built, checking the list first; a fragment that built no view
	 * does nothing extra.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (airingView != null) {
			airingView.destroy();
		} else if (onNowGridView != null) {
			onNowGridView.destroy();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Masking screenLayout leaves only the size class: small and normal get the list, large
		// gets the list only when the preferred orientation is portrait, and xlarge gets the grid.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			return createOnNowList();

		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return (ViewHelpers.getPreferredOrientation() == Configuration.ORIENTATION_PORTRAIT) ? createOnNowList() : createOnNowGridView();

		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return createOnNowGridView();
		}

		// An undefined size class falls through the switch, so the fragment gets no view.
		return null;
	}

	/**
	 * Refreshes data
	 */
	public void refreshData() {
		// The grid is checked first here, while onDestroy and scrollToFirst check the list first.
		if (onNowGridView != null) {
			onNowGridView.refreshData();
		} else if (airingView != null) {
			airingView.refreshData();
		}
	}

	/**
	 * Returns null when the grid was built instead of the list.
	 */
	public AiringItem<?> getAiringView() {
		return airingView;
	}

	public void scrollToFirst() {
		if (airingView != null) {
			airingView.scrollToFirst();
		} else if (onNowGridView != null) {
			// The grid path smoothly scrolls the inner grid widget back to its first position.
			onNowGridView.mGridView.smoothScrollToPosition(0);
		}
	}

	/**
	 * Create the on now fragment.
	 * @return the AiringImage list.
	 */
	private AiringItem<?> createOnNowList() {

		AiringItem<?> airingItem = null;

		// With no activity, or once detached, no view is built and null goes back to onCreateView.
		if (getActivity() != null && !isDetached()) {

			airingView = new OnNowView(getActivity());

			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// 1048576 is 1024 times 1024, so availMem in bytes becomes whole megabytes, rounded
			// down.
			long availableMegs = (mi.availMem / 1048576L);

			// Passes one fifth of the available megabytes, rounded down; for example, 512 MB
			// available gives create(102).
			airingView.create((int) (availableMegs / 5));
			airingItem = airingView;
		}

		return airingItem;
	}

	/**
	 * Create the on now gridview.
	 * @return the AiringImage list.
	 */
	private OnNowGridView createOnNowGridView() {

		if (getActivity() == null || isDetached()) {
			return null;
		}

		onNowGridView = new OnNowGridView(getActivity());

		return onNowGridView;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// Seeds the state the receiver compares against, so a broadcast repeating the current
		// state triggers no refresh.
		isNetworkConnected = (ni != null && ni.isConnected());

		// Registered on the activity, so onDetach must unregister it from the same activity.
		activity.registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.Log.v(LOG_TAG, "onDetach");
		Activity activity = getActivity();
		if (activity != null) {
			activity.unregisterReceiver(mConnReceiver);
		}
	}

	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			boolean isConnected = false;

			if (!(ni == null || !ni.isConnected())) {
				isConnected = true;
			}

			Logger.Log.v(LOG_TAG, "onReceive connectivity change.  Connected state is " + (isConnected ? "connected" : "not connected"));

			// The XOR is true only when the state changed: stored false and now connected gives
			// true, while stored true and still connected gives false.
			boolean refreshNeeded = isConnected ^ isNetworkConnected;

			// The stored state is updated before acting, so later broadcasts with the same state
			// are ignored.
			isNetworkConnected = isConnected;

			// Refreshes only on a disconnected-to-connected transition, trying the grid first,
			// then the list.
			if (refreshNeeded && isConnected) {
				if (onNowGridView != null) {
					Logger.Log.v(LOG_TAG, "onReceive refreshing onNowGridView");
					onNowGridView.refreshData();
				} else if (airingView != null) {
					Logger.Log.v(LOG_TAG, "onReceive refreshing onNowView (ScrollView)");
					airingView.refreshData();
				}
			}
		}
	};
}
