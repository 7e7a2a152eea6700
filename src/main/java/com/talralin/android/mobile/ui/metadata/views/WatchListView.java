/*
 * Keeps a checkbox in step with whether the bound program or series is on the user's watchlist,
 * and adds or removes that subscription when the box is clicked. setWatchList stores the target
 * and fetches the subscriptions. The client callback hands the Subscriptions to updateHandler as
 * an IS_WATCHLIST message, and the handler then runs isWatchList to set the box. After an add or
 * remove completes, a DISPLAY_WATCHLIST_SUBSCRIPTIONS message fetches the list again, so the box
 * shows the server's state rather than the click. While attached to a window, the view is also
 * registered for Watchlist data messages, and cleanData triggers the same refresh.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.datacleanser.DataCleaner;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.Subscriptions;
import com.talralin.android.api.model.UnityTypes;
import com.talralin.android.api.model.WatchlistItem;
import com.talralin.android.mobile.R;

import java.util.List;

/**
 * CheckBox view used to subscribe and unsubscribe to Program and Series
 * WatchList elements
 */
public class WatchListView extends RelativeLayout implements DataCleaner {

	public CheckBox mWatchListCheckbox;

	private Series mSeries;

	private Program mProgram;

	/**
	 * Created in a field initializer, so it binds to the Looper of the thread that constructs the
	 * view, and every refresh and checkbox update is routed through that thread.
	 */
	WatchlistViewHandler updateHandler = new WatchlistViewHandler();

	/**
	 * Handler message codes: 1 fetches the subscriptions again, and 2 applies a fetched
	 * Subscriptions carried in msg.obj.
	 */
	private static final int DISPLAY_WATCHLIST_SUBSCRIPTIONS = 1;

	private static final int IS_WATCHLIST = 2;

	public WatchListView(Context context) {

		super(context);
		init(context);
	}

	public WatchListView(Context context, AttributeSet attr) {

		super(context, attr);
		init(context);
	}

