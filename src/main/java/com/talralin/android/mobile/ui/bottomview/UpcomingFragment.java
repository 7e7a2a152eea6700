package com.talralin.android.mobile.ui.bottomview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.persistance.DataRefreshManager;

import java.util.List;
import java.util.TimerTask;

/**
 * The "Upcoming" tab: airings of the user's watch list in the four hours from the next half hour,
 * cache first as the TV app's UpcomingView does, then from the web and at each new show time.
 */
public class UpcomingFragment extends LowerListFragment<List<Recommendable>> {

	private static final int COUNT = 64;

	private TimerTask refreshDataTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v != null) {
			new Thread() {
				@Override
				public void run() {
					// A cache of 15 or fewer items is not shown; the web is asked at once.
					long delay = 0;
					List<Recommendable> cached = TalraLinClient.getInstance().getCachedUpcomingAirings(getStartTime(), getEndTime(), COUNT);
					if (cached != null && cached.size() > 15) {
						prepareLowerListItems(cached);
						delay = 600000L;
					}
					startDataRefresh(delay);
				}
			}.start();
		}
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		DataRefreshManager.cancelShowTimeDataRefresh(refreshDataTask);
	}

	@Override
	public void refreshData() {
		TalraLinClient.getInstance().getUpcomingAirings(getStartTime(), getEndTime(), COUNT).beginExecute(new TalraLinClient.DefaultApiCallback<List<Recommendable>>() {
			@Override
			public void onCompleted(List<Recommendable> result) {
				prepareLowerListItems(result);
			}
		});
	}

	@Override
	protected void prepareLowerListItems(List<Recommendable> recommendables) {
		showItems(recommendableItems(recommendables));
	}

	/** Runs refreshData once after the delay and at each new show time. */
	private void startDataRefresh(long delay) {
		// A view made again (the tab shown again) replaces the task of the one before.
		DataRefreshManager.cancelShowTimeDataRefresh(refreshDataTask);
		refreshDataTask = new TimerTask() {
			@Override
			public void run() {
				refreshData();
			}
		};
		DataRefreshManager.scheduleOnce(delay, refreshDataTask);
		DataRefreshManager.registerForNewShowTimeDataRefresh(refreshDataTask);
	}

	/** The start of the next half hour. */
	private static long getStartTime() {
		return (System.currentTimeMillis() / 1800000L) * 1800000L + 1800000L;
	}

	/** Four hours after the start. */
	private static long getEndTime() {
		return getStartTime() + 14400000L;
	}
}
