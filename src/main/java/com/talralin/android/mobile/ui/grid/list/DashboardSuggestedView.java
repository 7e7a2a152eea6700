/*
 * Shows ranked rows of suggested recommendables with one column per half-hour slot, starting at
 * the current half hour. The static startTimeOffset sets the slot start times: setStartTime passes
 * them through updateTimeRange, which fills the header text views by column index and gives the
 * times to the adapter. The adapter keeps one data source per column, and each source loads its
 * slot's list on a background thread, from the cache first and from the client when the cache is
 * empty. Items are populated a page at a time as rows are bound, and results are applied on the UI
 * thread. A timer task registered with DataRefreshManager moves the start time forward as the
 * clock passes each half hour, and onDestroy cancels it.
 */
package com.talralin.android.mobile.ui.grid.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.api.model.persistance.DataRefreshManager;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.utility.UIHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

public class DashboardSuggestedView extends RelativeLayout
{	
	/**
	 * Largest number of items one populate call fills, counted from the bound position.
	 */
	private static final int PAGE_SIZE = 4;
	
	private static String LOG_TAG = DashboardSuggestedView.class.getName();

	/**
	 * Static, so every instance shares it: the first column's start in milliseconds, aligned to a
	 * half hour when the class loads.
	 */
	public static long startTimeOffset = getStartTime();

	/**
	 * Kept so onDestroy can cancel the same task the constructor registered.
	 */
	protected TimerTask mRefreshDataTask;
	
	private SuggestedViewRowAdapter adapter;
	private ListView contentView;
	private RelativeLayout rootLayout;
	private RelativeLayout mGridLoading;
	private RelativeLayout mAllSuggesedMsg;

	private Activity mContext;
	private LayoutInflater inflater;

	/**
	 * Must hold a TextView for each column index from 0 to columns-1, because updateTimeRange
	 * calls setText on each lookup.
	 */
	private HashMap<Integer,TextView> mTimeViews;
	private int numberOfSuggestedColumns = 1;
	private Button mRemoveFilterButton;

	private boolean destroyed = false;
	/**
	 * Set only in filterVisiblity, once some column receives a non-empty list; setFilterContent
	 * uses it to decide whether the all-channels message shows.
	 */
	private boolean isSuggestionFlag = false;

