/*
 * Shows a wheel picker for one of the next seven days plus a 12-hour time, and reports the chosen
 * moment in epoch milliseconds to a TimerDialogOnClickListener. Each wheel writes into one shared
 * Calendar when its scrolling finishes. The day wheel's adapter reads that same Calendar to label
 * days and measure offsets. Constructing the dialog shows it at once, and onCreate then looks up
 * the views and builds the wheels. Each button reads or resets the Calendar, sends its time to the
 * listener and dismisses the dialog.
 */
package com.talralin.android.mobile.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimerDialog extends DialogDashboard implements View.OnClickListener{
	private static final String LOG_TAG = TimerDialog.class.getName();
    private Activity mActivity;
	private TimerDialogOnClickListener mTimeHelperOnClickListener;
	/**
	 * Holds the picked moment: created in setupViews, changed by each wheel's scroll listener and
	 * read by getTime, and the day adapter is handed this same instance.
	 */
	private Calendar mCalendar;
	private WheelView mDayWheel;
	private WheelView mHourWheel;
	private WheelView mMinuteWheel;
	private WheelView mAMPMWheel;

	public TimerDialog(Activity activity, TimerDialogOnClickListener TimeHelperOnClickListener) {
		super(activity);
		mTimeHelperOnClickListener = TimeHelperOnClickListener;
        // Must be set before show(), because showing the dialog runs onCreate, and the wheel
        // adapters built there take mActivity.
        mActivity = activity;

		show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews();
	}
	
	private void setupViews(){
		try{
			Button doneButton = (Button)findViewById(R.id.done_button);
			doneButton.setOnClickListener(this);
			
			Button nowButton = (Button)findViewById(R.id.now_button);
			nowButton.setOnClickListener(this);

			Button primeButton = (Button)findViewById(R.id.prime_button);
			primeButton.setOnClickListener(this);

			// Created before the wheels because each wheel takes its starting position from it.
			mCalendar = Calendar.getInstance(Locale.US);

			setupDayWheel();
			setupHourWheel();
			setupMinuteWheel();
			setupAmPmWheel();
			
		}catch (Exception ex){
			 // A failure is only logged, so every button or wheel after the failing step stays
			 // unset.
			 Logger.Log.logException(LOG_TAG, ex);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.now_button){
			// Replaces the whole calendar with the current time, discarding any wheel choices.
			mCalendar = Calendar.getInstance(Locale.US);
		}else if (v.getId()==R.id.prime_button){
			// Keeps the selected day but sets 8:00:00 PM, so HOUR 8 together with AM_PM set to PM
			// gives an hour of day of 20.
			mCalendar.set(Calendar.HOUR, 8);
			mCalendar.set(Calendar.MINUTE, 00);
			mCalendar.set(Calendar.SECOND, 00);
			mCalendar.set(Calendar.AM_PM, Calendar.PM);
		}
		//in all these buttons we need to convert it to milliseconds, as a long
		mTimeHelperOnClickListener.TimeHelperOnClick(getTime());
		// The listener has already been sent the time, so each dialog reports exactly once.
		dismiss();
	}

	private long getTime(){
		return mCalendar.getTime().getTime();
	}

	/*
	 *********************************
	 * 
	 * WHEEL SETUP SECTION
	 * 
	 *********************************
	 * */
	
	private void setupDayWheel(){
		//The 7 for the 7 day window, the day we are starting on
		final DayArrayAdapter dayAdapter = new DayArrayAdapter(mActivity, mCalendar);

		mDayWheel = (WheelView) findViewById(R.id.day);
		mDayWheel.setViewAdapter(dayAdapter);
		// Index 0 is the calendar's own day, which matches the adapter's first item.
		mDayWheel.setCurrentItem(0);
		mDayWheel.addScrollingListener(new OnWheelScrollListener(){
			public void onScrollingStarted(WheelView wheel){ }

			public void onScrollingFinished(WheelView wheel){
				// Moves the calendar by the gap between the picked day and the day it is on now,
				// not the opening day, so repeated scrolls do not add up. For example, a dialog
				// opened on day 364 of a 365-day year has items 364 to 370. Picking index 3 gives
				// 367 against a current 364, so the calendar moves 3 days, to day 2 of the next
				// year.
				int selectedDayOfYear = dayAdapter.getDayOfYear(wheel.getCurrentItem());
				// After that move this returns 2 + 365 = 367, so a later pick of index 0 moves the
				// calendar back by 3.
				int currentDayOfYear = dayAdapter.getCurrentDayOfYear();
				int difference = selectedDayOfYear - currentDayOfYear;
				Calendar cal = mCalendar;
				cal.add(Calendar.DAY_OF_YEAR, difference);
			}
		});
	}
	
	private void setupHourWheel(){
	    // Shows 01 to 12 as two-digit text, and item index is the hour minus one.
	    final NumericWheelAdapter hourAdapter = new NumericWheelAdapter(mActivity, 1, 12, "%02d");
		hourAdapter.setItemResource(R.layout.wheel_text_item);
		hourAdapter.setItemTextResource(R.id.text);
		
	    
		mHourWheel = (WheelView) findViewById(R.id.hour);
		mHourWheel.setViewAdapter(hourAdapter);
		// Cyclic, so scrolling past 12 comes back round to 01.
		mHourWheel.setCyclic(true);
		//0 indexed, so we subtract one
		mHourWheel.setCurrentItem(mCalendar.get(Calendar.HOUR)-1);
		
		mHourWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {}
			
		      @Override
		      public void onScrollingFinished(WheelView wheel){
		    	  	// The value comes from the displayed label, so "07" becomes 7.
		    	  	String text = (String)hourAdapter.getItemText(wheel.getCurrentItem());
		    	  	//Calendar.HOUR runs 0-11, so "12" maps to 0
		    	  	mCalendar.set(Calendar.HOUR, Integer.parseInt(text) % 12);
		      }

		    });
	}
	
	private void setupMinuteWheel(){

        final ArrayWheelAdapter<String> minutesAdapter = new ArrayWheelAdapter<String>(mActivity,new String[]{"00","30"});
	    minutesAdapter.setItemResource(R.layout.wheel_text_item);
	    minutesAdapter.setItemTextResource(R.id.text);
		
		mMinuteWheel = (WheelView) findViewById(R.id.mins);
		mMinuteWheel.setViewAdapter(minutesAdapter);
		// Minutes 30 to 59 select "30" and the rest select "00". The calendar's own minutes only
		// change when this wheel finishes a scroll.
		mMinuteWheel.setCurrentItem(mCalendar.get(Calendar.MINUTE)>=30?1:0);
		
		mMinuteWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {}
			
		      @Override
		      public void onScrollingFinished(WheelView wheel){
		    	  	String text = (String)minutesAdapter.getItemText(wheel.getCurrentItem());
		    	  	// Sets 0 or 30 and leaves seconds and milliseconds as they were.
		    	  	mCalendar.set(Calendar.MINUTE, Integer.parseInt(text));
		      }

		    });
	}

	private void setupAmPmWheel(){
		// The index order matches Calendar.AM (0) and Calendar.PM (1), so the wheel index serves
		// directly as the field value.
		final ArrayWheelAdapter<String> ampmAdapter = new ArrayWheelAdapter<String>(mActivity,new String[]{"AM","PM"});
		ampmAdapter.setItemResource(R.layout.wheel_text_item);
		ampmAdapter.setItemTextResource(R.id.text);

		mAMPMWheel = (WheelView) findViewById(R.id.ampm);
		mAMPMWheel.setViewAdapter(ampmAdapter);

		mAMPMWheel.setCurrentItem(mCalendar.get(Calendar.AM_PM));

		mAMPMWheel.addScrollingListener(new OnWheelScrollListener() {

			public void onScrollingStarted(WheelView wheel) {}

			public void onScrollingFinished(WheelView wheel){
				// Setting AM_PM keeps HOUR, so an hour of 3 with PM becomes hour of day 15.
				mCalendar.set(Calendar.AM_PM, wheel.getCurrentItem());
			}

		});
	}
	
	/**
	 * Adapter for the day wheel, showing the seven days starting at the given calendar's day.
	 */
	private static class DayArrayAdapter extends AbstractWheelTextAdapter {
	    // Calendar
	    public Calendar mCalendar;
	    /**
	     * Day-of-year numbers for the seven items, fixed when the adapter is built.
	     */
	    private List<Integer> mItems;
	    
	    /**
	     * Constructor
	     */
	    protected DayArrayAdapter(Context context, Calendar calendar){
	        // Uses item layout time2_day with no text view id, so getItem fills in the weekday
	        // label itself.
	        super(context, R.layout.time2_day, NO_RESOURCE);
	        this.mCalendar = calendar;
	        mItems = new ArrayList<Integer>();
	        for (int i =0; i < 7; i++){
	        	// Not wrapped at the end of the year, so a list opened on day 364 of a 365-day
	        	// year holds 364 to 370.
	        	int day = calendar.get(Calendar.DAY_OF_YEAR)+i;
	        	mItems.add(day);
	        }
	    }
	    
   		public int getDayOfYear(int index){
   		    return mItems.get(index);	     
   		}
   		
   		@Override
   		public View getItem(int index, View cachedView, ViewGroup parent){
   		    int position = getDayOfYear(index);
   			View view = super.getItem(index, cachedView, parent);
		    
		    TextView weekday = (TextView) view.findViewById(R.id.time2_weekday);
		    // "EEE" gives the abbreviated weekday name in the default locale.
		    DateFormat dateFormat = new SimpleDateFormat("EEE");
		    weekday.setText(dateFormat.format(getDate(position)));
		    // Opaque near-black in ARGB.
		    weekday.setTextColor(0xFF111111);
		 
   			return view;
		}

		@Override
		public int getItemsCount(){
			return mItems.size();
		}
		
		@Override
		protected CharSequence getItemText(int index){
			int position = getDayOfYear(index);
			
			DateFormat dateFormat = new SimpleDateFormat("EEE");
			return dateFormat.format(getDate(position));
		}
		
		private Date getDate(int dayOfYear){
			 Calendar cal = (Calendar) mCalendar.clone();
			 // Measures the offset from the shared calendar's current day, so labels stay right
			 // after a scroll has moved the calendar.
			 int difference = dayOfYear - getCurrentDayOfYear();
			 cal.add(Calendar.DAY_OF_YEAR, difference);
			 return cal.getTime();
		}

		/**
		 * The shared calendar's day of year, counted on from the first day's year once the
		 * calendar has moved into the next year, so it compares with the items.
		 */
		int getCurrentDayOfYear(){
			 int currentDayOfYear = mCalendar.get(Calendar.DAY_OF_YEAR);
			 if (currentDayOfYear < mItems.get(0)){
				 Calendar lastYear = (Calendar) mCalendar.clone();
				 lastYear.add(Calendar.YEAR, -1);
				 // getActualMaximum gives 366 for a leap year and 365 otherwise.
				 currentDayOfYear += lastYear.getActualMaximum(Calendar.DAY_OF_YEAR);
			 }
			 return currentDayOfYear;
		}
	}

	@Override
	protected int getMainViewId() {
		// Returned to DialogDashboard as the dialog's layout, which must contain every view id
		// looked up above.
		return R.layout.time_help;
	}
		
}