	public WatchListView(Context context, AttributeSet attr, int defStyle) {

		super(context, attr, defStyle);
		init(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
		// Registered on attach and removed on detach, so only a view that is in a window reacts to
		// Watchlist refresh messages.
		DataCleanserFactory.addDataCleaner(DataCleanserFactory.DataMessage.Watchlist, this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		DataCleanserFactory.removeDataCleaner(this);
	}

	/**
	 * Inflates the CheckBox view
	 * 
	 * @param context
	 *            current context
	 */
	private void init(Context context) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.metadata_watchlist_view, this, true);
		mWatchListCheckbox = (CheckBox) findViewById(R.id.watchListCheckbox);
		mWatchListCheckbox.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {

				// By the time onClick runs, the CheckBox has already toggled itself, so
				// isChecked() is the new wanted state: true subscribes and false unsubscribes.
				modifySubscription(mWatchListCheckbox.isChecked());
			}
		});
	}

	/**
	 * Sets the corresponding Program or Series object
	 * 
	 * @param obj
	 *            Program or Series object
	 */
	public void setWatchList(Object obj) {

		// A Program clears any stored series, but a Series leaves mProgram as it was; this does
		// not matter because both getters check mSeries first.
		if (obj instanceof Program) {
			mProgram = (Program) obj;
			mSeries = null;
		} else
			mSeries = (Series) obj;

		displayWatchListSubscription();
	}

	/**
	 * Retrieves the user Subscriptions, executes a call to TalraLinClient.
	 */
	private void displayWatchListSubscription() {

		TalraLinClient.getInstance().getWatchlistItems(
				new TalraLinClient.DefaultApiCallback<Subscriptions>() {

					// The callback does not touch views; it passes the result to the handler as a
					// message.
					public void onCompleted(Subscriptions subscriptions) {

						Message msg = new Message();
						msg.what = IS_WATCHLIST;
						msg.obj = subscriptions;
						updateHandler.sendMessage(msg);
					}
				});
	}

	/**
	 * Sets the state of the CheckBox corresponding to the Program or Series and
	 * User subscriptions
	 * 
	 * @param subscriptions
	 *            User subscriptions
	 */
	private void isWatchList(Subscriptions subscriptions) {
		// A failed or empty fetch leaves the checkbox as it is.
		if (subscriptions == null)
			return;

		// A program that belongs to a series is matched against the Series list by its series id;
		// for example, program Id 55 with SeriesId 12 is searched as Series id 12.
		final UnityTypes typeSubscription = getSubscriptionType();
		final long subscriptionID = getSubscriptionId();

		// The box is first unchecked and a match then checks it; the posts run in order.
		mWatchListCheckbox.post(new Runnable() {
			public void run() {
				mWatchListCheckbox.setChecked(false);
			}
		});
		if (typeSubscription == UnityTypes.Series) {
			for (int i = 0; i < subscriptions.Series.size(); i++) {
				if (subscriptions.Series.get(i).Id == subscriptionID) {
					mWatchListCheckbox.post(new Runnable() {
						public void run() {
							mWatchListCheckbox.setChecked(true);
						}
					});
					break;
				}
			}
		} else {
			for (int i = 0; i < subscriptions.Programs.size(); i++) {
				if (subscriptions.Programs.get(i).Id == subscriptionID) {
					mWatchListCheckbox.post(new Runnable() {
						public void run() {
							mWatchListCheckbox.setChecked(true);
						}
					});
					break;
				}
			}
		}
	}

	/**
	 * Subscribe or Unsubscribe to the corresponding Program or Series
	 */
	public void modifySubscription(boolean isChecked) {

		final UnityTypes typeSubscription = getSubscriptionType();
		final long subscriptionID = getSubscriptionId();

		// With neither a program nor a series set, the click makes no API call.
		if (typeSubscription == null)
			return;

		if (isChecked) {
			TalraLinClient
					.getInstance()
					.addWatchlistItem(subscriptionID, typeSubscription, 1, 10,
							false)
					.beginExecute(new TalraLinClient.DefaultApiCallback<List<WatchlistItem>>() {

						public void onCompleted(List<WatchlistItem> result) {
							// Triggers a fresh fetch, so isWatchList sets the box from the
							// server's list.
							updateHandler
									.sendEmptyMessage(DISPLAY_WATCHLIST_SUBSCRIPTIONS);
						}
					});
		} else {
			TalraLinClient
					.getInstance()
					.removeWatchlistItem(subscriptionID, typeSubscription)
					.beginExecute(new TalraLinClient.DefaultApiCallback<List<WatchlistItem>>() {

						public void onCompleted(List<WatchlistItem> result) {
							updateHandler
									.sendEmptyMessage(DISPLAY_WATCHLIST_SUBSCRIPTIONS);
						}
					});
		}

	}

	/**
	 * 
	 * @return UnityTypes Series or Program
	 */
	private UnityTypes getSubscriptionType() {

		// Worked cases: a series gives Series; a program with SeriesId 12 gives Series; a program
		// with SeriesId -1 gives Program; nothing set gives null.
		return (mSeries != null) ? UnityTypes.Series
				: (mProgram != null) ? (mProgram.SeriesId != -1) ? UnityTypes.Series
						: UnityTypes.Program
						: null;
	}

	/**
	 * 
	 * @return long Series Id or Program Id
	 */
	private long getSubscriptionId() {

		// Pairs with getSubscriptionType: a series id when the type is Series, the program's own
		// Id when SeriesId is -1, and -1 when nothing is set.
		return (mSeries != null) ? mSeries.Id : (mProgram != null) ? (mProgram.SeriesId != -1) ? mProgram.SeriesId
				: mProgram.Id
				: -1;
	}

	/**
	 * Logic to be implemented for self cleansing
	 * 
	 * @param dataMessage
	 *            data message to react to
	 */
	public void cleanData(DataCleanserFactory.DataMessage dataMessage) {

		// Other data messages are ignored.
		if (dataMessage.equals(DataCleanserFactory.DataMessage.Watchlist)) {
			updateHandler.sendEmptyMessage(DISPLAY_WATCHLIST_SUBSCRIPTIONS);
		}
	}

	/**
	 * Handles different message and updates CheckBox view
	 * 
	 */
	class WatchlistViewHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// Unknown message codes fall through and do nothing.
			switch (msg.what) {
				case DISPLAY_WATCHLIST_SUBSCRIPTIONS: {
					displayWatchListSubscription();
					break;
				}
				case IS_WATCHLIST: {
					isWatchList((Subscriptions) msg.obj);
					break;
				}
			}
		}
	}
}