	public DashboardSuggestedView(Activity context, int columns, HashMap<Integer,TextView> views) 
	{
		super(context);
		numberOfSuggestedColumns = columns;
		mContext = context;
		mTimeViews = views;

		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (RelativeLayout)inflater.inflate(R.layout.dashboard_suggested_view, null, false);
		mGridLoading = (RelativeLayout)rootLayout.findViewById(R.id.grid_loading);
		mGridLoading.setVisibility(View.VISIBLE);
		adapter = new SuggestedViewRowAdapter(getContext());
		// The adapter must exist before this call, because updateTimeRange hands it the times;
		// this also starts each column's first load.
		setStartTime(getStartTime());
		mAllSuggesedMsg = (RelativeLayout)rootLayout.findViewById(R.id.suggested_allchannels_msg);
		mRemoveFilterButton = (Button)rootLayout.findViewById(R.id.filter_remove_button);
				
		contentView = (ListView)rootLayout.findViewById(R.id.suggestedContentList);
		contentView.setFocusable(false);
		contentView.setAdapter(adapter);
		addView(rootLayout);

		// The timer fires on its own thread, so refreshData is posted to the UI thread, where
		// views may be touched.
		TimerTask refreshDataTask = new TimerTask()
		{
			@Override
			public void run() {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshData();
					}
				});
			}
		};

		mRefreshDataTask = refreshDataTask;
		DataRefreshManager.registerForNewShowTimeDataRefresh(refreshDataTask);
	}
	
	
	/**
	 * Shows the spinner and resets every data source for the same start time, with a new key,
	 * which forces a fresh reload of each column.
	 */
	public void updateFilterView(){
		
		mGridLoading.setVisibility(View.VISIBLE);
		mAllSuggesedMsg.setVisibility(View.GONE);
		contentView.setVisibility(View.GONE);
		updateTimeRange();
		
	}

	/**
	 * Only moves forward when the clock has passed into a later slot. With the offset at 10:00 and
	 * the time at 10:31, getStartTime gives 10:30 and the view resets. If the user has stepped
	 * right to 11:00, the view stays.
	 */
	public void refreshData()
	{
        if (startTimeOffset < getStartTime()) {
	        setStartTime(getStartTime());
           }
	}

	/**
	 * Rebuilds every column's data source for the new start time, then posts an adapter refresh.
	 */
	public void setStartTime(long startTime)
	{
		startTimeOffset = startTime;
		updateTimeRange();
		redraw();
	}

	/**
	 * Each column starts one item duration after the last. With 3 columns and an offset of 10:00,
	 * the columns start at 10:00, 10:30 and 11:00. Headers are written on the UI thread in "h:mm
	 * a" form, for example 10:30 AM, using the default time zone.
	 */
	private void updateTimeRange()
	{
		long start = startTimeOffset;
		final List<Long> startTimes = new ArrayList<Long>();
		for (int i = 0; i < numberOfSuggestedColumns; i++){
			startTimes.add(start);
			start += getItemDuration();
		}
		adapter.setData(startTimes);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int index = 0;
				for (Long startTime : startTimes){
					TextView headerText = mTimeViews.get(index++);
					Date d = new Date(startTime);
					SimpleDateFormat df = new SimpleDateFormat("h:mm a");
					headerText.setText(df.format(d));
					headerText.invalidate();
				}
			}
		});
	}

	public static long getStartTime(){
		// Floors the time to a multiple of 30 minutes since the epoch, so 10:47:12 UTC gives
		// 10:30:00 UTC. In a time zone whose offset is not a whole half hour, this is not a local
		// half-hour boundary.
		return System.currentTimeMillis() / 1800000 * 1800000;
	}

	public static long getItemDuration()
	{
		return 1800000; 	// One half hour
	}

	/**
	 * Steps back half an hour, but not before the current slot, and always consumes the event.
	 * From 11:00 with the current slot at 10:30, it moves to 10:30; from 10:30 it stays put.
	 */
	public boolean onMoveLeft(View view)
	{
		long newTime = startTimeOffset - 1800000;
		if (newTime >= getStartTime())
		{
			setStartTime(newTime);
		}
		return true;
	}

	/**
	 * Has no upper bound; each call moves half an hour later and sets the right-slide animation on
	 * the switcher.
	 */
	public boolean onMoveRight(View view)
	{
		setStartTime(startTimeOffset + 1800000);
		SuggestedActivity.getViewSwitcher().setRightAnimation();
		return true;
	}

	/**
	 * Posts notifyDataSetChanged so that visible rows rebind; this does nothing after onDestroy.
	 */
	private void redraw(){
		if (!destroyed){
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	
/**
 * Reached when a column's list comes back empty. The message shows only if some column has already
 * had suggestions. isShown also needs every ancestor to be visible, so the list and spinner are
 * hidden only when the message is really on screen.
 */
private void setFilterContent(boolean isFlag)
{
	if (isFlag)
	{
		mAllSuggesedMsg.setVisibility(View.GONE);
		contentView.setVisibility(View.GONE);
		mGridLoading.setVisibility(View.GONE);
	}
	

	mAllSuggesedMsg.setVisibility(isSuggestionFlag?View.VISIBLE:View.GONE);
	if (mAllSuggesedMsg.isShown())
	{
		contentView.setVisibility(View.GONE);
		mGridLoading.setVisibility(View.GONE);
	}
	mRemoveFilterButton.bringToFront();
	
	if(mRemoveFilterButton!=null)
	{
		// Each call replaces the earlier click listener, so the button keeps a single handler.
		mRemoveFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ListingsAcitivity.mListener.onRemoveClick();
				updateFilterView();
			}
		});
	}
}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			redraw();
		}
	}

	/**
	 * Cancels the task registered in the constructor; the destroyed flag also stops later redraws
	 * and reloads.
	 */
	public void onDestroy() {
		destroyed = true;
		if (null != mRefreshDataTask) {
			DataRefreshManager.cancelShowTimeDataRefresh(mRefreshDataTask);
		}
	}

	/**
	 * One per column. Holds the recommendables for the window from start to end, where end is
	 * start plus 30 minutes. The list arrives unpopulated, and its items are filled in as rows are
	 * bound.
	 */
	protected class SuggestedViewDataSource
	{		

		List<Recommendable> data;
		long start;
		long end;
		private Context context;

		/**
		 * Replaced on each setData. A reload captures it, and its result is applied only while the
		 * same reference is current.
		 */
		private UUID instanceKey;
		/**
		 * These flags allow at most one reload and one populate thread at a time per source; calls
		 * made while one is running are dropped.
		 */
		private boolean loading = false;
		private boolean populating = false;
		private ArrayAdapter<Long> parent;


		SuggestedViewDataSource(Long time, ArrayAdapter<Long> parent, Context context, UUID instanceKey)
		{

			// setData sets the window and starts the first reload.
			setData(time, instanceKey);
			this.parent = parent;
			this.context = context;
		}

		/**
		 * Rows this column gives; 0 until its list arrives. The adapter's row count is the largest
		 * of these.
		 */
		public int getMaxItems(){

			return data == null ? 0 :data.size();
		}

		/**
		 * Clears the data and both flags so that the new reload starts even if an older one is
		 * still running.
		 */
		public void setData(Long time, UUID instanceKey)
		{
			this.instanceKey = instanceKey;
			start = time;
			end = time + getItemDuration();
			data = null;
			loading = false;
			populating = false;
			reload(0);
		}

		public List<Recommendable> getRecommendables(){
			return data;
		}

		public void setRecommendables(List<Recommendable> value, UUID key)
		{
			// An empty list sends the view to setFilterContent; a non-empty one shows the list.
			filterVisiblity(value.size());
			data = value;
			parent.notifyDataSetChanged();
		}

		/**
		 * Uses one of three cases. A populated item is bound. A position past this column's list
		 * gets a blank cell, which happens when another column is longer. Anything else shows a
		 * loading cell and fetches. For example, with 10 items and an unpopulated position 8, it
		 * calls populate(8, min(2, 4)), which is 2 items.
		 */
		public void bindToView(View suggestedViewItem, int position)
		{
			if (data != null && data.size() > position && data.get(position).isPopulated)
			{
				bindToRecommendable(suggestedViewItem, data.get(position));
				suggestedViewItem.setTag(null);
			}
			else if (data != null && position >= data.size())
			{
				bindForNoData(suggestedViewItem);
			}
			else
			{
				bindForLoading(suggestedViewItem);
				if (data != null)
				{
					populate(position, Math.min(data.size() - position, PAGE_SIZE));
				}
				else
				{
					reload(position);
				}
			}
		}

		/**
		 * Rows are recycled, so text, the click handler and both badges are cleared here.
		 */
		private void bindForNoData(View v)
		{
			TextView title = (TextView)v.findViewById(R.id.airing_title);
			TextView series = (TextView)v.findViewById(R.id.seriesName);

			title.setText("");
			series.setText("");

			v.setOnClickListener(null);
			final ImageView newImage = (ImageView) v.findViewById(R.id.newImage);
			ImageView hdImage = (ImageView) v.findViewById(R.id.hdImage);
			newImage.setVisibility(View.GONE);
			hdImage.setVisibility(View.GONE);
		}

		private void bindForLoading(View v)
		{
			TextView title = (TextView)v.findViewById(R.id.airing_title);
			TextView series = (TextView)v.findViewById(R.id.seriesName);

			title.setText(context.getResources().getString(R.string.loading_suggested_item));
			series.setText("");

			v.setOnClickListener(null);
			final ImageView newImage = (ImageView) v.findViewById(R.id.newImage);
			ImageView hdImage = (ImageView) v.findViewById(R.id.hdImage);
			newImage.setVisibility(View.GONE);
			hdImage.setVisibility(View.GONE);
		}

		/**
		 * The HD badge shows if any format is HD, while the detail line comes from the first
		 * format only. Clicking the cell or focusing it opens the same metadata view.
		 */
		private void bindToRecommendable(final View v, final Recommendable recommendable)
		{
			TextView title = (TextView)v.findViewById(R.id.airing_title);
			TextView series = (TextView)v.findViewById(R.id.seriesName);
			boolean isNew = recommendable.getProgram().isNew();
			boolean isHd =false;
			if (recommendable.getProgramFormats() != null)
			{
				for (ProgramFormat programFormat : recommendable.getProgramFormats())
				{
					if (programFormat.IsHd)
					{
						isHd = true;
						break;
					}
				}
			}

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ViewHelpers.showMetaDataView((Activity)getContext(), recommendable);
				}
			});

			v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						ViewHelpers.showMetaDataView((Activity)getContext(), recommendable);
					}
				}
			});

			String showTitle = UIHelpers.determineBestShowName(recommendable.getSeries(), recommendable.getProgram());
			title.setText(showTitle);

			if (recommendable.getProgramFormats() != null && recommendable.getProgramFormats().size() > 0)
			{
				ProgramFormat programFormat = recommendable.getProgramFormats().get(0);
				String detailString = programFormat.toDetailString();
				series.setText(detailString);
			}
			final ImageView newImage = (ImageView) v.findViewById(R.id.newImage);
			final ImageView hdImage = (ImageView) v.findViewById(R.id.hdImage);

			newImage.setVisibility(isNew ? View.VISIBLE : View.GONE);
			hdImage.setVisibility(isHd ? View.VISIBLE : View.GONE);
		}

		/**
		 * Fills items offset to offset+length-1 off the UI thread, then clears the flag and
		 * notifies the adapter. The rebind that follows binds the now-populated items and asks for
		 * the next unpopulated page.
		 */
		private void populate(final int offset, final int length)
		{
			if (!populating)
			{
				populating = true;
				Thread t = new Thread()
				{
					public void run()
					{
						
						Recommendable.populateAndPersist(data, offset, length, start, end, false);
						mContext.runOnUiThread(new Runnable() {
							public void run()
							{
								populating = false;
								parent.notifyDataSetChanged();
							}
						});
					}
				};
				t.start();
			}
		}

		private List<Recommendable> reloadFromCache(){
			return TalraLinClient.getInstance().getCachedTopRecommendedListOnly(start, end, true);			
		}

		private void reload(final int position)
		{
			if (!loading && !destroyed)
			{
				loading = true;

				// Results are only applied if the data source was not reset in the meantime
				final UUID reloadKey = instanceKey;

				Thread t = new Thread() {
					public void run() {

						final List<Recommendable> newRecommendables = reloadFromCache();
						// An empty cached list counts as a miss, so a window with no
						// recommendations always goes on to the network request.
						if (newRecommendables == null || newRecommendables.size() == 0) {

							TalraLinClient.getInstance().getTopRecommendedListOnly(start, end, true).beginExecute(new TalraLinClient.DefaultApiCallback<List<Recommendable>>() {
								@Override
								public void onException(Exception e) {
									Logger.Log.e(LOG_TAG, "Failed to reload suggested items: " + e.toString());
									// data stays null, so the next bind of the cell, or the next
									// show-time refresh, calls reload again. A redraw here would
									// retry at once, again and again while the network is down.
									loading = false;
								}
								@Override
								public void onApiException(ApiException e) {
									Logger.Log.e(LOG_TAG, "Failed to reload suggested items: " + e.toString());
									loading = false;
								}
								@Override
								public void onCompleted(final List<Recommendable> result) {
									// The result is applied on the UI thread, because
									// setRecommendables changes view visibility and notifies the
									// adapter.
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (reloadKey == instanceKey)
											{
												loading = false;
												setRecommendables(result, reloadKey);
											}
										}
									});
								}
							});
						} else {
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loading = false;
									if (reloadKey == instanceKey) {
										setRecommendables(newRecommendables, reloadKey);
									}
								}
							});
						}
					}
				};
				t.start();
			}
		}
		
		/**
		 * Posted to the UI thread. Any non-empty result records that suggestions exist and shows
		 * the list, and the message and spinner are hidden once the list is really on screen.
		 */
		private void filterVisiblity(final int size){
			
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						if (size == 0)
						{
							setFilterContent(true);
							
						}
						else
						{
							isSuggestionFlag = true;
							contentView.setVisibility(View.VISIBLE);
							if (contentView.isShown())
							{
								mAllSuggesedMsg.setVisibility(View.GONE);
								mGridLoading.setVisibility(View.GONE);
							}
						}
					}
				});
		
		}
	}


	/**
	 * The ArrayAdapter itself holds no items. The row count and the cells come from the column
	 * data sources, and each row index is a rank with one cell per column.
	 */
	protected class SuggestedViewRowAdapter extends ArrayAdapter<Long>
	{
		private List<SuggestedViewDataSource> dataSources;
		/**
		 * A new key on each setData, shared by all columns, so that results from loads started
		 * earlier are dropped.
		 */
		private UUID instanceKey;

		public SuggestedViewRowAdapter(Context context)
		{
			super(context, R.layout.suggested_row);
		}

		@Override
		public int getCount()
		{
			int ret = 0;
			if (dataSources != null)
			{
				for (SuggestedViewDataSource dataSource : dataSources)
				{
					ret = Math.max(dataSource.getMaxItems(), ret);
				}
			}
			return ret;
		}
		/**
		 * The first call builds one source per start time. Later calls reset the existing sources
		 * by index, which relies on the column count staying the same for this view.
		 */
		public void setData(List<Long> data)
		{
			instanceKey = UUID.randomUUID();

			if (dataSources == null)
			{
				dataSources = new ArrayList<SuggestedViewDataSource>(data.size());
				for (Long startTime : data)
				{
					dataSources.add(new SuggestedViewDataSource(startTime, this, getContext(), instanceKey));
				}
			}
			else
			{
				for (int i = 0; i < data.size(); i++)
				{
					dataSources.get(i).setData(data.get(i), instanceKey);
				}
			}
		}

		/**
		 * Reuses the recycled row and adds the missing cells as equal-weight children. The first
		 * column's divider is hidden, and each column then binds its own item for this rank.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				view = inflater.inflate(R.layout.suggested_row, null, false);
			}

			setRank(view, position);
			LinearLayout views = (LinearLayout)view.findViewById(R.id.suggestedItems);
			for (int i = 0; i < dataSources.size(); i++)
			{
				View suggestedViewItem = views.getChildAt(i);
				if (suggestedViewItem == null)
				{
					suggestedViewItem = inflater.inflate(R.layout.suggested_item, null, false);
					views.addView(suggestedViewItem);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					params.weight = (float)1.0;
					suggestedViewItem.setLayoutParams(params);
				}

				final ImageView gridDivider = (ImageView) suggestedViewItem.findViewById(R.id.gridDivider);
				if (gridDivider != null)
				{
					if(i!=0)
					{
						gridDivider.setVisibility(View.VISIBLE);
					}
					else
					{
						gridDivider.setVisibility(View.GONE);
					}
				}

				dataSources.get(i).bindToView(suggestedViewItem, position);
			}
			return view;
		}

		private void setRank(View view, int position) {
			TextView numberText = (TextView)view.findViewById(R.id.numberText);
			// Ranks count from 1, so position 0 shows "1".
			numberText.setText(Integer.toString(position + 1));
			view.setOnKeyListener(null);
		}
	}
}
