/*
 * Main dashboard activity: it picks a layout by screen size, builds a tab strip from the user's
 * quick lists fetched through the API client, and keeps the remote PVR connection in step with
 * connectivity and screen power. Quick lists arrive in a callback, and each becomes a tab added on
 * the UI thread. A tab change is posted through a Handler, and handleOnTabChangedUIThread then
 * creates, attaches or detaches fragments. The two broadcast receivers are registered in onStart
 * and unregistered in onStop; they compare new state with the networkConnected and wifiConnected
 * fields so they act only on a change. onCreate also registers for pushed messages and opens a
 * metadata view for any series or program id recorded at launch.
 */
package com.talralin.android.mobile.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.api.model.QuickList;
import com.talralin.android.mobile.Main;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.data.DataMembers;
import com.talralin.android.mobile.notifications.MessageReceiver;
import com.talralin.android.mobile.ui.bottomview.QuickListFragment;
import com.talralin.android.mobile.ui.bottomview.TrendingFragment;
import com.talralin.android.mobile.ui.bottomview.UpcomingFragment;
import com.talralin.android.mobile.ui.bottomview.WatchListFragment;
import com.talralin.android.mobile.ui.xlarge.PopUpView;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.mobile.utils.OnNowCache;
import com.talralin.android.notifications.MessageSync;
import com.talralin.android.utility.BtvUtils;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.remote.Logger;
import com.talralin.remote.RemoteDeviceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MainViewActivity extends Dashboard implements TabHost.OnTabChangeListener {

	private static final String LOG_TAG = MainViewActivity.class.getName();
	private GestureOverlayView gestures;
	private GestureOverlayView gestures_gallery;
	private Bundle mSavedInstanceState;
	/**
	 * Last seen network state, seeded in onStart from the active network and updated by
	 * mConnReceiver, so renew or release runs only on a transition.
	 */
	private boolean networkConnected;
	private boolean wifiConnected;
	private TabHost mTabHost;
	/**
	 * Maps tab tags ("Tab0", "Tab1", ...) to their TabInfo; filled in addQuickListTab and read in
	 * handleOnTabChangedUIThread, where an unknown tag yields null, so the current fragment is
	 * detached and nothing is shown.
	 */
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	/**
	 * Tab whose fragment is currently attached; it is detached on a switch, and selecting it again
	 * does nothing.
	 */
	private TabInfo mLastTab = null;
	private Observer messageObserver = null;
	private MainViewActivityHandler updateHandler = new MainViewActivityHandler();
	private static final int HANDLE_TAB_CHANGED = 1;

	/**
	 * Counter for the next tab tag; only changed inside UI-thread runnables, so tags follow the
	 * order in which those runnables run.
	 */
	private int tabNum = 0;

	private BroadcastReceiver mConnReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives null, which counts as disconnected.
			NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean newWifiConnected = false;
			boolean newNetworkConnected = (ni != null) && ni.isConnected();
			// Wi-Fi is set only when connected and the type name is "wifi" in any case; a
			// connected mobile network gives networkConnected true and wifiConnected false.
			if (newNetworkConnected && ni.getTypeName().equalsIgnoreCase("wifi"))
				newWifiConnected = true;
			Logger.Log.v(LOG_TAG, "onReceive connectivity change.  Connected state is " + ( newNetworkConnected ? "connected" : "not connected"));
			// Either flag flipping counts; moving from Wi-Fi to mobile keeps networkConnected true
			// but flips wifiConnected, so the else branch releases the PVR.
			boolean changed = (newNetworkConnected != networkConnected) || (newWifiConnected != wifiConnected);
			networkConnected = newNetworkConnected;
			wifiConnected = newWifiConnected;
			if ( changed ) {
				// Only a Wi-Fi connection renews; losing the network or connecting over another
				// type releases.
				if (wifiConnected) {
					Logger.Log.v(LOG_TAG, "attempting to renewPVRConnection" );
					RemoteDeviceManager remoteDeviceManager = BtvUtils.getRemoteManager(MainViewActivity.this);
					if (remoteDeviceManager != null) {
						MobileNetworkDevices mobileNetworkDevices = MobileNetworkDevices.getInstance(MainViewActivity.this);
						if (mobileNetworkDevices != null) {
							// The devices object is told of the change, handed to the manager, and
							// only then is the connection renewed; each step is skipped with a log
							// line when its lookup returns null.
							mobileNetworkDevices.networkConnectionChanged();
							remoteDeviceManager.setNetworkDevices(mobileNetworkDevices);
							com.talralin.android.logging.Logger.Log.v(LOG_TAG, "onResume: renewPVRConnection");
							remoteDeviceManager.renewPVRConnection();
						} else
							com.talralin.android.logging.Logger.Log.v(LOG_TAG, "Could not resolve MobileNetworkDevices, no remote functionality available");
					} else
						com.talralin.android.logging.Logger.Log.v(LOG_TAG, "Could not resolve RemoteDeviceManager, no remote functionality available");
				} else {
					Logger.Log.v(LOG_TAG, "releasePVRConnection" );
					RemoteDeviceManager remoteDeviceManager = BtvUtils.getRemoteManager(MainViewActivity.this);
					if (remoteDeviceManager != null) {
						remoteDeviceManager.releasePVRConnection();
					}
				}
			}

		}
	};

	private BroadcastReceiver mScreenReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// The filter built in onStart carries only SCREEN_ON and SCREEN_OFF. Unlike the
			// connectivity receiver, screen-on renews whatever the network type and does not call
			// networkConnectionChanged.
			if ( intentAction.equals(Intent.ACTION_SCREEN_ON) ) {
				com.talralin.android.logging.Logger.Log.d(LOG_TAG, "Screen switched on. Renewing PVR.");
				RemoteDeviceManager remoteDeviceManager = BtvUtils.getRemoteManager(MainViewActivity.this);
				if (remoteDeviceManager != null) {
					MobileNetworkDevices mobileNetworkDevices = MobileNetworkDevices.getInstance(MainViewActivity.this);
					if (mobileNetworkDevices != null) {
						remoteDeviceManager.setNetworkDevices(mobileNetworkDevices);
						com.talralin.android.logging.Logger.Log.v(LOG_TAG, "onResume: renewPVRConnection");
						remoteDeviceManager.renewPVRConnection();
					} else
						com.talralin.android.logging.Logger.Log.v(LOG_TAG, "Could not resolve MobileNetworkDevices, no remote functionality available");
				} else
					com.talralin.android.logging.Logger.Log.v(LOG_TAG, "Could not resolve RemoteDeviceManager, no remote functionality available");
			} else if ( intentAction.equals(Intent.ACTION_SCREEN_OFF) ) {
				com.talralin.android.logging.Logger.Log.d(LOG_TAG, "Screen switched off. Releasing PVR.");
				RemoteDeviceManager remoteDeviceManager = BtvUtils.getRemoteManager(MainViewActivity.this);
				if (remoteDeviceManager != null) {
					remoteDeviceManager.releasePVRConnection();
				}
			}
		}
	};


	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Undoes the cleaner registration and the message registration made in onCreate.
		DataCleanserFactory.removeDataCleaner(this);
		if (null != messageObserver ) {
			MessageSync.deleteMessageRegistration(messageObserver);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this activity for AllData cleanse messages, which arrive in cleanData.
		DataCleanserFactory.addDataCleaner(DataCleanserFactory.DataMessage.AllData, this);
		com.talralin.android.logging.Logger.Log.d(LOG_TAG, "On Create");

		mSavedInstanceState = savedInstanceState;

		setupAiringNowButton();

		// Gesture overlays are set up only for small and normal screens, the sizes that
		// getMainViewId maps to main_view.
		int screenInfo = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenInfo) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			setGesture();
			break;
		default:
			break;
		}

		initialiseTabHost(mSavedInstanceState);
		if (savedInstanceState != null) {
			// Restores the tag saved under "tab" by onSaveInstanceState.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		getQuickLists();
		DataMembers.setRestart(false);
		// Each notification's data is cast to an Intent and passed to MessageReceiver on the UI
		// thread, whatever thread MessageSync notifies on.
		messageObserver = new Observer() {
			@Override
			public void update(Observable observable, final Object data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MessageReceiver.ReceiveMessage(MainViewActivity.this, (Intent)data, true);
					}
				});
			}
		};
		MessageSync.registerForMessages(messageObserver);
		// -1 means no launch id; each id is cleared after use so its metadata view opens once, and
		// a series id is shown before a program id when both are set.
		if(-1 != Main.getLaunchSeriesId()) {
			ViewHelpers.showMetaDataView(this, -1, Main.getLaunchSeriesId());
			Main.clearLaunchSeriesId();
		}
		if(-1 != Main.getLaunchProgramId()) {
			ViewHelpers.showMetaDataView(this, Main.getLaunchProgramId(), -1);
			Main.clearLaunchProgramId();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the restart flag is set, the on-now view's context menu pivot is emptied and its
		// data reloaded, then the flag is cleared.
		if (DataMembers.isRestart()) {
			OnNowFragment onNowFragment = getOnNowFragment();
			if (onNowFragment != null && onNowFragment.airingView != null) {
				onNowFragment.airingView.contextMenuPivot.removeAllViewsInLayout();
				onNowFragment.airingView.refreshData();
			}
			DataMembers.setRestart(false);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();

		// -1 means no cached on-now position.
		if(OnNowCache.getPosition() != -1) {
			OnNowFragment onNowFragment = getOnNowFragment();
			// Scrolls back to the first item only when no restart is pending and the pivot holds
			// children.
			if (!DataMembers.isRestart() && onNowFragment != null && onNowFragment.airingView != null && onNowFragment.airingView.contextMenuPivot.getChildCount() > 0)
				onNowFragment.airingView.moveToFirst();
		}
	}

	private void getQuickLists() {
		TalraLinClient.getInstance().getUsersQuickLists(new TalraLinClient.DefaultApiCallback<List<QuickList>>() {
			@Override
			public void onCompleted(List<QuickList> quickLists) {
				// A null or empty list sends the same request again; a non-empty one builds the
				// tabs and selects Tab0.
				if (quickLists == null || quickLists.size() == 0) {
					Logger.Log.v(LOG_TAG, "getQuickLists: got null or empty response from server, so retrying");
					getQuickLists();
				}else {
					for(QuickList quickList : quickLists)
						Logger.Log.v(LOG_TAG, "getQuickLists: getUsersQuickLists returned %s", quickList.Name);
					loadQuickLists(quickLists);
					// The tab runnables are run or queued on the main thread before this message
					// is posted to the same queue, so Tab0 is in mapTabInfo when the handler reads
					// it.
					onTabChanged("Tab0");
				}
			}
		});
	}

	private void loadQuickLists(List<QuickList> quickLists) {
		for(QuickList quickList : quickLists){
			addQuickListTab(quickList);
		}
	}

	private void addQuickListTab(final QuickList quickList) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Tag comes from the running counter; the third quick list added becomes "Tab2".
				String tabId = String.format("%s", tabNum);
				String tabName = String.format("Tab%s", tabId);
				TabInfo tabInfo = new TabInfo(tabName, QuickListFragment.class, mSavedInstanceState, quickList);

				// Three names map to their own fragment classes and drop the quick list; any other
				// name keeps QuickListFragment, which receives its list when the tab is first
				// selected.
				if(quickList.Name.equals("Upcoming")){
					tabInfo = new TabInfo(tabName, UpcomingFragment.class, mSavedInstanceState);
					addTab(MainViewActivity.this, mTabHost, mTabHost.newTabSpec(tabName).setIndicator(getTabView("Upcoming")), tabInfo);
				}
				else if(quickList.Name.equals("Watch List")){
					tabInfo = new TabInfo(tabName, WatchListFragment.class, mSavedInstanceState);
					addTab(MainViewActivity.this, mTabHost, mTabHost.newTabSpec(tabName).setIndicator(getTabView("Watch List")), tabInfo);
				}
				else if(quickList.Name.equals("Most Popular")){
					tabInfo = new TabInfo(tabName, TrendingFragment.class, mSavedInstanceState);
					addTab(MainViewActivity.this, mTabHost, mTabHost.newTabSpec(tabName).setIndicator(getTabView("Most Popular")), tabInfo);
				}
				else
					addTab(MainViewActivity.this, mTabHost, mTabHost.newTabSpec(tabName).setIndicator(getTabView(quickList.Name)), tabInfo, quickList);

				// Stores whichever TabInfo the branch chose, keyed by its tag.
				mapTabInfo.put(tabInfo.tag, tabInfo);
				tabNum++;
			}
		});
	}

	@Override
	protected int getMainViewId() {
		// Stays -1 for a size class not matched below.
		int id = -1;
		switch(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			id = R.layout.main_view;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			// Large screens choose by the orientation field inherited from Dashboard.
			if (mPreferredActivityOrientation == Configuration.ORIENTATION_PORTRAIT)
				id = R.layout.main_view_large_portrait;
			else
				id = R.layout.main_view_large_landscape;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			id = R.layout.main_view_xlarge_landscape;
			break;
		default:
			break;
		}
		return id;
	}

	/**
	 * Setup the airing now button
	 */
	private void setupAiringNowButton() {
		Button airingNowButton = (Button) findViewById(R.id.airing_text);
		if (airingNowButton != null) {
			airingNowButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					OnNowFragment onNowFragment = getOnNowFragment();
					if (onNowFragment != null) {
						onNowFragment.scrollToFirst();
					}
				}
			});
		}
	}

	private OnNowFragment getOnNowFragment() {
		FragmentManager fm = getSupportFragmentManager();
		return (OnNowFragment) fm.findFragmentById(R.id.onNowViewFragment);
	}

	/**
	 * Initialize the gesture navigation.
	 */
	private void setGesture() {

		gestures = (GestureOverlayView) findViewById(R.id.gestures);

		gestures.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching one overlay hides it, shows the other and sets mMainView's top padding
				// to 0; the other overlay sets it back to -130 px, so the two alternate.
				gestures.setVisibility(View.GONE);
				if (mMainView != null)
					mMainView.setPadding(0, 0, 0, 0);
				gestures_gallery.setVisibility(View.VISIBLE);
				return true;
			}
		});

		gestures_gallery = (GestureOverlayView) findViewById(R.id.gestures_one);

		gestures_gallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestures_gallery.setVisibility(View.GONE);
				if (mMainView != null)
					mMainView.setPadding(0, -130, 0, 0);
				gestures.setVisibility(View.VISIBLE);
				return true;
			}

		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mTabHost != null) {
			// The tag is read back in onCreate from the "tab" key.
			outState.putString("tab", mTabHost.getCurrentTabTag());
		}
		super.onSaveInstanceState(outState);
	}

	private void initialiseTabHost(Bundle args) {
		// The tab host is looked up inside mMainView; when absent, setup and the listener are
		// skipped.
		mTabHost = (TabHost) mMainView.findViewById(android.R.id.tabhost);
		if (null != mTabHost) {
			mTabHost.setup();
			mTabHost.setOnTabChangedListener(this);
		}
	}

	private View getTabView(String tabName) {
		// Inflates the tab indicator and sets its title when the text view exists.
		LinearLayout tabView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_text_view, null);
		TextView tabTitle = (TextView) tabView.findViewById(R.id.txtCurriculum);
		if (tabTitle != null)
			tabTitle.setText(tabName);
		return tabView;
	}

	private static void addTab(MainViewActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		addTab(activity, tabHost, tabSpec, tabInfo, null);
	}

	private static void addTab(MainViewActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo, QuickList quickList) {

		// Tab content is an empty zero-size View; the visible content is the fragment placed in
		// R.id.realtabcontent.
		tabSpec.setContent(activity.new TabFactory(activity));
		String tag = tabSpec.getTag();

		// A fragment already held by the manager under this tag is detached at once, with
		// executePendingTransactions applying it now, so it stays hidden until its tab is selected
		// and then reattached.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.detach(tabInfo.fragment);
			fragmentTransaction.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		tabHost.addTab(tabSpec);

		// Each indicator is fixed at 100 dp; at a density of 2.0 that is 200 px. The last child is
		// the indicator just added.
		final int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, activity.getResources().getDisplayMetrics());
		View tabIndicator = tabHost.getTabWidget().getChildAt(tabHost.getTabWidget().getChildCount() - 1);
		tabIndicator.getLayoutParams().width = width;
	}

	/**
	 * Created on the main thread when the activity is built, so handleMessage runs on the UI
	 * thread.
	 */
	private class MainViewActivityHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HANDLE_TAB_CHANGED:
				handleOnTabChangedUIThread((String)msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Inner class, which is why the static addTab builds it with activity.new.
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * fragment stays null until the tab is first selected, then the same instance is reused by
	 * attach and detach.
	 */
	private class TabInfo {
		private String tag;
		private Class<?> clss;
		private Bundle args;
		private Fragment fragment;
		private QuickList quickList;

		TabInfo(String tag, Class<?> clazz, Bundle args, QuickList quickList) {
			this(tag, clazz, args);
			this.quickList = quickList;
		}

		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}
	}

	@Override
	public void onTabChanged(String tag) {
		// Posts the tag instead of acting at once, so the fragment transaction runs later from the
		// main queue.
		Message msg = new Message();
		msg.what = HANDLE_TAB_CHANGED;
		msg.obj = tag;
		updateHandler.sendMessage(msg);
	}

	private void handleOnTabChangedUIThread(String tag) {
		TabInfo newTab = mapTabInfo.get(tag);
		// Reselecting the current tab, or two unknown tags in a row, does nothing.
		if (mLastTab != newTab) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			if (mLastTab != null && mLastTab.fragment != null) {
				fragmentTransaction.detach(mLastTab.fragment);
			}
			if (newTab != null) {
				if (newTab.fragment == null) {
					// Created from the class name with the bundle saved at creation as arguments;
					// only a QuickListFragment gets its quick list.
					newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);

					if (newTab.fragment instanceof QuickListFragment)
						((QuickListFragment) newTab.fragment).setQuickList(newTab.quickList);

					fragmentTransaction.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
				} else {
					fragmentTransaction.attach(newTab.fragment);
				}
			}
			mLastTab = newTab;
			fragmentTransaction.commit();
			// Applies the transaction now so the fragment state is settled before the next tab
			// message.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.Log.v(LOG_TAG, "onStop");
		// Matches the registrations made in onStart.
		unregisterReceiver(mConnReceiver);
		unregisterReceiver(mScreenReceiver);
		// Only when finishing is the PVR released and the cleaner removed here; an ordinary stop
		// leaves both in place.
		if (isFinishing()) {
			Logger.Log.v(LOG_TAG, "onStop: releasePVRConnection");
			RemoteDeviceManager remoteDeviceManager = BtvUtils.getRemoteManager(this);
			if (remoteDeviceManager != null) {
				remoteDeviceManager.releasePVRConnection();
			}
			DataCleanserFactory.removeDataCleaner(this);

		}
	}

	@Override
	public void onStart() {
		com.talralin.android.logging.Logger.Log.d(LOG_TAG, "On Start");

		super.onStart();
		// State is seeded before registering, so the first connectivity broadcast counts as a
		// change only if it differs from the current network.
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conn.getActiveNetworkInfo();
		networkConnected = (ni != null) && ni.isConnected();
		wifiConnected = networkConnected && ni.getTypeName().equalsIgnoreCase("wifi");
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenReceiver, filter);
	}

	/**
	 * The menu key opens the menu (DashboardItem: settings and search) as a drop-down.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key shows the drop-down and consumes the event; other keys go to the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			new PopUpView(this).displayDropDownPopup();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		// This result code from a child activity is passed up as this activity's result, and the
		// activity finishes.
		case 101010101:
			setResult(101010101);
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void cleanData(DataCleanserFactory.DataMessage message) {
		super.cleanData(message);
		// Only AllData refreshes the on-now fragment, after Dashboard has handled the message.
		if (message.equals(DataCleanserFactory.DataMessage.AllData)) {
			OnNowFragment onNowFragment = getOnNowFragment();
			if (onNowFragment != null) {
				onNowFragment.refreshData();
			}
		}
	}
}
