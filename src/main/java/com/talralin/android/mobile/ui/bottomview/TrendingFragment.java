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
 * The "Most Popular" tab: the best rated programs of the current half hour, from the cache, then
 * from the web and at each new show time.
 */
public class TrendingFragment extends LowerListFragment<List<Recommendable>> {

	private static final int COUNT = 25;

	private TimerTask refreshDataTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v != null) {
			new Thread() {
				@Override
				public void run() {
					List<Recommendable> cached = TalraLinClient.getInstance().getCachedTopRecommended(getStartTime(), getEndTime(), COUNT);
					if (cached != null && cached.size() > 0) {
						prepareLowerListItems(cached);
					}
					startDataRefresh();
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
		TalraLinClient.getInstance().getTopRecommended(getStartTime(), getEndTime(), COUNT).beginExecute(new TalraLinClient.DefaultApiCallback<List<Recommendable>>() {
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

	/** Runs refreshData now and at each new show time. */
	private void startDataRefresh() {
		// A view made again (the tab shown again) replaces the task of the one before.
		DataRefreshManager.cancelShowTimeDataRefresh(refreshDataTask);
		refreshDataTask = new TimerTask() {
			@Override
			public void run() {
				refreshData();
			}
		};
		DataRefreshManager.scheduleOnce(0, refreshDataTask);
		DataRefreshManager.registerForNewShowTimeDataRefresh(refreshDataTask);
	}

	/** The start of the current half hour. */
	private static long getStartTime() {
		return (System.currentTimeMillis() / 1800000L) * 1800000L;
	}

	private static long getEndTime() {
		return getStartTime() + 1800000L;
	}
}
