/*
 * Base dialog for editing one watchlist alert, with a reminder type spinner whose choices come
 * from the subclass, a spinner of minutes before airing and a publish-to-calendar checkbox.
 * fetchWatchlists asks the API for the watchlist items. If one matches getUnityId, it stores that
 * item and shows its settings on the main thread. Confirm compares the selections with the stored
 * item and calls addWatchlistItem only when there is no item or something differs. Both buttons
 * dismiss the dialog. Subclasses supply the title, unity type, id and reminder types.
 */
package com.talralin.android.mobile.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Subscriptions;
import com.talralin.android.api.model.UnityTypes;
import com.talralin.android.api.model.WatchlistItem;
import com.talralin.android.mobile.R;

import java.util.ArrayList;
import java.util.List;

abstract class WatchlistAlertSettingsDialog extends DialogDashboard{
	private CheckBox mPublishToCalCheckbox;
	private TextView mTitleTextView;
	private Button mConfirmButton;
	private Button mCancelButton;

	private Spinner mAiringTypeSpinner;
	private Spinner mAiringNotificationTimeSpinner;
	
	private List<WatchlistSpinnerObject> mAiringTypes;
	private List<WatchlistSpinnerObject> mAiringNotificationTimes;
	/**
	 * Stored settings for this unity, or null until fetchWatchlists finds one. It is written in
	 * the API callback and read on the main thread.
	 */
	private WatchlistItem mWatchlistItem;

    private Context mContext;


	public WatchlistAlertSettingsDialog(Context context){
		super(context);

        mContext = context;
		// Called from this constructor before any subclass field initializer or constructor body
		// runs, so implementations must not depend on subclass instance fields.
		mAiringTypes = constructReminderTypes();
				
		mAiringNotificationTimes =  new ArrayList<WatchlistSpinnerObject>();
		
		//These are minutes
		mAiringNotificationTimes.add(new WatchlistSpinnerObject(10, "Within 10 min"));
		mAiringNotificationTimes.add(new WatchlistSpinnerObject(15, "Within 15 min"));
		mAiringNotificationTimes.add(new WatchlistSpinnerObject(30, "Within 30 min"));
		// Each Value is matched against MinutesBefore in select. A stored value not in this list,
		// such as 45, leaves the first entry, 10, selected.
		mAiringNotificationTimes.add(new WatchlistSpinnerObject(60, "Within 1 hour"));
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Setup all fields
		mTitleTextView = (TextView)findViewById(R.id.dialog_title);
		mAiringTypeSpinner = (Spinner)findViewById(R.id.airing_type);
		mAiringNotificationTimeSpinner = (Spinner)findViewById(R.id.airing_notification_time);
		mPublishToCalCheckbox = (CheckBox)findViewById(R.id.publishToCalendar);
		mConfirmButton = (Button)findViewById(R.id.yes_button);
		mCancelButton = (Button)findViewById(R.id.no_button);
		
		//Set the title text view from getTitle()
		mTitleTextView.setText(getTitle());

		//Create the adapters and make it all work
		WatchlistAdapter airingTypeAdapter = new WatchlistAdapter(mContext, android.R.id.text1,mAiringTypes);
		// Each spinner row shows its entry's Title through WatchlistAdapter.
		mAiringTypeSpinner.setAdapter(airingTypeAdapter);

		WatchlistAdapter airingNotificationTimeAdapter = new WatchlistAdapter(mContext, android.R.id.text1,mAiringNotificationTimes);
		mAiringNotificationTimeSpinner.setAdapter(airingNotificationTimeAdapter);
        
        // Handles a fetch that finished before these views existed. A fetch that finishes later
        // shows the item through its posted runnable.
        showWatchlistItem();

		
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                //Get settings from spinners
                //Check if settings are different then current, if not then dismiss
                //If the settings are different, update the API
                //Dismiss regardless

                WatchlistSpinnerObject reminderType = (WatchlistSpinnerObject)mAiringTypeSpinner.getSelectedItem();
                WatchlistSpinnerObject reminderNotificationTime = (WatchlistSpinnerObject)mAiringNotificationTimeSpinner.getSelectedItem();

                // With no stored item the request is always sent. Otherwise all three settings
                // must match for the request to be skipped.
                if (mWatchlistItem != null
                        && reminderType.Value == mWatchlistItem.Reminder
                        && reminderNotificationTime.Value == mWatchlistItem.MinutesBefore
                        && mPublishToCalCheckbox.isChecked() == mWatchlistItem.PublishToIcal){
                    //There is no change to the watchlist items so dismiss this dialog
                }else{
                    // The returned list is ignored, and the dialog does not wait for the reply.
                    TalraLinClient.getInstance().addWatchlistItem(getUnityId(), getUnityType(), reminderType.Value, reminderNotificationTime.Value, mPublishToCalCheckbox.isChecked())
                            .beginExecute(new TalraLinClient.DefaultApiCallback<List<WatchlistItem>>() {

                                @Override
                                public void onCompleted(List<WatchlistItem> list) {
                                }
                            });
                }
                // Runs whether or not a request was sent.
                dismiss();

			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
	}

