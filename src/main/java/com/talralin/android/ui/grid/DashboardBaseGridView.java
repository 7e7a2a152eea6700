/*
 * Shows a TV-guide grid inside a RelativeLayout, with one 30-minute column per header view. The
 * constructor inflates the layout, builds the time headers, starts loading stations and favorites,
 * shows a loading animation and registers a timer task that re-aligns the window. The visible
 * window runs from startTimeOffset, floored to a 30-minute block, for mTimeSpanMS. updateTimeRange
 * passes that window to the inner GridViewRowAdapter. The adapter pages StationAirings in from the
 * cache or the server on background threads, and it drops any reply whose UUID key no longer
 * matches. Subclasses draw rows and handle navigation, and they can queue program lookups and
 * station reloads that are sent in batches later.
 */
package com.talralin.android.ui.grid;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Station;
import com.talralin.android.api.model.StationAirings;
import com.talralin.android.api.model.persistance.DataRefreshManager;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;
import com.talralin.android.utility.UIHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;

public abstract class DashboardBaseGridView extends RelativeLayout implements GridListener {
    private static String LOG_TAG = DashboardBaseGridView.class.getName();

    protected GridViewRowAdapter adapter;
    protected ViewGroup contentView;
    protected LayoutInflater inflater;
	/**
	 * Width of the visible window in milliseconds, set once from the column count; getEndTime adds
	 * it to the start time.
	 */
	protected long mTimeSpanMS;
    /**
     * Maps a program id to every view waiting on that program. Both the add and drain code lock
     * the map itself, because fetchMissingPrograms can run while subclasses keep queuing.
     */
    private Map<Long, List<UpdatePackage>> programsToFetch = new HashMap<Long, List<UpdatePackage>>();
	/**
	 * Keyed by station Id, so queuing the same station twice keeps only the first Station object
	 * until reloadStations drains the map.
	 */
	private Map<Long, Station> stationsToReload = new HashMap<Long, Station>();

	/**
	 * Set only by onDestroy; the timer task, redraw and reloadStations check it so late callbacks
	 * do no work on a torn-down grid.
	 */
	private boolean destroyed = false;
    private LinearLayout timeViewsLayout;

	private View mLoadingView;
	private int loadingViewAnimationId;
	/**
	 * Header views keyed 0..columns-1 so updateTimeRange can walk them by index in column order.
	 */
	private HashMap<Integer, TextView> mTimeViews;
	/**
	 * View tag key under which each "new" ImageView holds the program id it currently shows;
	 * fetchMissingPrograms compares it to tell whether a recycled view still shows the same
	 * program.
	 */
	private int programIdTag;
	private Activity mContext;
    protected ViewGroup rootLayout;

    public GridListener gridListener;
    /**
     * -1 means no start time has been chosen; getStartTime replaces it with the current time on
     * first use.
     */
    protected long startTimeOffset = -1;
    
    protected TimerTask mRefreshDataTask;
    protected boolean favoriteStationsOnly;
    
    /**
     * One view pair to update when a program's details arrive; Airing and TitleTextView are null
     * when queued through the two-argument overload.
     */
    private class UpdatePackage{
    	public Airing Airing;
    	public ImageView NewImageView;
    	public TextView TitleTextView;	
	}
    
