package com.talralin.android.mobile.ui;

import android.app.Activity;
import android.text.format.DateUtils;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.persistance.DataRefreshManager;
import com.talralin.android.mobile.utils.AiringImage;

import java.util.List;
import java.util.TimerTask;

/**
 * A widget showing a list of images in a ScrollView.
 */
public class OnNowView extends AiringImage {

	private static String LOG_TAG = OnNowView.class.getName();

	/**
	 * Kept so destroy can cancel it. Each bind replaces it, so only the latest task is held.
	 */
	private TimerTask refreshDataTask = null;

	public OnNowView(Activity activity) {
		super(activity);
	}

	/**
	 * Same half-hour flooring as the grid: 10:47 gives 10:30, and the end is 11:00.
	 */
	private long getStartTime() {
		return (System.currentTimeMillis() / (1000L * 60 * 30)) * (1000L * 60 * 30);
	}

	private long getEndTime() {
		return getStartTime() + (1000L * 60 * 30);
	}

	@Override
	public void destroy() {
		super.destroy();
		if (refreshDataTask != null) {
			DataRefreshManager.cancelShowTimeDataRefresh(refreshDataTask);
		}
	}

	public void refreshData() {
		// This reruns the full bind, starting a new thread and registering a new refresh task.
		bind();
	}

	/*
	 * (non-Javadoc)
	 * @see com.talralin.android.mobile.utils.AiringImage#bind()
	 */
	@Override
	public void bind() {

		// Set up the loading icon and call the parent bind.
		super.bind();

		Thread thread = new Thread() {
			@Override
			public void run() {
				// Zero means fetch immediately. Any other value only suppresses that fetch and is
				// never used as a delay.
				long refreshInterval = 0;

				// Fetch data from the cache and populate it.
				List<Recommendable> recommended = TalraLinClient.getInstance().getCachedTopRecommendedListOnly(getStartTime(), getEndTime(), maxItemsInList);

				if (recommended != null && recommended.size() > 0) {

					List<Recommendable> airingItems = populateData(recommended);

					if (airingItems.size() > 0) {
						// Filter and show the data.
						filterAndRefresh(airingItems);

						// With enough cached items the immediate refresh is
						// skipped.
						if (airingItems.size() > 10) {
							// More than ten usable cached items, e.g. 11, skip the immediate API
							// fetch.
							refreshInterval = (DateUtils.MINUTE_IN_MILLIS * 30);
						}
					}
				}
				// Start the refresh task.
				startDataRefresh(refreshInterval);
			}
		};
		thread.start();
	}

	private List<Recommendable> populateData(List<Recommendable> recommended) {

		// subList is a view of the input capped at the max item count, e.g. 40 items with a max of
		// 25 gives the first 25.
		List<Recommendable> airingItems = recommended.subList(0, Math.min(super.getMaxItemsInList(), recommended.size()));
		Recommendable.populateAndPersist(airingItems, 0, airingItems.size(), getStartTime(), getEndTime(), false);
		return airingItems;
	}

	/**
	 * Sets up the logic to refresh the data in the core panel according to 2
	 * schedules: i) get the data on the hour, half hour ii) At the first runtime
	 * of the app just to get the user the data ASAP.
	 * @param refreshInterval 0 to refresh immediately.
	 */
	private void startDataRefresh(long refreshInterval) {

		if (refreshDataTask != null) {
			DataRefreshManager.cancelShowTimeDataRefresh(refreshDataTask);
		}

		refreshDataTask = new TimerTask() {
			@Override
			public void run() {
				TalraLinClient.getInstance().getTopRecommendedListOnly(getStartTime(), getEndTime()).beginExecute(new TalraLinClient.DefaultApiCallback<List<Recommendable>>() {
					@Override
					public void onCompleted(List<Recommendable> recommended) {

						// Persist the results
						List<Recommendable> airingItems = populateData(recommended);

						filterAndRefresh(airingItems);
					}
				});
			}
		};

		// Refresh immediately when the cache did not hold enough data.
		if (refreshInterval == 0) {
			DataRefreshManager.scheduleOnce(refreshInterval, refreshDataTask);
		}

		// Registered whatever the interval, so show-time refreshes always continue.
		DataRefreshManager.registerForNewShowTimeDataRefresh(refreshDataTask);
	}

}
