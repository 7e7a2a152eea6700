/*
 * Settings screen where the user marks whole station categories and single stations as hidden, and
 * can reset both. fetchData must run first: it inflates the layout and shows a loading dialog. It
 * then gets the categories, from the cache on a new thread or from an API callback.
 * loadStationCategoriesPreferences then gets the stored line-up flags and calls create(), which
 * fetches every station and fills both lists. Checkbox changes are held as pending entries in
 * mUserStationPreferences (categories) and mChannelsPreferences (stations) until
 * saveChannelsPreferences sends them; in both, Enabled true means the item is excluded or hidden.
 */
package com.talralin.android.mobile.ui.settings.channel;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.LineUp;
import com.talralin.android.api.model.Station;
import com.talralin.android.api.model.StationCategoriesIdFlag;
import com.talralin.android.api.model.StationCategoryType;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.android.mobile.ui.settings.ChannelListItemDelegate;
import com.talralin.android.mobile.ui.settings.SettingListItemDelegate;
import com.talralin.android.mobile.ui.settings.adapter.ChannelsBlackListAdapter;
import com.talralin.android.mobile.ui.settings.adapter.StationCategoryAdapter;
import com.talralin.android.mobile.ui.settings.channel.model.ChannelData;
import com.talralin.android.mobile.utils.UIUtils;
import com.talralin.android.utility.TextHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChannelsBlackListView extends RelativeLayout implements
		SettingListItemDelegate, ChannelListItemDelegate {
	private static final String LOG_TAG = ChannelsBlackListView.class
			.getName();	
	
	/**
	 * Sorted result of the unfiltered station fetch, replaced in create(); the channels adapter is
	 * built from this list, and reads and saves match stations against it by Id.
	 */
	public List<Station> mStation = new ArrayList<Station>();
	private ListView mListView;
	private List<StationCategoryType> mStationCategores;
	private List<StationCategoriesIdFlag> mStationCategoriesPrefrences;
	private StationCategoryAdapter mStationCategoryAdapter;
	/**
	 * Pending category changes, at most one per category id because TagId equality compares only
	 * Id; Enabled true means the category is excluded.
	 */
	public List<TagId> mUserStationPreferences;

	private ListView mChannelsList;
	private ScrollView scroll;
	/**
	 * Pending station changes keyed by station id; Enabled true sends the station to the black
	 * list on save, and favEnabled holds the favourite state shown in the list. Replaced by an
	 * empty map after a successful station save.
	 */
	public HashMap<Long, TagChannelId> mChannelsPreferences;
	private ChannelsBlackListAdapter mChannelsAdapter;
	private Activity mContext;
	private Button mResetButton;

	/**
	 * Used both as the label text size and as the pixel height assumed per label when working out
	 * how many labels fit in the side index.
	 */
	private static final int SIDE_INDEX_TITLE_TEXT_SIZE = 15;
	private int sideIndexHeight;
	/**
	 * Entries of the form [label, first list position, last list position], built by createIndex.
	 */
	private ArrayList<Object[]> indexList = null;
	private int indexListSize;
	private List<Station> blackList = new ArrayList<Station>();
	private List<Station> whiteList = new ArrayList<Station>();


	/**
	 * Only stores the activity; child views exist only after fetchData inflates the layout, so
	 * later lookups depend on that call.
	 */
	public ChannelsBlackListView(Activity context) {
		super(context);

		mContext = context;
	}

	protected void fetchData() {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.settings_channel_blacklist, this, true);
		scroll = (ScrollView) findViewById(R.id.ScrollView01);
		// Returning false leaves the scroll view's own touch handling unchanged.
		scroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		mUserStationPreferences = new ArrayList<TagId>();
		mChannelsPreferences = new HashMap<Long, TagChannelId>();

		final List<StationCategoryType> stationCategories = TalraLinClient
				.getInstance().getCachedStationCategoriesWithTarget();

		UIUtils.setLoadingDialog(mContext, "Loading...");

		// An empty cached list is treated like a missing one and triggers a fetch.
		if (stationCategories != null && stationCategories.size() > 0) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					mStationCategores = stationCategories;
					loadStationCategoriesPreferences();
				}
			});
			thread.start();
		} else {
			TalraLinClient
					.getInstance()
					.getStationCategoriesWithTarget()
					.beginExecute(
							new TalraLinClient.DefaultApiCallback<List<StationCategoryType>>() {
								@Override
								public void onCompleted(
										List<StationCategoryType> result) {
									mStationCategores = result;
									loadStationCategoriesPreferences();
								}
							});
		}
	}

	/**
	 * Called from the station fetch callback, so the adapter is attached through runOnUiThread.
	 */
	private void createChannelsList() {
		mChannelsList = (ListView) findViewById(R.id.channels_list);
		mChannelsAdapter = new ChannelsBlackListAdapter(mContext, mStation,
				this);

		mContext.runOnUiThread(new Runnable() {
			public void run() {
				mChannelsList.setAdapter(mChannelsAdapter);
				
				scroll.fullScroll(ScrollView.FOCUS_UP);

				// keep the outer scroll view from stealing touches while the list is dragged
				mChannelsList.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Any event other than ACTION_UP asks the outer scroll view not to
						// intercept; returning false still lets the list handle the touch itself.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							scroll.requestDisallowInterceptTouchEvent(false);
						} else {
							scroll.requestDisallowInterceptTouchEvent(true);
						}

						return false;
					}
				});
			}
		});
	}

	/**
	 * Uses cached line-up flags when present, otherwise fetches them; both paths end in create().
	 * When the server returns no categories, ChannelData.stationCategories is rebuilt with true
	 * for every category and !PreferHd for id 7, and mStationCategoriesPrefrences stays empty, so
	 * category reads fall back to that map.
	 */
	private void loadStationCategoriesPreferences() {
		mStationCategoriesPrefrences = TalraLinClient.getInstance().getCachedLineUpPreferences();
		if(mStationCategoriesPrefrences == null || mStationCategoriesPrefrences.size() == 0) {
			TalraLinClient.getInstance().getLineUpPreferences(new TalraLinClient.DefaultApiCallback<LineUp>() {
				@Override
				public void onCompleted(LineUp result) {
					if (result.StationCategories.length > 0) {
						mStationCategoriesPrefrences = Arrays.asList(result.StationCategories);
						ChannelData.loadLineUpPreference(mStationCategoriesPrefrences);
					} else {
						// need to handle default case - if nothing has been 
						// set returned object does not have any station categories.
						// so set default
						ChannelData.stationCategories = new HashMap<Long, Boolean>();
						// populate all channel for categories except hd	
						for (StationCategoryType type : mStationCategores) {
							if(type.Id == 7 ) // hd
							{
								ChannelData.stationCategories.put(type.Id, !result.PreferHd);
							}
							else
							{
								ChannelData.stationCategories.put(type.Id, true);
							}
						}
					}

					create();

					// Still null or empty when the default map was built above.
					if (mStationCategoriesPrefrences != null) {
						for (StationCategoriesIdFlag cat : mStationCategoriesPrefrences) {
						Logger.Log.v(LOG_TAG, "get FlagID %d and FlagValues %s",
								cat.Id, cat.Flag);
						}
					}
				}
			});
		}
		else 
		{
			for (StationCategoriesIdFlag cat : mStationCategoriesPrefrences) {
				Logger.Log.v(LOG_TAG, "get FlagID %d and FlagValues %s",
						cat.Id, cat.Flag);
			}
				
			ChannelData.loadLineUpPreference(mStationCategoriesPrefrences);
			create();
		}
	}

	/**
	 * Only pending station changes count; pending category changes do not make this true.
	 */
	protected boolean needToSaveUserPreferences() {
		return mChannelsPreferences.size() > 0;
	}

	protected void clearUserPreferences() {
		mChannelsPreferences = new HashMap<Long, TagChannelId>();
		mUserStationPreferences.clear();
	}

	/**
	 * Sends two independent requests, categories then stations, with no ordering between their
	 * callbacks. preferHD starts from the effective HD state (pending, stored, then default) and
	 * the loop overrides it with any pending HD change. Example: pending TagId(3, true) sends ids
	 * [3] with DoInclude [false].
	 */
	public void saveChannelsPreferences(final boolean doUpdateUI, final TalraLinClient.DefaultApiCallback<List<Station>> callback) {

        List<Long> stationCategoyids = new ArrayList<Long>();
        List<Boolean> stationCategoyDoInclude = new ArrayList<Boolean>();
        // HD (id 7) is preferred while it is not excluded, pending or not.
        boolean preferHD = !listItemIsSelected(7);
		// Enabled marks a category as excluded, so the server gets DoInclude = !Enabled.
		for (TagId cat: mUserStationPreferences) {
            stationCategoyids.add(cat.Id);
            if (cat.Id == 7) // HD
            {
                if (cat.Enabled)
                    preferHD = false;
                else
                    preferHD = true;

            }
            // as DoInclude is true -> we exclued else included
            stationCategoyDoInclude.add(!cat.Enabled);
        }

		TalraLinClient
		.getInstance()
		.setLineUpPreferences(preferHD, stationCategoyids, stationCategoyDoInclude, new TalraLinClient.DefaultApiCallback<List<StationCategoriesIdFlag>>() {			
			@Override
			public void onCompleted(List<StationCategoriesIdFlag> result) {	
				for (StationCategoriesIdFlag cat: result) {
					Logger.Log.v(LOG_TAG, "get FlagID %d and FlagValues %s",
							cat.Id, cat.Flag);
				}				
				// The server's flags become the stored state and the pending category list is
				// emptied.
				mStationCategoriesPrefrences = result;
				mUserStationPreferences.clear();
			}
		});
		// Splits pending stations by Enabled: station 10 marked hidden and station 11 unmarked
		// give black list [10] and white list [11].
		blackList = new ArrayList<Station>();
		whiteList = new ArrayList<Station>();
		for (Map.Entry<Long, TagChannelId> w : mChannelsPreferences.entrySet()) {
			Long key = w.getKey();
			TagChannelId sID = w.getValue();
			
			if(sID.Enabled) {
				blackList.add(sID.stationVal);
			}else {
				whiteList.add(sID.stationVal);
			}			
		}
	

		TalraLinClient
		.getInstance()
		.setStationsForUser(blackList, whiteList)
		.beginExecute(
				new TalraLinClient.DefaultApiCallback<List<Station>>() {
					@Override
					public void onCompleted(
							List<Station> result) {
						// Copies each pending choice into the matching station's Visible flag
						// before dropping the pending map, so later reads from mStation show the
						// saved state.
						for (TagChannelId sID : mChannelsPreferences.values()) {
							for (Station s : mStation) {
								if (s.Id == sID.Id) {
									s.Visible = !sID.Enabled;
								}
							}
						}
						mChannelsPreferences = new HashMap<Long, TagChannelId>();

						if (doUpdateUI) {
							mContext.runOnUiThread(new Runnable() {
								public void run() {
	                                if (mChannelsAdapter != null) {
	                                    mChannelsAdapter.notifyDataSetChanged();
	                                }
								}
							});
						}

						 // The caller's callback receives the server's station list after the
						 // local state is updated.
						 if (callback != null) {
		                        callback.onCompleted(result);
		                 }

					}
		});
	}
	
	/**
	 * Requests every station, hidden ones too, then wires the reset button and the category list.
	 * The loading dialog is dismissed whenever the fetch completes, but an empty result leaves the
	 * channel list unbuilt.
	 */
	private void create() {

		ChannelData.setChannelsBlackListView(this);

		// Every station, hidden ones too, with its categories, which the cache does not keep.
		TalraLinClient
				.getInstance()
				.getUnfilteredStationsForUser()
				.beginExecute(
						new TalraLinClient.DefaultApiCallback<List<Station>>() {
							@Override
							public void onCompleted(List<Station> result) {
								UIUtils.dismissLoadingDialog();
								if(result.size() > 0)
								{
									mStation = result;									
									Collections.sort(mStation);						
									ChannelData.stationCategoriesIds(mStation);
									createChannelsList();
								}
							}
						});
		
		
		mResetButton = (Button) findViewById(R.id.channels_blacklist_reset_button);
		mResetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DialogCreator.createResetChannelBlacklistConfirmation(mContext,
						mDialogListener);
			}
		});

		// Attached through runOnUiThread because create() can be reached from a background thread
		// or an API callback.
		mStationCategoryAdapter = new StationCategoryAdapter(mContext,
				mStationCategores, this);

	
		mListView = (ListView) findViewById(R.id.station_categories_list);

		mContext.runOnUiThread(new Runnable() {
			public void run() {
				mListView.setAdapter(mStationCategoryAdapter);
			}
		});

	}

	/**
	 * Reset confirmation: marks every category as not excluded and every station as not hidden and
	 * not favourite, all as pending changes, and unfavourites each current favourite through the
	 * adapter. Nothing is sent to the server until saveChannelsPreferences runs.
	 */
	private DialogListener mDialogListener = new DialogListener() {

		@Override
		public void onCancel() {
			Logger.Log.v(LOG_TAG, "Called Cancel");
		}

		@Override
		public void onComplete(View view) {

			mUserStationPreferences.clear();

			for (StationCategoryType categoryType : mStationCategores) {
				TagId tagId = new TagId(categoryType.Id, false);
				mUserStationPreferences.add(tagId);
			}

			mContext.runOnUiThread(new Runnable() {
				public void run() {
					if (mStationCategoryAdapter != null) {
						mStationCategoryAdapter.notifyDataSetChanged();
					}
				}
			});

			mChannelsPreferences = new HashMap<Long, TagChannelId>();

			for (Station station : mStation) {
				TagChannelId tagId = new TagChannelId(station.Id,station,false,false);
				mChannelsPreferences.put(station.Id, tagId);

				if (station.getIsFavorite()) {

					mChannelsAdapter.modifyFavoriteStation(false, station.Id);

				}

			}

			mContext.runOnUiThread(new Runnable() {
				public void run() {
					if (mChannelsAdapter != null) {
						mChannelsAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Pending category choice; equality and hash use only Id, so contains, indexOf and remove find
	 * a category's entry whatever its Enabled value.
	 */
	private class TagId {
		public TagId(long id, boolean enabled) {
			this.Id = id;
			this.Enabled = enabled;
		}

		@Override
		public boolean equals(Object other) {
			boolean result = false;
			if (other instanceof TagId) {
				TagId that = (TagId) other;
				result = (that.Id == this.Id);
			}
			return result;
		}

		@Override
		public int hashCode() {
			return new Long(this.Id).hashCode();
		}

		public long Id;
		public boolean Enabled;
	}
	
    /**
     * Pending station choice; equality and hash use only Id, and stationVal supplies the Station
     * object for the black and white lists.
     */
    private class TagChannelId {
        public TagChannelId(long id, Station stationVal,boolean enabled,boolean favEnabled) {
            
        	this.Id = id;
        	this.stationVal = stationVal;
            this.Enabled = enabled;
            this.favEnabled = favEnabled;
        }

        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if (other instanceof TagChannelId) {
                TagChannelId that = (TagChannelId) other;
                result = (that.Id == this.Id);
            }
            return result;
        }

        @Override
        public int hashCode() {
            return new Long(this.Id).hashCode();
        }

        public long Id;
        public Station stationVal;
        public boolean Enabled;
        public boolean favEnabled;
    }

	/**
	 * Adds a pending entry for a new station; for one already pending, only Enabled is updated and
	 * the first recorded favEnabled is kept.
	 */
	@Override
	public void listItemSelected(Station station, boolean selected, boolean favEnabled) {

		TagChannelId tagId = new TagChannelId(station.Id,station, selected,favEnabled);
		if (mChannelsPreferences.get(station.Id) == null) {
			mChannelsPreferences.put(station.Id,tagId);
		} else {
			TagChannelId current = mChannelsPreferences.get(station.Id);
			current.Enabled = selected;
            mChannelsPreferences.put(station.Id, current);
            mChannelsPreferences.remove(tagId);
		}

	}

	/**
	 * Pending choice wins. Otherwise a station counts as hidden if any of its categories maps to
	 * true in ChannelData.stationCategories, or, with no known categories, if it is not Visible. A
	 * matching entry in mStation then overrides both: categories {2,5} with 5→true give true, but
	 * a Visible match in mStation makes the result false.
	 */
	@Override
	public boolean listItemIsSelected(Station station) {
		boolean result;

		if (mChannelsPreferences.get(station.Id) == null) {

			Set<Boolean> set = new HashSet<Boolean>();
			if(station.CategoryIds != null && station.CategoryIds.size() > 0)
			{
				for(Long id : station.CategoryIds)
				{
					// Ids missing from the map add null, which makes the set non-empty while
					// contains(true) stays false.
					set.add(ChannelData.stationCategories.get(id));
				}	
			}
			
			if(set.size() > 0)
			{
				if(set.contains(true))
				{
					result = true;
				}
				else 
				{
					result = false;
				}
			}
			else
			{
				if(!station.Visible)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}				
			
			for(Station s: mStation)
			{
				if(s.Id == station.Id) {
					if(s.Visible) {
						result = false;
					}
					else
					{
						result = true;
					}
				}
					
			}

		} else {
			TagChannelId tagId = mChannelsPreferences.get(station.Id);
			result = tagId.Enabled;
		}
		return result;
	}

	/**
	 * Pending favourite state wins; otherwise a station is a favourite if its own flag says so or
	 * its id is in the cached favourites, checking only the first station with that id.
	 */
	@Override
	public boolean favoriteItemIsSelected(long id) {

		boolean result = false;

		if (mChannelsPreferences.get(id) != null) {
			TagChannelId tagId = mChannelsPreferences.get(id);
			result = tagId.favEnabled;
		} else {
			
			if (mStation != null) {
				
				for (Station s : mStation ) {
					if(s.Id == id) {
						if (s != null && (s.getIsFavorite() || TalraLinClient.getInstance().getCachedFavoriteStations().containsKey(new Long(s.Id)))) {
					
							  result = true; 
						 }
						break;
					}
				}				
			}
		}

		return result;
	}

	/**
	 * Rebuilds the side index on every focus change. Labels are each station's first channel
	 * number, or its 1-based position when it has none. Labels are halved until they fit: height
	 * 300 gives 20 slots, 50 entries become 25 then 12, and delta is 50/12 = 4 by integer
	 * division, so labels 1, 5, …, 49 are shown (13 labels).
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		sideIndexHeight = sideIndex.getHeight();

		// remove all views
		sideIndex.removeAllViews();

		Logger.Log.d(ChannelsBlackListView.class.getSimpleName(),
				"side index height :" + sideIndexHeight);
		Logger.Log.d(ChannelsBlackListView.class.getSimpleName(),
				"size index view count :" + sideIndex.getChildCount());

		// side index labels are the stations' channel numbers
		String[] sideInd = new String[mStation.size()];

		for (int i = 0; i < mStation.size(); i++) {
			if (mStation.get(i).Channels != null && mStation.get(i).Channels.size() > 0) {
				sideInd[i] = mStation.get(i).Channels.get(0).Number;
			} else {
				sideInd[i] = String.valueOf(i + 1);
			}
		}

		indexList = createIndex(sideInd);
		indexListSize = indexList.size();

		int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / (SIDE_INDEX_TITLE_TEXT_SIZE));
		int tmpIndexListSize = indexListSize;
		while (tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize = tmpIndexListSize / 2;
		}

		// With no entries, or no slots, the divisor reaches zero and integer division throws
		// ArithmeticException; it is caught and no labels are added.
		try {
			double delta = indexListSize / tmpIndexListSize;
			for (double i = 1; i <= indexListSize; i = i + delta) {
				String tmpLetter = indexList.get((int) i-1)[0].toString();
				TextView tmpTV = new TextView(mContext);
				
				tmpTV.setText(tmpLetter);
				tmpTV.setGravity(Gravity.TOP);
				tmpTV.setTextSize(SIDE_INDEX_TITLE_TEXT_SIZE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				tmpTV.setLayoutParams(params);
				sideIndex.addView(tmpTV);
			}
		} catch (Exception e) {
		}
		
		// Every touch event on the index, not only a tap, scrolls the channel list.
		sideIndex.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				displayListItem(event.getY());
				return false;
			}
		});
	}

	/**
	 * Groups consecutive equal labels, after trimming leading zeros, into [label, first, last]
	 * entries. Example: ["1","1","2"] first yields a placeholder ["", -1, -1], then ["1", 0, 1],
	 * then the final ["2", 2, 2]; removing the placeholder leaves two entries. Empty input yields
	 * an empty list.
	 */
	private ArrayList<Object[]> createIndex(String[] strArr) {
		ArrayList<Object[]> tmpIndexList = new ArrayList<Object[]>();
		Object[] tmpIndexItem = null;

		int tmpPos = 0;
		String tmpLetter = "";
		String currentLetter = "";

		for (int j = 0; j < strArr.length; j++) {
			currentLetter = TextHelpers.TrimLeadingZeros(strArr[j]);

			if (!currentLetter.equals(tmpLetter)) {
				tmpIndexItem = new Object[3];
				tmpIndexItem[0] = tmpLetter;
				tmpIndexItem[1] = tmpPos - 1;
				tmpIndexItem[2] = j - 1;
				tmpLetter = currentLetter;
				tmpPos = j + 1;
				tmpIndexList.add(tmpIndexItem);
			}
		}

		tmpIndexItem = new Object[3];
		tmpIndexItem[0] = tmpLetter;
		tmpIndexItem[1] = tmpPos-1;
		tmpIndexItem[2] = strArr.length - 1;
		tmpIndexList.add(tmpIndexItem);

		// remove first empty index
		if (tmpIndexList != null && tmpIndexList.size() > 0) {
			tmpIndexList.remove(0);

		}

		return tmpIndexList;
	}

	/**
	 * Maps the touch height to an index entry using all entries, not only the labels shown.
	 * Example: height 300 with 50 entries gives 6 px each, so y = 100 selects entry 16 and scrolls
	 * to its first position.
	 */
	public void displayListItem(float y) {

		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;
		double position = y;
		double tmpPosIndex = position / pixelPerIndexItem;
		int itemPosition = (int) tmpPosIndex;
		int indexMin = Integer.parseInt(indexList.get(itemPosition)[1]
				.toString());
		ListView tmpListView = (ListView) findViewById(R.id.channels_list);

		tmpListView.setSelectionFromTop(indexMin, 0);
	}

	/**
	 * Records a pending category choice. If the category is already pending, its entry is removed,
	 * so reads fall back to the stored flag or the default map.
	 */
	@Override
	public void listItemSelected(long id, boolean selected) {
		TagId tagId = new TagId(id, selected);
		if (mUserStationPreferences.contains(tagId) == false) {
			mUserStationPreferences.add(tagId);
		} else {
            int i = mUserStationPreferences.indexOf(tagId);
            TagId current = (TagId)mUserStationPreferences.get(i);
			current.Enabled = selected;
			mUserStationPreferences.remove(tagId);
		}
	}

	/**
	 * Pending choice first, then stored flags, where Flag true means included, so selected is its
	 * negation; an id missing from non-empty stored flags reads as false. With no stored flags the
	 * ChannelData default map decides.
	 */
	@Override
	public boolean listItemIsSelected(long id) {
		boolean selected = false;

		for (TagId tagId : mUserStationPreferences) {
			if (tagId.Id == id) {
				selected = tagId.Enabled;
				return selected;
			}
		}

		if(mStationCategoriesPrefrences != null && mStationCategoriesPrefrences.size() > 0)
		{
			for (StationCategoriesIdFlag cat : mStationCategoriesPrefrences) {
				if (cat.Id == id) {
					selected = !cat.Flag;
					break;
				}
			}
		}
		else
		{
			
			selected = ChannelData.stationCategories.get(id);
			
		}
		return selected;
	}
	
	/**
	 * Updates ChannelData first, then records the pending change, then refreshes the category list
	 * on the UI thread.
	 */
	public void updateStationCategoriesPreference (Long id, boolean isTrue) {
		ChannelData.updateLineUpPreference(id, isTrue);
		
		listItemSelected(id, isTrue);
		
		
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				if (mStationCategoryAdapter != null) {
					mStationCategoryAdapter.notifyDataSetChanged();
				}	
				mListView.invalidate();
			}
		});
	}

	/**
	 * Applies one hidden flag to several stations while keeping each station's current favourite
	 * state, taken from its pending entry or from favoriteItemIsSelected.
	 */
	public void updateChannelsPreference (List<Station> ids, boolean isTrue) {
		TagChannelId tagId = null;
		
		for (Station station : ids) {
			
			if (mChannelsPreferences.get(station.Id) != null) {
				tagId = mChannelsPreferences.get(station.Id);
                listItemSelected(station, isTrue,tagId.favEnabled);
			}
			else {
				
				listItemSelected(station, isTrue,favoriteItemIsSelected(station.Id));				
			}
		}

		mContext.runOnUiThread(new Runnable() {
			public void run() {
				if (mChannelsAdapter != null) {
					mChannelsAdapter.notifyDataSetChanged();
				}
				 mChannelsList.invalidate();
			}
		});
	}
	
}