	public DashboardBaseGridView(
			Activity context, 
			boolean filter, 
			int gridTimesId, 
			LinearLayout gridTimesContainer, 
			int gridTimeColor, 
			int columns, 
			int rootLayoutId, 
			int gridContentId, 
			int gridRowId, 
			int loadingViewId, 
			int loadingViewAnimationId, 
			int programIdTag) 
	{
		super(context);

        mContext = context;
        this.favoriteStationsOnly = filter;
        
        // Example: 3 columns gives 3 * 30 * 60 * 1000 = 5,400,000 ms, a 90-minute window; the
        // 1000L operand makes the last multiply use long arithmetic.
        this.mTimeSpanMS = columns * 30 * 60 * 1000L; // 30 minutes per column
        this.loadingViewAnimationId = loadingViewAnimationId;
        this.programIdTag = programIdTag;
        
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates into this view and attaches, so every later findViewById searches the inflated
		// layout.
		rootLayout = (RelativeLayout) inflater.inflate(rootLayoutId, this, true);

        // instantiate grid adapter
        adapter = new GridViewRowAdapter(getContext(), gridRowId);
        
        // A gridTimesId of -1 means the header row lives outside this layout, so the caller's
        // container is used instead of a lookup.
        timeViewsLayout  = (-1 != gridTimesId) 
        		? (LinearLayout)rootLayout.findViewById(gridTimesId)
                : gridTimesContainer;

        contentView = (ViewGroup)rootLayout.findViewById(gridContentId);

        // build the time views
        mTimeViews = new HashMap<Integer, TextView>();
        
        // 12sp is kept for 2 columns and any column count not in the switch; 3 columns use 20sp,
        // or 8sp where the Google TV system feature is reported.
        int textSize = 12;
        switch (columns) {
			case 1:
	        	textSize = 14;
				break;
			case 2:
				break;
			case 3:
	            if (isGoogleTV(context)) {
	            	textSize = 8;
	            } else {
	            	textSize = 20;
	            }
				break;
        }

		for (int i=0; i<columns; i++) {
    		// Every header gets weight 1, so the columns share the row's width equally.
    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.MATCH_PARENT, 
            		LinearLayout.LayoutParams.WRAP_CONTENT, 
            		1);
    		layoutParams.weight = 1;
            layoutParams.leftMargin = 2;

            TextView timeView = new TextView(mContext);
            timeView.setLayoutParams(layoutParams);
            // Converts the sp size to pixels by hand and sets it in px, which gives the same
            // result as passing the size in sp.
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));
            timeView.setTextColor(getResources().getColor(gridTimeColor));
            timeView.setGravity(Gravity.CENTER_VERTICAL);
            
            timeViewsLayout.addView(timeView);

            mTimeViews.put(i, timeView);
        }
		
        // Stations must be cached before the grid can count or page rows. When none are cached,
        // the fetched list is ignored and completion only triggers loadFavoritesOrGrid on the UI
        // thread.
        Map<Long, Station> stationsMap = TalraLinClient.getInstance().getCachedStations(false);
        if (null == stationsMap || 0 == stationsMap.size())
        {
        	TalraLinClient.getInstance().getAndRefreshStations(new TalraLinClient.DefaultApiCallback<List<Station>>() {
        		@Override
        		public void onCompleted(List<Station> result) {
        			mContext.runOnUiThread(new Runnable() {
        				public void run() {
        					loadFavoritesOrGrid();
        				}
        			});
        		}
        	});
        }
        else
        {
	        loadFavoritesOrGrid();
        }
        
        // Inflated without a parent and added after the layout, so as the last child it draws
        // above the content in this RelativeLayout.
        mLoadingView = inflater.inflate(loadingViewId, null);
        mLoadingView.setVisibility(View.GONE);
        
        addView(mLoadingView);
        
        // The animation keeps running until redraw sees at least one row or reload gives up with
        // no data.
        showLoadingImage();
        
        // On each refresh tick, if the grid is still alive and the clock has passed
        // startTimeOffset, the start moves to the current 30-minute block. Example: a tick at
        // 10:47 floors to 10:30, and the headers and rows reload for that window. A start time set
        // in the future holds this off until the clock reaches it.
        TimerTask refreshDataTask = new TimerTask() {
			@Override
			public void run() {
				
				 mContext.runOnUiThread(new Runnable() {
					public void run() {
						// refresh the grid
						if (!destroyed && System.currentTimeMillis() > startTimeOffset) 
						{
						    // set the refresh timing to align with 30 minute blocks
						    startTimeOffset = (System.currentTimeMillis()/(1000 * 60 * 30))*(1000 * 60 * 30);
	
						    updateTimeRange();
						}
					}
				});
			}
		};
        
		// Kept so onDestroy can cancel this exact task with DataRefreshManager.
		mRefreshDataTask = refreshDataTask;
		DataRefreshManager.registerForNewShowTimeDataRefresh(refreshDataTask);
	}

	/**
	 * Loads the favorite stations when none are cached. Otherwise both the station cache and the
	 * favorites cache are filled, so the grid starts loading at once.
	 */
	private void loadFavoritesOrGrid()
	{
		// load favorites station data
		Map<Long, Station> favStationsMap = TalraLinClient.getInstance().getCachedFavoriteStations();
		if (null == favStationsMap || 0 == favStationsMap.size()) {
			loadFavoriteStations();
		}
		else {
			onFavoritesChanged();
			// getStartTime floors the start and fills it in if unset; feeding that back through
			// setStartTime stores the floored value and runs updateTimeRange, which starts the
			// first page load.
			setStartTime(getStartTime());
		}
	}

	/**
	 * The returned id list is not used here; completion resets the adapter and starts the window
	 * on the UI thread. On failure the error is only logged, so nothing hides the loading view.
	 */
	private void loadFavoriteStations() 
	{
		TalraLinClient.getInstance().getFavoriteStations().beginExecute(new TalraLinClient.DefaultApiCallback<List<Long>>() 
		{
			@Override
			public void onException(Exception ex) {
				Logger.Log.e(LOG_TAG, "Failed to get favorite stations: " + ex);
			}
			@Override
			public void onCompleted(List<Long> result) {
				((Activity)getContext()).runOnUiThread(new Runnable() {
				     public void run() {
				    	 onFavoritesChanged();
				         setStartTime(getStartTime());
				     }
				});
			}
		});
	}

    private boolean isGoogleTV(Context context) {
        return context.getPackageManager().hasSystemFeature("com.google.android.tv");
    }

    
	/**
	 * True only when the cached favorites map exists and holds at least one station.
	 */
	protected boolean getHasFavorites() {
		HashMap<Long,Station> favoriteStations = TalraLinClient.getInstance().getCachedFavoriteStations();
    	if(null != favoriteStations && favoriteStations.size() > 0)
    		return true;
    	return false;
	}

	/**
	 * Swaps the content for the loading view. The background of the view with
	 * loadingViewAnimationId must be an AnimationDrawable, or the cast throws ClassCastException.
	 */
	protected void showLoadingImage() 
	{
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				if (null != contentView) {
					contentView.setVisibility(View.GONE);
				}
				
				mLoadingView.setVisibility(View.VISIBLE);
				
			    final View background = mLoadingView.findViewById(loadingViewAnimationId);
	
			    mContext.runOnUiThread(new Runnable() {
					public void run() {
					    AnimationDrawable staticAnimation = (AnimationDrawable) background.getBackground();
					    staticAnimation.start();
					}
				});
			}
		});
	}

	/**
	 * Reverse of showLoadingImage: shows the content, hides the loading view and stops the same
	 * AnimationDrawable.
	 */
	protected void hideLoadingImage() 
	{
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				mLoadingView.setVisibility(View.GONE);
				
				if (null != contentView) {
					contentView.setVisibility(View.VISIBLE);
				}
				
			    final View background = mLoadingView.findViewById(loadingViewAnimationId);
	
			    mContext.runOnUiThread(new Runnable() {
					public void run() {
					    AnimationDrawable staticAnimation = (AnimationDrawable) background.getBackground();
					    staticAnimation.stop();
					}
				});
			}
		});	
	}

    public void setGridListener(GridListener listener){
        gridListener = listener;
    }
    
    /**
     * Stores the raw time, since getStartTime does the flooring, then refreshes headers and
     * restarts paging for the new window.
     */
    public void setStartTime(long startTime){
    	startTimeOffset = startTime; 

    	updateTimeRange();
    }
    
	/**
	 * Shared static airings with fixed display names; ReallyEmpty gets no SeriesName, so it keeps
	 * whatever a new Airing holds.
	 */
	protected static final Airing NoProgramming = new Airing();
	protected static final Airing Empty = new Airing();
	protected static final Airing ReallyEmpty = new Airing();
	static {
		NoProgramming.SeriesName = "No Programming";
		Empty.SeriesName = "Loading...";
	}
	/**
	 * Rows requested per page when no filter is set; with a filter, setData and preloadData ask
	 * for every station at once.
	 */
	protected static int ITEMS_PER_PAGE = 8;
	
	/**
	 * Asks for more stations in the current window, skipping the loaded and blacklisted ones; it
	 * always returns true.
	 */
	protected boolean pageDown()
	{
		adapter.preloadData(getStartTime(), getEndTime(), adapter.getStationsInAdapter());
		return true;
	}

	/**
	 * Example: with 3 columns and a 10:00 start, this preloads 11:30 to 12:00. preloadData adds
	 * the rows only if the adapter's window equals that range when they arrive, which for one
	 * column is exactly the next window.
	 */
	protected void onMoveRight() {
		adapter.preloadData(getStartTime() + mTimeSpanMS, getEndTime() + 1800000, new ArrayList<Station>());
    }

    /**
     * setData resets the adapter under a new key before the headers are relabelled. Example: a
     * 10:30 AM start with 3 headers reads "10:30 AM", "11:00 AM", "11:30 AM", one 1,800,000 ms
     * step per column, in the default locale and time zone.
     */
    protected void updateTimeRange() 
    {
    	mContext.runOnUiThread(new Runnable() {
    		public void run() {
    	
		        long start = getStartTime();
		        long end = getEndTime();
		
		        adapter.setData(start, end);
		
		        List<Long> startTimes = new ArrayList<Long>();
		        for (int i=0; i<mTimeViews.size(); i++) {
		            TextView headerText = mTimeViews.get(i);
		            
		            Date d = new Date(start);
		            SimpleDateFormat df = new SimpleDateFormat("h:mm a");
		            headerText.setText(df.format(d));
	
		            headerText.bringToFront();
		            
		            startTimes.add(start);
		
		            // setup the next time
		            start += 1800000;
		        }
    		}
    	});
    }

    /**
     * Floors to a multiple of 1,800,000 ms since the epoch. Example: an offset of 1,000,000,000
     * gives 555 whole blocks, so the start is 999,000,000.
     */
    public long getStartTime(){
    	if(-1 == startTimeOffset)
		{
			startTimeOffset = System.currentTimeMillis();
		}
    	long startTime = (startTimeOffset / (1000 * 60 * 30))*(1000 * 60 * 30);
    	return startTime;
    }

    public long getEndTime(){
        return getStartTime() + mTimeSpanMS;
    }

    /**
     * Builds the row view for an adapter position; the adapter delegates here, and getItem can
     * give null for positions beyond the loaded rows.
     */
    public abstract View getView(int position, View convertView, ViewGroup container);

    public void refresh() {
        redraw();
    }

    /**
     * Must be called when the grid goes away: it stops the periodic refresh and makes pending
     * callbacks skip redraws and reloads.
     */
    public void onDestroy()
    {
    	this.destroyed = true;
    	if (null != mRefreshDataTask) {
    		DataRefreshManager.cancelShowTimeDataRefresh(mRefreshDataTask);
    	}
    }
    
    /**
     * getCount can report the full cached station count before every row is loaded, so the loading
     * view is hidden once any rows exist. The notify is always posted to the UI thread, because
     * callers include network callbacks.
     */
    protected void redraw() 
    {
    	if (!destroyed) 
    	{
    		if (adapter.getCount() > 0) {
        		hideLoadingImage();
        	}
    		
    		mContext.runOnUiThread(new Runnable() {
				public void run() {
		    		adapter.notifyDataSetChanged();
		    	}
    		});
    	}
    }

    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            redraw();
        }
    }

    public abstract boolean onMoveLeft(View selection);

    public abstract boolean onMoveRight(View selection);

    /**
     * resetData clears the rows but keeps the window and key, so replies already in flight for
     * this window are still merged in.
     */
    public void onFavoritesChanged(){
        adapter.resetData();
        redraw();
    }
    
    protected void addStationToReload(Station station)
    {
		synchronized (stationsToReload)
		{
	    	if(!stationsToReload.containsKey(new Long(station.Id)))
	    	{
	    		stationsToReload.put(new Long(station.Id), station);
	    	}
	    }
    }
    
    /**
     * Copies and clears the queue under the lock so the network call runs outside it; stations
     * queued during the call wait for the next run.
     */
    protected void reloadStations()
    {
    	List<Station> reloadList = new ArrayList<Station>();
    	synchronized (stationsToReload)
		{
    		for(Long l : stationsToReload.keySet())
    		{
    			reloadList.add(stationsToReload.get(l));
    		}
    		stationsToReload.clear();
	    }
    	
	    if(reloadList.size() != 0)
	    {
	    	adapter.reloadStations(reloadList);
	    }
    }
    
    
    /**
     * Queues only the "new" indicator update; the title is left alone because no airing or text
     * view is given.
     */
    protected void addProgramToFetch(long programId, ImageView imageView) {
    	addProgramToFetch(programId, null, imageView, null);
    }

    /**
     * Several views can wait on one program id; each gets its own package, and all are updated
     * from a single fetch.
     */
    protected void addProgramToFetch(long programId, Airing airing, ImageView imageView, TextView textView)
    {
    	synchronized (programsToFetch)
    	{
	    	if(!programsToFetch.containsKey(new Long(programId)))
	    	{
	    		programsToFetch.put(new Long(programId), new ArrayList<UpdatePackage>());
	    	}
	    	UpdatePackage updatePackage = new UpdatePackage();
	    	updatePackage.Airing = airing;
	    	updatePackage.NewImageView = imageView;
	    	updatePackage.TitleTextView = textView;
	    	programsToFetch.get(new Long(programId)).add(updatePackage);
		}
    }
    
    /**
     * Takes a snapshot of the queue and clears it under the lock, then requests all ids in one
     * batch. If the result is null or empty, nothing is updated or redrawn, and the cleared
     * entries are not queued again.
     */
    protected void fetchMissingPrograms()
    {
    	final HashMap<Long, List<UpdatePackage>> copyOfProgramsToFetch = new HashMap<Long, List<UpdatePackage>>();

    	List<Long> programIds = new ArrayList<Long>();
    	synchronized (programsToFetch)
    	{
    		for(Long l : programsToFetch.keySet())
    		{
    			programIds.add(l);
    		}
	    	copyOfProgramsToFetch.putAll(programsToFetch);
    		programsToFetch.clear();	    	
        }

    	if(programIds.size() != 0)
    	{
	    	TalraLinClient.getInstance().getPrograms(programIds, false).beginExecute(new TalraLinClient.DefaultApiCallback<List<Program>>() {
				@Override
				public void onCompleted(final List<Program> result) {
					if(null != result && result.size() > 0) {
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								for(Program program : result)
								{
									List<UpdatePackage> updatePackages = copyOfProgramsToFetch.get(new Long(program.Id));
									if(null != updatePackages)
									{
										for(UpdatePackage updatePackage : updatePackages)
										{
											// NewImageView is used without a null check, so every
											// queued package needs an ImageView. A view whose tag
											// now holds a different or no program id has been
											// reused and is skipped.
											if(null != updatePackage.NewImageView.getTag(programIdTag))
											{
												long viewProgramId = (Long)updatePackage.NewImageView.getTag(programIdTag);
												if(viewProgramId == program.Id)
												{
													// Example: a program whose isNew() is true shows the
													// marker; all others collapse it to GONE.
													updatePackage.NewImageView.setVisibility(program.isNew() ? View.VISIBLE : View.GONE);
													
													if(null != updatePackage.Airing && null != updatePackage.TitleTextView)
													{
														updatePackage.TitleTextView.setText(UIHelpers.determineBestShowName(updatePackage.Airing.SeriesName, program));
													}
												}
											}
										}
									}
								}
								// Runs once after all programs are applied, not once per view.
								redraw();
							}
						});
					}
				}	    		
	    	});	
    	}
    }

  
    /**
     * Holds the rows for one time window. Each setData makes a new instanceKey, and every request
     * captures the key so addData can drop replies from an older window.
     */
    public class GridViewRowAdapter extends ArrayAdapter<StationAirings> {
        /**
         * Null until the first reset, then an empty or sorted list that addData swaps out whole.
         */
        private List<StationAirings> data;
        private UUID instanceKey;
        /**
         * start and end stay -1 until setData runs, and reload refuses to page while either is -1.
         */
        private long start = -1;
        private long end = -1;
        /**
         * Stations that came back with Visible false. They are added to every exclusion list so
         * requests skip them, and resetData does not clear this list, so it persists across
         * windows.
         */
        private List<Station> blackListedStations = new ArrayList<Station>();
        /**
         * Lets only one page request run at a time; every branch of reload's callback, including
         * the exception path, clears it.
         */
        private boolean reloading = false;
        /**
         * Stops further reload calls once the source reports no more rows; resetData clears it.
         */
        private boolean hasAllData = false;

        /**
         * When true, a server that runs out of rows after some were loaded still causes a redraw.
         */
        private boolean allowVariableLength = false;
        public void setAllowVariableLength(boolean value){
            allowVariableLength = value;
        }

        public GridViewRowAdapter(Context context, int gridRowId) {
            super(context, gridRowId);
        }

        /**
         * With a filter, only loaded rows count. Without one, the cached station count is used, so
         * the list can run past the loaded data. No loaded data always gives 0, which keeps the
         * loading view up.
         */
        @Override
        public int getCount() {
            if(data != null && data.size() != 0)
            {
            	if(TalraLinClient.getInstance().getFilter() != null)
            	{
            		// if we are filtering then the count is the data we have
            		return data.size();
            	}
            	
            	// otherwise we will use the count from the cached station list
            	return TalraLinClient.getInstance().getStationsCount(favoriteStationsOnly);
            }
            else
            {
            	return 0;
            }        
        }

        @Override
        public StationAirings getItem(int position) {
            if(data != null && position < data.size())
            {
            	return data.get(position);
            }
            return null;
        }

       /**
        * Builds the exclusion list for the next request: loaded stations not in the skip list,
        * followed by every blacklisted station.
        */
       protected List<Station> getStationsInAdapter(List<Station> stationsToSkip)
        {
        	Map<Long, Station> stationsToSkipHash = DataHelpers.toHashMap(stationsToSkip);
        	
            List<Station> stationIds = new ArrayList<Station>();
            if(data != null) {
	            for (int i=0; i<data.size(); i++) {
	            	// Loaded stations are added unless the skip map holds them. Blacklisted
	            	// stations are always appended, so later requests skip them too.
	            	if (stationsToSkipHash == null
	            		|| !stationsToSkipHash.containsKey(data.get(i).Station.Id))
	            	{
	                	stationIds.add(data.get(i).Station);
	            	}
	            }
            }
            if(blackListedStations != null)
            {
            	for(Station s : blackListedStations)
            		stationIds.add(s);

            	return stationIds;
            }
            return stationIds;
        }

        private List<Station> getStationsInAdapter()
        {
        	return getStationsInAdapter(null);
        }
        
        /**
         * cached is true for cache hits and for server replies that arrived after the window
         * changed; false for fresh server replies and failures. reload reads an empty result with
         * cached false as "no more data".
         */
        private class GridViewAirings {
            public boolean cached;
            public List<StationAirings> stationAirings;
            public GridViewAirings(boolean cached, List<StationAirings> stationAirings) {
            	this.cached = cached;
            	this.stationAirings = stationAirings;            	
            }

            public boolean isEmpty() {
            	return (this.stationAirings == null || this.stationAirings.size() == 0);
            }        	
        }

        /**
         * Sets an empty list rather than null, so getCount returns 0 and addData merges into an
         * empty map.
         */
        public synchronized void resetData()
        {
            this.data = new ArrayList<StationAirings>();
            
            hasAllData = false;
        }

        /**
         * The order matters: the reset and the new key come before the new window, so replies for
         * the old key are ignored by addData.
         */
        public synchronized void setData(long start, long end) 
        { 
        	resetData();
        	
			instanceKey = UUID.randomUUID();
            
			this.start  = start;
            this.end  = end;
            // The page in flight is for the old key and is dropped, so it must not hold back this one.
            reloading = false;

            // With a filter, one request asks for every station; otherwise only ITEMS_PER_PAGE (8)
            // rows are asked for.
            reload(
            	0, 
            	TalraLinClient.getInstance().getFilter() != null
            		? TalraLinClient.getInstance().getStationsCount(favoriteStationsOnly)
            		:ITEMS_PER_PAGE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            return DashboardBaseGridView.this.getView(position, convertView, container);
        }

        /**
         * Fetches every airing of the given stations for the current window. The key is taken
         * before the request, so the reply is merged only if the window has not changed.
         */
        public void reloadStations(List<Station> stationsToReload)
        {
	    	if (!destroyed)
        	{
                final UUID key = instanceKey;
	            TalraLinClient.getInstance().getAirings(stationsToReload, start, end, Integer.MAX_VALUE, true, new TalraLinClient.DefaultApiCallback<List<Airing>>() {
	                @Override
	                public void onCompleted(List<Airing> result) {
                        if(result.size() != 0) {
                            List<StationAirings> stationAirings = StationAirings.from(result, false);
                            addData(stationAirings, key);
                            reloadAirings(stationAirings, false);
                        }
	                }
	            });
        	}
        }

        /**
         * Runs on its own thread. The cache lookup uses the adapter's current start and end, and
         * the server request uses periodStart and periodEnd. A server reply counts only if those
         * still match the adapter's window when it arrives. A failed request is reported as an
         * empty non-cached result, which reload treats as the end of the data.
         */
        public void getStationAiringsForPeriod(final List<Station> stationsToSkip,
        									   final long periodStart,
        									   final long periodEnd,
						        			   final int count,
						        			   final TalraLinClient.DefaultApiCallback<GridViewAirings> callback)
        {
            Thread t = new Thread() {
				@Override
				public void run() {

					// try the cached station airings first
		            List<StationAirings> stationAirings = TalraLinClient.getInstance().getCachedStationsAirings(stationsToSkip, start, end,
		            		favoriteStationsOnly, true, count);
		
		            if(stationAirings.size() > 0) {
		            	callback.onCompleted(new GridViewAirings(true, stationAirings));
		            }else {
		            	// we did not find the data in the cache, get from server
		                TalraLinClient.getInstance().getStationsWithAirings(
		                		stationsToSkip, periodStart, periodEnd, 
		                		count, 
		                		favoriteStationsOnly, 
		                		TalraLinClient.getInstance().getFilter() != null,
		                		new TalraLinClient.DefaultApiCallback<List<StationAirings>>() {
	                        @Override
	                        public void onCompleted(List<StationAirings> stationAirings) 
	                        {
                        		// has the user changed the time? if not then continue
                        		if (periodStart == start && periodEnd == end)
                        		{
                        			callback.onCompleted(new GridViewAirings(false, stationAirings));
                        		}
                        		else
                        		{
                        			callback.onCompleted(new GridViewAirings(true, new ArrayList<StationAirings>()));
                        		}
	                        }
	                        @Override
	                        public void onException(Exception e) {
	                            Logger.Log.e(LOG_TAG, "Failed to getStationsWithAirings: " + e.toString());
	                            
		                        callback.onCompleted(new GridViewAirings(false, new ArrayList<StationAirings>()));

	                            redraw();
	                        }
	                        @Override
	                        public void onApiException(ApiException e) {
	                            Logger.Log.e(LOG_TAG, "Failed to getStationsWithAirings: " + e.toString());

		                        callback.onCompleted(new GridViewAirings(false, new ArrayList<StationAirings>()));

	                            redraw();
	                        }
	                    });
		            }
				}
            };
 
            t.start();      	
        }
        
        /**
         * The start parameter hides the field, and this.start is the window. Example: start 20
         * with 12 stations already excluded asks for count + 8, so the page still reaches position
         * 20.
         */
        public synchronized void reload(int start, int count) 
        {
            if(reloading || -1 == this.start || -1 == end || hasAllData) return;

            reloading = true;

            final UUID key = instanceKey;

            final List<Station> stationsInAdapter = getStationsInAdapter();

            getStationAiringsForPeriod(
            		stationsInAdapter, 
            		this.start, end, 
            		count + Math.max(0, start - stationsInAdapter.size()), 
            		new TalraLinClient.DefaultApiCallback<GridViewAirings>() {
            			@Override
            			public void onCompleted(GridViewAirings result) {
        	            	// An empty server reply means the end of the data. An empty cached or
        	            	// stale reply just frees the flag, so a later reload can try again.
        	            	if(result.isEmpty() && !result.cached) {
        	            		// there was nothing left
        	            		hasAllData = true;
        	            		reloading = false; 
        	            		if (data == null || data.size() == 0)
        	            		{ // we have failed to fetch any data
        		            		// Stores an empty list under the current key and hides the
        		            		// loading view, so an empty grid shows instead of an endless
        		            		// spinner.
        		            		addData(new ArrayList<StationAirings>(), key); // empty airings
        		            		hideLoadingImage();
        		            		redraw();
        	            		}
        	            		else if (allowVariableLength)
        	            		{
        		            		redraw();
        	            		}
        	            	} else if (!result.isEmpty()){
        	            		addData(result.stationAirings, key);
        	            		// The new rows are stored before the flag is freed, so a reload
        	            		// started next sees them in its exclusion list.
        	            		reloading = false; 
        	            		reloadAirings(result.stationAirings, false);
        	            	} else {
        	            		reloading = false; 
        	            	}
            			}
        	            @Override
        	            public void onException(Exception ex) {
        	            	reloading = false; 
        	            }
            });
        }
        
        /**
         * A station counts as missing when it has no airing list or its last airing ends before
         * the window's end; this relies on addData having sorted each station's airings.
         */
        protected List<Station> getStationsMissingAiringsForPeriod(List<StationAirings> stationAirings){
        	List<Station> stationsMissingAirings = new ArrayList<Station>();
	    	for(StationAirings s : stationAirings){
	    		if(s.Airings != null && s.Airings.get(s.Airings.size() - 1).EndTime >= end) continue;
	    		stationsMissingAirings.add(s.Station);
	    	}
	    	return stationsMissingAirings;
        }

        /**
         * Both parameters are ignored; it only posts a redraw to the UI thread.
         */
        private void reloadAirings(List<StationAirings> stationAirings, boolean all) 
        {
        	mContext.runOnUiThread(new Runnable() {
				public void run() {
					redraw();
				}
			});
        }

        /**
         * Runs after a delay of 50 scheduled through DataRefreshManager and does nothing if
         * setData ran in between. Unlike reload, an empty cached result here sets hasAllData, and
         * an empty server result changes nothing.
         */
        protected void preloadData(final long reloadStart, final long reloadEnd, final List<Station> stations)  
        {
        	final UUID callerInstanceKey = instanceKey;
        	
            DataRefreshManager.scheduleOnce(50, new TimerTask() {
				@Override
				public void run() {
					if (callerInstanceKey == instanceKey)
					{
						int count = TalraLinClient.getInstance().getFilter() != null
	                		? TalraLinClient.getInstance().getStationsCount(favoriteStationsOnly)
	                		:ITEMS_PER_PAGE;
	
						getStationAiringsForPeriod(
								stations, 
								reloadStart, reloadEnd, 
								count,
								new TalraLinClient.DefaultApiCallback<GridViewAirings>() {
				        			@Override
				        			public void onCompleted(GridViewAirings result) {
				        				if (start == reloadStart && end == reloadEnd)
				                		{
				                    		if (result.isEmpty() && result.cached) {
				                    			hasAllData = true;
				                    		}
				                    		else if (!result.isEmpty())
				                    		{
					                    		addData(result.stationAirings, callerInstanceKey);
				                    		}
				                		}
				        			}
				        		});
					}
				}
            });
        }

        /**
         * Replies from an older key are dropped. When rows already exist, invisible stations are
         * left out, and an existing row gets the new airings appended in place, with no check for
         * duplicates. When data is still null, every row is taken as given. The rows and each
         * row's airings are then sorted by their natural order.
         */
        private  synchronized void addData(List<StationAirings> stationAirings, UUID key) 
        {
            if (instanceKey != key) return;

            for(int i=0;i<stationAirings.size();i++){
                Station station = stationAirings.get(i).Station;
                if(!station.Visible) blackListedStations.add(station);
            }

            List<StationAirings> newData = new ArrayList<StationAirings>();

            if(data != null)
            {
            	// Keyed by station Id, so the lookups below find the existing row for each
            	// incoming station.
            	HashMap<Long, StationAirings> hash = DataHelpers.toHashMap(data);
            	
            	// merge airings into stations we already have, add the rest
        		for(StationAirings s : stationAirings)
        		{
	        		if(s.Station.Visible)
	                {
	        			Long stationId = new Long(s.Station.Id);
	        			if(hash.containsKey(stationId))
	        			{
	        				hash.get(stationId).Airings.addAll(s.Airings);
	        			}
	        			else
	        			{
	        				hash.put(new Long(stationId), s);
	        			}
	                }
        		}

        		newData.addAll(hash.values());
            }
            else
            {
            	newData.addAll(stationAirings);
            }
            
            Collections.sort(newData);
            
            for(StationAirings s : newData)
        	{
        		Collections.sort(s.Airings);
        	}
            
            this.data = newData;            
        }
        
        public boolean getHasAllData()
        {
        	return hasAllData;
        }
    }


}
