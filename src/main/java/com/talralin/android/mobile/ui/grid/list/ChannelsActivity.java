/*
 * A support-library Fragment that builds a channel grid screen. onCreateView inflates the layout,
 * create picks a column count from the screen size and orientation, and setView wires a day-picker
 * button, a ViewSwiper and a DashboardGridView below the time bar. The swiper and grid sit in
 * static fields, so all instances share the pair built last, and the static getters return it.
 * Choosing a time in the dialog relabels the button and moves the grid to that half hour. A
 * connectivity receiver, registered in onAttach and unregistered in onDetach, refreshes the grid
 * when the network returns.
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
import com.talralin.android.ui.grid.GridListener;
import com.talralin.remote.Logger;

import java.util.Date;
import java.util.HashMap;

public class ChannelsActivity extends Fragment implements TimerDialogOnClickListener, GridListener {
   private static final String LOG_TAG = ChannelsActivity.class.getName();
   /**
    * Static, so each setView call replaces the swiper seen by every instance of this fragment.
    */
   private static ViewSwiper mViewSwitcher;
   private Button timePickerButton;
   /**
    * Indexed by Date.getDay(), which returns 0 for Sunday through 6 for Saturday, so the array
    * must start with Sunday.
    */
   private String[] mDays = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
   private LinearLayout timeLayout;
   HashMap<Integer, TextView> timeViews = null;
   private static DashboardGridView mGridView = null;
   private boolean filterType;
   /**
    * Last known connection state; the receiver compares each broadcast against it to detect a
    * change.
    */
   private boolean networkConnected;
   private RelativeLayout relativeLayout;
   private LayoutInflater layoutInflater;

   public static ChannelsActivity newInstance() {
      final ChannelsActivity mContent = new ChannelsActivity();
      return mContent;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      com.talralin.android.logging.Logger.Log.d(LOG_TAG, "onAttach");
      // Snapshot of the current state at attach time, so the first broadcast has something to
      // compare against.
      ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
      networkConnected = activeNetInfo != null && activeNetInfo.isConnected();
      // Registered on the host activity; onDetach unregisters it from the same activity.
      getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
   }

   @Override
   public void onDetach() {
      super.onDetach();
      com.talralin.android.logging.Logger.Log.d(LOG_TAG, "onDetach");
      final Activity activity = getActivity();
      if (activity != null) {
         activity.unregisterReceiver(mConnReceiver);
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      layoutInflater = inflater;
      relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.suggested_view, null);
      // With no container the fragment has no place in the hierarchy, so no view or grid is built,
      // though the layout was already inflated into the field.
      if (container == null){
         return null;
      }
      if (getActivity()==null || isDetached())
         return null;
      getActivity().getLastNonConfigurationInstance();
      // Requires arguments holding a boolean "filter"; newInstance sets none, so the caller must
      // call setArguments before the fragment is shown.
      filterType = getArguments().getBoolean("filter");
      create(relativeLayout, getStartTime());
      getmGridView().setSelected(true);
      getViewSwitcher().addRemoveView();
      return relativeLayout;
   }
   
   public Object onRetainNonConfigurationInstance() {
      // For now, we don't have anything to retain.
      return null;
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();
      if (getActivity() != null && getActivity().isFinishing()) {
         endBackgroundTasks(true);
      }
      // The grid is static, so destroying any instance tears down the grid shared by all of them.
      if (mGridView != null)
         mGridView.onDestroy();
   }

   private void endBackgroundTasks(boolean isFinal) {
   }
   
   @Override
   public void onResume() {
      com.talralin.android.logging.Logger.Log.d(LOG_TAG, "On Resume");
      super.onResume();
      endBackgroundTasks(true);
   }
   
   @Override
   public void onPause() {
      super.onPause();
      Logger.Log.v(LOG_TAG, "onPause");
   }
   