    // mWatchlistItem is set by the fetchWatchlists callback, which shows it again on the main
    // thread. Until then the spinners stay on their first entries.
    private void showWatchlistItem(){
        if(mWatchlistItem != null){
            select(mAiringTypeSpinner, mAiringTypes, mWatchlistItem.Reminder);
            select(mAiringNotificationTimeSpinner, mAiringNotificationTimes, mWatchlistItem.MinutesBefore);
            mPublishToCalCheckbox.setChecked(mWatchlistItem.PublishToIcal);
        }
    }

    //We don't use the value as position because the indexes don't match up "value" to "indexes in list"
    private static void select(Spinner spinner, List<WatchlistSpinnerObject> entries, int value){
        // Scans the entries in order by Value, so with duplicate values the first match wins. For
        // example, MinutesBefore 30 selects index 2.
        for(int i = 0; i < entries.size(); i++){
            // If no entry matches, the first entry stays selected.
            if (value == entries.get(i).Value){
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Shown as the dialog title in onCreate.
     */
    abstract String getTitle();
    abstract UnityTypes getUnityType();
    /**
     * Used as the key into the fetched WatchlistItems map and sent with addWatchlistItem.
     */
    abstract long getUnityId();
    /**
     * Called from the constructor. Each entry's Value is compared with the stored Reminder.
     */
    abstract List<WatchlistSpinnerObject> constructReminderTypes();

	protected class WatchlistSpinnerObject{
		public int Value;
		public String Title;
		
		public WatchlistSpinnerObject(int value,String title){
			Value = value;
			Title = title;
		}
		
		/**
		 * The label the adapter writes into each spinner row.
		 */
		public String toString(){
			return Title;
		}
	}

	/**
	 * Asynchronous. The item found is shown in the spinners once the dialog's views exist.
	 */
	protected void fetchWatchlists(){
		// Read once when the request starts and used as the map key when the reply arrives.
		final long unityId = getUnityId();
		TalraLinClient.getInstance().getWatchlistItems(new TalraLinClient.DefaultApiCallback<Subscriptions>() {

			@Override
			public void onCompleted(Subscriptions subscriptions) {

                // If no item matches, mWatchlistItem and the spinners are left unchanged.
                if (subscriptions.WatchlistItems.containsKey(unityId)){
                    mWatchlistItem = subscriptions.WatchlistItems.get(unityId);
                    // Posting to the main looper runs the spinner updates on the UI thread,
                    // whichever thread calls onCompleted.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showWatchlistItem();
                        }
                    });
                }
			}
		});
	}

	@Override
	protected int getMainViewId() {
		return R.layout.dialog_watchlist_alert_settings;
	}
	
	/**
	 * Serves both the closed spinner and its drop-down, drawing every row from btv_spinner_item
	 * with the entry's Title.
	 */
	private class WatchlistAdapter extends ArrayAdapter<WatchlistSpinnerObject>{
		LayoutInflater mInflater;
	
		public WatchlistAdapter(Context context, int textViewResourceId, List<WatchlistSpinnerObject> objects) {
			super(context, textViewResourceId, objects);
		
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		private View getCustomView(int position, View convertView, ViewGroup parent){
		
			if (convertView==null){
				// Inflated without a parent. A recycled convertView is reused and only its text is
				// reset.
				convertView = mInflater.inflate(R.layout.btv_spinner_item, null);
			}
		
			if (convertView != null){
				TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
				if (textView != null){
					WatchlistSpinnerObject obj = getItem(position);
					textView.setText(obj.toString());
				}
			}
		
			return convertView;		
		}
	}

}
