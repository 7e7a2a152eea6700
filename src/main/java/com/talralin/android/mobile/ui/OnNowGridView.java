package com.talralin.android.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.logging.Logger;
import com.talralin.android.api.model.persistance.DataRefreshManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Grid of current-half-hour recommendations. It fills from the cache first, then from the API now
 * and again on show-time refreshes.
 */
public class OnNowGridView extends GridListView<List<Recommendable>> {

	/**
	 * Kept so destroy can cancel it. No initializer, since init runs in the super constructor and
	 * its thread may set it first.
	 */
	private TimerTask refreshDataTask;

	public OnNowGridView(Context context) {
		super(context);
	}

	public OnNowGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void init(Context context) {
		super.init(context);

		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			// Large screens get three columns; every other size keeps the GridListView default.
			mGridView.setNumColumns(3);
			break;

		default:
			break;
		}

		// Loading starts as soon as the view is built. bind casts mContext to Activity, so the
		// context must be an Activity.
		bind();
	}

	@Override
	protected void prepareListItems(List<Recommendable> recommended) {

		final List<GridListItem> listItems = new ArrayList<GridListItem>();

		if (recommended != null) {
			Recommendable.populateAndPersist(recommended, 0, 32, getStartTime(), getEndTime(), false);
			for (int loc = 0; loc < recommended.size(); loc++) {
				Recommendable anRecommended = recommended.get(loc);
				GridListItem listItem = new GridListItem(anRecommended);
				listItems.add(listItem);
			}
		}

		// prepareListItems runs off the UI thread from bind, so view changes are handed to the UI
		// thread.
		Runnable action = new Runnable() {
			@Override
			public void run() {
				populateAdapter(listItems);
				mGridView.setVisibility(View.VISIBLE);
				mLoadingWidget.setVisibility(View.GONE);
			}
		};

		// If post fails, the update falls back to the activity's UI thread. With a non-Activity
		// context it is dropped.
		if (!post(action)) {
			if (mContext != null && mContext instanceof Activity) {
				((Activity) mContext).runOnUiThread(action);
			}
		}
	}

	/**
	 * Epoch millis are floored to a multiple of 1800000, e.g. 10:47:12 becomes 10:30:00
	 * (boundaries fall on UTC half hours).
	 */
	private long getStartTime() {
		// round down to the last half hour
		return (System.currentTimeMillis() / (1000L * 60 * 30)) * (1000L * 60 * 30);
	}

	private long getEndTime() {
		// The window is exactly 30 minutes, e.g. 10:30:00 to 11:00:00.
		return getStartTime() + (1000L * 60 * 30);
	}

	public void bind() {
		Activity activity = (Activity) mContext;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mGridView.setVisibility(View.GONE);
				mLoadingWidget.setVisibility(View.VISIBLE);
			}
		});

		Thread thread = new Thread() {
			@Override
			public void run() {
				// Cache only. If the result is null or empty, the loading widget stays up until
				// the API refresh fills the grid.
				List<Recommendable> recommended = TalraLinClient.getInstance().getCachedTopRecommendedListOnly(getStartTime(), getEndTime());

				if (recommended != null && recommended.size() > 0) {
					prepareListItems(recommended);
				}

				// The immediate API refresh runs whether or not the cache had data.
				startDataRefresh(true);
			}
		};

		thread.start();
	}

	public void refreshData() {

		TalraLinClient.getInstance().getTopRecommendedListOnly(getStartTime(), getEndTime()).beginExecute(new TalraLinClient.DefaultApiCallback<List<Recommendable>>() {

			@Override
			public void onException(Exception ex) {
				Logger.Log.e(OnNowGridView.this.LOG_TAG, "Error during API call to refresh top recommended.", ex);
				ex.printStackTrace();
			}

			@Override
			public void onCompleted(List<Recommendable> recommended) {
				Logger.Log.v(OnNowGridView.this.LOG_TAG, "Finished getting top recommended list");
				// A null result produces an empty item list.
				prepareListItems(recommended);
			}
		});
	}

	@Override
	public void destroy() {
		super.destroy();
		if (refreshDataTask != null) {
			DataRefreshManager.cancelShowTimeDataRefresh(refreshDataTask);
		}
	}

	public void scrollToFirst() {
		this.scrollTo(0, 0);
	}

	/**
	 * Sets up the logic to refresh the data in the core panel according to 2
	 * schedules: i) get the data on the hour, half hour ii) At the first runtime
	 * of the app just to get the user the data ASAP.
	 * @param refreshData Set to true to refresh immediately.
	 */
	private void startDataRefresh(boolean refreshData) {

		TimerTask aTimerTask = new TimerTask() {
			@Override
			public void run() {
				refreshData();
			}
		};

		if (refreshData) {
			DataRefreshManager.scheduleOnce(0L, aTimerTask);
		}

		// The same task is also registered with DataRefreshManager for the recurring show-time
		// refreshes, until destroy cancels it.
		refreshDataTask = aTimerTask;
		DataRefreshManager.registerForNewShowTimeDataRefresh(aTimerTask);
	}
}
