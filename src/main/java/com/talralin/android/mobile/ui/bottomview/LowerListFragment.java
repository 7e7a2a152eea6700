/*
 * Abstract base fragment for lists of LowerListItem rows. It inflates a layout holding a ListView,
 * an empty-list image and a progress bar. Subclasses turn data of type T into rows through
 * prepareLowerListItems and reload through refreshData. Rows reach the screen through showItems,
 * which runs populateAdapter on the UI thread, and populateAdapter installs a new adapter on each
 * call. A connectivity receiver, active from attach to detach, calls refreshData when the network
 * reconnects. The inner adapter reuses recycled row views and unlinks each one from its previous
 * item.
 */
package com.talralin.android.mobile.ui.bottomview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.talralin.android.api.model.Recommendable;
import com.talralin.android.mobile.R;
import com.talralin.remote.Logger;

import java.util.ArrayList;
import java.util.List;

abstract class LowerListFragment<T> extends Fragment {

	/**
	 * The list showing the {@link LowerListItem} items.
	 */
	protected ListView mListView;

	/**
	 * The adapter that will hold the {@link LowerListItem} items stored in our
	 * {@link #mListView}
	 */
	protected LowerListViewAdapter mAdapter;

	/**
	 * Initially hidden widget showing that list is empty. Displayed only when
	 * the list is empty.
	 */
	protected ImageView mWatchImage;

	/**
	 * Hidden by showItems once the items have been placed in the list.
	 */
	protected ProgressBar mLoadingWidget;

	/**
	 * The logging tag.
	 */
	protected String LOG_TAG = toString();

	/**
	 * Last known connectivity state; set in onAttach and updated by mConnReceiver.
	 */
	private boolean isNetworkConnected;

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater theInflater, ViewGroup aContainer, Bundle theSavedInstanceState) {

		// Inflate the layout for this fragment
		RelativeLayout favsListLayout = (RelativeLayout) theInflater.inflate(R.layout.favs_list, null);
		mListView = (ListView) favsListLayout.findViewById(R.id.fav_list_val_id);
		mWatchImage = (ImageView) favsListLayout.findViewById(R.id.watch_list_empty_id);
		mLoadingWidget = (ProgressBar) favsListLayout.findViewById(R.id.loadingWidget);

		// Without a container it returns null, yet the three view fields above are still assigned
		// from the inflated layout.
		return aContainer == null ? null : favsListLayout;
	}

	protected void populateAdapter(List<LowerListItem> listItems) {

		// Once detached or without an activity, the items are dropped and the old adapter stays in
		// place.
		if (getActivity() == null || isDetached()) {
			return;
		}

		// A new adapter replaces the old one on each call, holding the given list itself as its
		// items.
		mAdapter = new LowerListViewAdapter(getActivity(), R.layout.option_list_item, listItems);
		// With auto-notify off, adapter add or remove calls will not refresh the list until
		// notifyDataSetChanged is called.
		mAdapter.setNotifyOnChange(false);
		mListView.setAdapter(mAdapter);

		// Only WatchListFragment updates the empty-list image after repopulating.
		if (this instanceof WatchListFragment) {
			setAlert();
		}
	}

	/** Shows the items on the UI thread and hides the loading widget; nothing once detached. */
	protected void showItems(final List<LowerListItem> listItems) {
		Activity activity = getActivity();
		// When the fragment has no activity, nothing is shown and the loading widget stays as it
		// was.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					populateAdapter(listItems);
					// The widget is hidden only after the adapter is set, all on the UI thread,
					// where views must be changed.
					mLoadingWidget.setVisibility(View.GONE);
				}
			});
		}
	}

	/** A row per recommendable: its series, program and formats. */
	protected static List<LowerListItem> recommendableItems(List<Recommendable> recommendables) {
		List<LowerListItem> listItems = new ArrayList<LowerListItem>();
		// A null input yields an empty list; otherwise there is one row per element, in the same
		// order.
		if (recommendables != null) {
			for (Recommendable recommendable : recommendables) {
				listItems.add(new LowerListItem(recommendable.getSeries(), recommendable.getProgram(), recommendable.getProgramFormats()));
			}
		}
		return listItems;
	}

	protected abstract void prepareLowerListItems(T anArgument);

	public abstract void refreshData();

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		isNetworkConnected = (ni != null && ni.isConnected());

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

			// True only when the state changed; with the check below, only a
			// disconnected-to-connected change triggers a reload.
			boolean refreshNeeded = isConnected ^ isNetworkConnected;

			// Stored before the check, so repeated broadcasts of the same state cause no reload.
			isNetworkConnected = isConnected;

			if (refreshNeeded && isConnected) {
				LowerListFragment.this.refreshData();
			}
		}
	};

	/**
	 * Sets the image that shows that Favorites List is empty.
	 */
	public void setAlert() {
		if (mWatchImage != null) {
			// Expects mAdapter to be set already; a count of 0 shows the image and any other count
			// hides it.
			int newVisibility = (mAdapter.getCount() > 0) ? ImageView.GONE : ImageView.VISIBLE;
			mWatchImage.setVisibility(newVisibility);
		}
	}

	// *****************************************
	// INNER CLASSES
	// *****************************************

	/**
	 * ListAdapter for our list of {@link LowerListItem} items.
	 */
	public class LowerListViewAdapter extends ArrayAdapter<LowerListItem> {

		/**
		 * List of all list items in our {@code LowerListViewAdapter}
		 */
		private List<LowerListItem> mItems;

		public LowerListViewAdapter(Context context, int resource, List<LowerListItem> items) {
			super(context, resource, items);
			mItems = items;
		}

		@Override
		public int getCount() {
			// Counts the list given to the constructor, and 0 when that list is null.
			return mItems != null ? mItems.size() : 0;
		}

		@Override
		public LowerListItem getItem(int position) {
			// A null list or an out-of-range position gives null instead of an exception.
			return (mItems != null && position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
		}

		@Override
		public long getItemId(int id) {
			// The row position doubles as its id.
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Returns no row view once the fragment is detached or has no activity.
			if (getActivity() == null || isDetached()) {
				return null;
			}

			LowerListItemView lowerListItemView;
			LowerListItem listItem = getItem(position);
			// Clears the new item's link to any earlier view before it is bound below.
			listItem.setLowerListItemView(null);

			// A new row view is built when nothing was recycled or the recycled view is of another
			// type.
			if (convertView == null || !(convertView instanceof LowerListItemView)) {
				lowerListItemView = new LowerListItemView(getActivity(), listItem);
			} else {
				// Reuse the recycled view and detach its previous item.
				lowerListItemView = (LowerListItemView) convertView;
				// The old item is unlinked so it no longer points at a view that will show a
				// different item.
				LowerListItem anOldListItem = lowerListItemView.getListItem();
				anOldListItem.setLowerListItemView(null);
				// Resets the recycled view before it is bound to the new item.
				lowerListItemView.setInitialState();
				lowerListItemView.setListItem(listItem);
			}

			return lowerListItemView;
		}

		/**
		 * @return Returns the items.
		 */
		public List<LowerListItem> getItems() {
			return mItems;
		}

	}
}