private void create(RelativeLayout relativeLayout, long time) {
   long startTime = time;
   // The mask keeps only the size bucket bits of screenLayout.
   int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
   int columns = 1;
   switch (screenSize) {
   case Configuration.SCREENLAYOUT_SIZE_SMALL:
      Logger.Log.v(LOG_TAG, "Screen Size Small");
      columns = 1;
      break;
   case Configuration.SCREENLAYOUT_SIZE_NORMAL:
      columns = 1;
      break;
   case Configuration.SCREENLAYOUT_SIZE_LARGE:
      // Large portrait breaks here with 1 column; large landscape falls through into the xlarge
      // case and gets 3. Unknown sizes hit default and keep 1.
      if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
         Logger.Log.v(LOG_TAG, "Screen Size Large");
         columns = 1;
         break;
      }
      // large screens in landscape use the xlarge layout
   case Configuration.SCREENLAYOUT_SIZE_XLARGE:
      Logger.Log.v(LOG_TAG, "Screen Size Xlarge");
      columns = 3;
      break;
   default:
      break;
   }
   
   setView(relativeLayout, columns, startTime);
}
   
   private void setView(RelativeLayout relativeLayout, int columns, long startTime){
      if (getActivity() == null || isDetached())
         return;
      // Each call makes a new swiper and grid and adds the swiper to the layout, so
      // onFavoritesChanged(Long) adds another pair to the same layout.
      setViewSwitcher(new ViewSwiper(getActivity().getBaseContext()));
      timeLayout = (LinearLayout) relativeLayout.findViewById(R.id.timeLayout);
      Date rightNow = new Date();
      timePickerButton = (Button) timeLayout.findViewById(R.id.daypicker_id);
      timePickerButton.setText(mDays[rightNow.getDay()]);
      timePickerButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Posted to the button's queue, so the dialog is built on a later pass; the runnable
            // checks attachment again because the fragment may detach in between.
            timePickerButton.post(new Runnable() {
               @Override
               public void run() {
                  if (getActivity() == null || isDetached())
                     return;
                  DialogCreator.createTimerDialog(getActivity(), ChannelsActivity.this);
               }
               
            });
         }
      });
      
      RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
      // Puts the swiper directly beneath the time bar and lets it fill the rest of the layout.
      relativeParams.addRule(RelativeLayout.BELOW, timeLayout.getId());
      getViewSwitcher().setGestureColor(getResources().getColor(android.R.color.transparent));
      getViewSwitcher().setUncertainGestureColor(getResources().getColor(android.R.color.transparent));
      getViewSwitcher().setLayoutParams(relativeParams);
      // The grid gets this fragment, the filter flag from the arguments, the column count and the
      // time bar.
      setGridView(new DashboardGridView(this, filterType, columns, timeLayout));
      getmGridView().setGridListener(this);
      getViewSwitcher().addView(getmGridView());
      relativeLayout.addView(getViewSwitcher());
      
   }

 @Override
 public void TimeHelperOnClick(long mTime) {
      if (timePickerButton != null) {
         Date startTime = new Date(mTime);
         timePickerButton.setText(mDays[startTime.getDay()]);
      }
      if (mGridView != null) {
         // round down to the half hour
         long roundedStartDate = (mTime/1800000L);
         mGridView.setStartTime((roundedStartDate) * 1800000L);
      }
   }
 
   /**
    * Static accessors for the grid built last by any instance; null until setView has run.
    */
   public static DashboardGridView getmGridView() {
      return mGridView;
   }
   public static void setGridView(final DashboardGridView mGridView) {
      ChannelsActivity.mGridView = mGridView;
   }
   
   public static void setViewSwitcher(final ViewSwiper mViewSwitcher) {
       ChannelsActivity.mViewSwitcher = mViewSwitcher;
   }

   public static ViewSwiper getViewSwitcher() {
       return mViewSwitcher;
   }
   
   @Override
   public void onFavoritesChanged() {
      return;
   }
   
   /**
    * Replaces the listener setView installed (this fragment) on the shared grid; does nothing if
    * no grid exists yet.
    */
   public void setGridListener(GridListener gridListener) {
      if (ChannelsActivity.getmGridView() != null)
         ChannelsActivity.getmGridView().setGridListener(gridListener);
   }
   
   @Override
   public void onFavoritesChanged(Long time) {
      // Rebuilds the view at the given time; the Long is unboxed, so null throws.
      create(relativeLayout, time);
   }
   
   public void status(String message) {
      Logger.Log.v(LOG_TAG, message);
   }
   
   public void trace(String message) {
      com.talralin.android.logging.Logger.Log.d(LOG_TAG, message);
   }

/**
 * Current time rounded down to the half hour.
 */
public static long getStartTime() {
   // Integer division drops the partial half hour of epoch milliseconds, as in TimeHelperOnClick.
   long roundedStartDate = (System.currentTimeMillis()/1800000L);
   return (roundedStartDate) * 1800000L;
}

private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
  @Override
  public void onReceive(Context context, Intent intent) {
    boolean hasConnectivity = false;
    // A missing extra counts as not connected.
    NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
    if (info != null && info.isConnected()) {
       hasConnectivity = true;
    }
    
    Logger.Log.v(LOG_TAG, "onReceive connectivity change.  Connected state is " + (hasConnectivity ? "connected" : "not connected"));
    
    // Refresh the grid when connectivity has just been regained.
    boolean notDoneYet = hasConnectivity ^ networkConnected;
    // Stored before refreshing, so the next broadcast compares against this one.
    networkConnected = hasConnectivity;
    if (notDoneYet && hasConnectivity) {
       if (mGridView != null) {
          mGridView.refreshData();
       }
    }

  }
};

public void onClickStart(int start, int count) {
}
}
