/*
 * Shows a paged channel grid. Each row holds a station's name or logo, a favorite toggle, an
 * optional removal checkbox, and that station's airings laid across a 30-minute window, each with
 * a pixel width in proportion to its duration. getView draws the rows from the base adapter and
 * queues stations and programs it lacks; a timer task registered in the constructor reloads and
 * fetches them. The trash button turns on removal mode: checked stations collect in mGridList, and
 * Done sends them through setStationsForUser, then refreshes through updateFilterView, refreshData
 * and updateTimeRange. Moving left or right shifts the window start by GRID_DURATION, and the
 * start can't go before the current half-hour slot.
 */
package com.talralin.android.mobile.ui.grid.list;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Station;
import com.talralin.android.api.model.StationAirings;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.api.model.persistance.DataRefreshManager;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.ui.grid.DashboardBaseGridView;
import com.talralin.android.ui.grid.GridListener;
import com.talralin.android.utility.TextHelpers;
import com.talralin.android.utility.UIHelpers;
import com.github.droidfu.widgets.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class DashboardGridView extends DashboardBaseGridView implements GridListener {
	private static String LOG_TAG = DashboardGridView.class.getName();
	public static Long DEFAULT_AIRING_REQUEST_INTERVAL = 90000L;
	/**
	 * Page size passed to channelActivity.onClickStart and adapter.reload when a row needs data.
	 */
	protected static int ITEMS_PER_PAGE = 12;
	private static long GRID_DURATION = 1800000; // 30 minutes grid
	/**
	 * Fallback logo crop size, used when the stationInfo layout params are missing.
	 */
	private static int STATION_IMAGE_LENGTH = 8;
	private static final String REFRESH_TASK_ID = "check for programs and stations to load";

	private Activity mContext;
	/**
	 * Stations whose removal checkbox is checked. Only true is ever put, and unchecking removes
	 * the key. Every end or submit of removal mode replaces the map, so selections never carry
	 * over.
	 */
	private HashMap<Station, Boolean> mGridList;
	private Button mStationTrash;
	private Button mDoneTrash;
	private Button mCancelTrash;
	private ListView contentView;
	private RelativeLayout mGridLoading, mAllSuggesedMsg;
	private LinearLayout mFavoritesMsg;

	/**
	 * Width of the left station column: 77sp turned into pixels. With a 1080px screen at scale 3
	 * this is 231px, which leaves an mRowWidthPx of 849px for the 30-minute span.
	 */
	private float mAiringOffsetPx;
	private int mRowWidthPx;
	private Button mRemoveFilterButton;
	/**
	 * getView shows the removal checkboxes only while this is true.
	 */
	private boolean isTrash = false;
	/**
	 * When true, updateFilterView shows the loading spinner and hides the list and both messages
	 * before it reloads.
	 */
	public boolean isRefresh = false;
	public Long filterId = 0L;
	/**
	 * Copy of filterGrid; when set, a completed favorite change reloads the grid.
	 */
	private boolean isFav = false;
	private RelativeLayout.LayoutParams favoriteChannelParam;
	private ChannelsActivity channelActivity;

	public DashboardGridView(ChannelsActivity context, boolean filterGrid, int columns, LinearLayout timeLayout) {
		super(context.getActivity(), filterGrid, -1, timeLayout, R.color.timetextfg, columns,
				R.layout.dashboard_grid_view, R.id.gridContentList, R.layout.grid_row, R.layout.loading, R.id.loadingContainer,
				R.id.PROGRAM_ID_TAG);

		mContext = context.getActivity();
		channelActivity = context;
		isFav = filterGrid;
		// The list itself takes no focus and blocks its children's focus, so key focus is left to
		// the per-row buttons and airing cells that getView makes focusable.
		contentView = ((ListView) rootLayout.findViewById(R.id.gridContentList));
		contentView.setFocusable(false);
		contentView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		adapter.setAllowVariableLength(true);
		contentView.setAdapter(adapter);

		DisplayMetrics dm = new DisplayMetrics();
		context.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		mAiringOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 77, dm);
		mRowWidthPx = (int) (dm.widthPixels - mAiringOffsetPx);

		mGridList = new HashMap<Station, Boolean>();

		mGridLoading = (RelativeLayout) rootLayout.findViewById(R.id.grid_loading);
		mGridLoading.setVisibility(View.VISIBLE);
		mStationTrash = (Button) rootLayout.findViewById(R.id.trash_button);
		mDoneTrash = (Button) rootLayout.findViewById(R.id.done_button);
		mCancelTrash = (Button) rootLayout.findViewById(R.id.cancel_button);

		// The favorites-only grid never offers station removal.
		if (favoriteStationsOnly) {
			mStationTrash.setVisibility(View.GONE);
		}

		mFavoritesMsg = (LinearLayout) rootLayout.findViewById(R.id.favorit_channel_msg);
		TextView noFilterText = (TextView) rootLayout.findViewById(R.id.fav_msg_text);
		noFilterText.bringToFront();

		mAllSuggesedMsg = (RelativeLayout) rootLayout.findViewById(R.id.filter_msg);
		mRemoveFilterButton = (Button) rootLayout.findViewById(R.id.filter_remove_button);

		// The timer task reloads the stations and fetches the programs that rows queued through
		// addStationToReload and addProgramToFetch. One grid shows at a time: the task of the grid
		// before this one stops.
		DataRefreshManager.cancelDataRefresh(REFRESH_TASK_ID);
		DataRefreshManager.registerDataRefresh(100L, 1000L, REFRESH_TASK_ID,
				new DataRefreshManager.DataRefreshListener() {
					@Override
					public void onDataRefreshTaskCompleted() {
					}
				}, new TimerTask() {
					@Override
					public void run() {
						// DashboardGridView.super is needed inside the anonymous TimerTask.
						// Stations queued by getView are reloaded before the programs queued by
						// bind are fetched.
						DashboardGridView.super.reloadStations();
						DashboardGridView.super.fetchMissingPrograms();
					}
				});

		// Cancel leaves removal mode; setChannelBlack throws away all checked stations.
		mCancelTrash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isTrash = false;
				isRefresh = false;
				setChannelBlack(false);
			}
		});

		mDoneTrash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isTrash = false;
				isRefresh = false;
				// With nothing checked, Done acts like Cancel. Otherwise the list and messages
				// give way to the spinner until the server call returns.
				if (mGridList.size() != 0) {
					mGridLoading.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.GONE);
					mFavoritesMsg.setVisibility(View.GONE);
					mAllSuggesedMsg.setVisibility(View.GONE);
					setStationForuser();
				} else {
					setChannelBlack(false);
				}
			}
		});

		mStationTrash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isTrash = true;
				setChannelBlack(true);
			}
		});

	}

	/**
	 * Swaps the trash button for Done and Cancel (or back). notifyDataSetChanged makes getView
	 * redraw the rows with or without checkboxes, so isTrash must be set before this call.
	 */
	private void setChannelBlack(boolean isFlag) {
		mStationTrash.setVisibility(isFlag ? View.GONE : View.VISIBLE);
		mDoneTrash.setVisibility(isFlag ? View.VISIBLE : View.GONE);
		mCancelTrash.setVisibility(isFlag ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		mGridList = new HashMap<Station, Boolean>();
	}

	/**
	 * Splits the checked map by value into the two lists sent to the server. The map is cleared
	 * before the request, so the next removal session starts empty. When the request completes, UI
	 * work is posted to the UI thread: isRefresh is set so updateFilterView shows the spinner, and
	 * the trash button comes back.
	 */
	private void setStationForuser() {
		List<Station> blackList = new ArrayList<Station>();
		List<Station> whiteList = new ArrayList<Station>();
		for (Map.Entry<Station, Boolean> entry : mGridList.entrySet()) {
			if (entry.getValue()) {
				blackList.add(entry.getKey());
			} else {
				whiteList.add(entry.getKey());
			}
		}
		mDoneTrash.setVisibility(View.GONE);
		mCancelTrash.setVisibility(View.GONE);
		mGridList = new HashMap<Station, Boolean>();
		TalraLinClient.getInstance().setStationsForUser(blackList, whiteList)
				.beginExecute(new TalraLinClient.DefaultApiCallbackHandler<List<Station>>() {
					@Override
					public void onCompletedHandler(List<Station> result) {
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isRefresh = true;
								mStationTrash.setVisibility(View.VISIBLE);
								updateFilterView();
							}
						});
					}
				});
	}

	@Override
	protected void showLoadingImage() {
		// Posted to the UI thread because loads may call this from other threads. The null check
		// covers calls made before the constructor assigns the field.
		if (mGridLoading != null) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGridLoading.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	protected void hideLoadingImage() {
		if (mGridLoading != null) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// INVISIBLE rather than GONE keeps the spinner's layout space.
					mGridLoading.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	public void updateFilterView() {
		if (isRefresh) {
			mGridLoading.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
			mFavoritesMsg.setVisibility(View.GONE);
			mAllSuggesedMsg.setVisibility(View.GONE);
		}
		refreshData();
	}

	public void refreshData() {
		// Reloading the grid's data is done by recomputing the base grid's time range.
		super.updateTimeRange();
	}

	/**
	 * Moves back one slot only if the new start is not earlier than the current epoch-aligned half
	 * hour. At 10:47 that slot is 10:30: a start of 11:00 moves to 10:30 and returns true, but a
	 * start of 10:30 stays and returns false.
	 */
	@Override
	public boolean onMoveLeft(View currentView) {
		boolean moved = false;
		long startTime = super.getStartTime();
		startTime -= GRID_DURATION;
		long currentInterval = System.currentTimeMillis() / GRID_DURATION * GRID_DURATION;
		if (startTime >= currentInterval) {
			super.setStartTime(startTime);
			moved = true;
		}
		return moved;
	}

	/**
	 * Moving right has no upper bound and always reports a move.
	 */
	@Override
	public boolean onMoveRight(View currentView) {
		super.setStartTime(getStartTime() + GRID_DURATION);
		super.onMoveRight();
		return true;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			redraw();
		}
	}

	/**
	 * A loaded grid with zero rows passes 0, which shows the empty message.
	 */
	@Override
	public void redraw() {
		// while nothing has been loaded yet, pass Integer.MAX_VALUE so the empty message is not shown
		int filterVisibility = adapter.getCount() == 0 && !adapter.getHasAllData() ? Integer.MAX_VALUE : adapter.getCount();
		filterVisibility(filterVisibility);
		super.redraw();
	}

	/**
	 * Shows the favorites message in the favorites-only grid, else the filter message. Its remove
	 * button clears the filter through ListingsAcitivity.mListener and then reloads. The click
	 * listener is set again on each call.
	 */
	private void setFilterContent() {
		if (favoriteStationsOnly) {
			mFavoritesMsg.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		} else {
			mAllSuggesedMsg.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
			mRemoveFilterButton.bringToFront();
			if (mRemoveFilterButton != null) {
				mRemoveFilterButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ListingsAcitivity.mListener.onRemoveClick();
						updateFilterView();
					}
				});
			}
		}
	}

	/**
	 * Builds one row. Recycled row views keep their old content, so the name, number and logo are
	 * reset first. sars is null while the row's page isn't loaded; such a row gets one empty slot
	 * and triggers a reload of its page.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_row, null, false);
		}

		LinearLayout airingHost = (LinearLayout) convertView.findViewById(R.id.airing_host);
		StationAirings sars = adapter.getItem(position);
		TextView stationName = (TextView) convertView.findViewById(R.id.station_name);
		TextView channelNo = (TextView) convertView.findViewById(R.id.channel_no);
		ImageButton favoriteChannelButton = (ImageButton) convertView.findViewById(R.id.favoriteChannel);
		final CheckBox removeChannel = (CheckBox) convertView.findViewById(R.id.channelremove_button);

		// Every screen size class gets the same 80 by 88 size for the favorite button.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			favoriteChannelParam = new RelativeLayout.LayoutParams(ViewHelpers.getPX(mContext, 80), ViewHelpers.getPX(
					mContext, 88));
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			favoriteChannelParam = new RelativeLayout.LayoutParams(ViewHelpers.getPX(mContext, 80), ViewHelpers.getPX(
					mContext, 88));
			break;
		default:
			favoriteChannelParam = new RelativeLayout.LayoutParams(ViewHelpers.getPX(mContext, 80), ViewHelpers.getPX(
					mContext, 88));
			break;
		}
		favoriteChannelButton.setLayoutParams(favoriteChannelParam);
		favoriteChannelButton.setFocusableInTouchMode(false);
		favoriteChannelButton.setFocusable(true);
		WebImageView stationImageView = (WebImageView) convertView.findViewById(R.id.stationImageView);
		stationImageView.setVisibility(View.GONE);

		stationName.setText("");
		channelNo.setText("");

		if (adapter.getCount() > 0) {
			final Station station = sars != null ? sars.Station : null;
			if (station != null) {
				if (isTrash) {
					removeChannel.setVisibility(View.VISIBLE);
					// Checkbox state and listener are set in a posted runnable from mGridList, so
					// a recycled row shows this station's selection and not the one before it.
					removeChannel.post(new Runnable() {
						@Override
						public void run() {
							if (mGridList.containsKey(station)) {
								removeChannel.setChecked(mGridList.get(station));
							} else {
								removeChannel.setChecked(false);
							}
							removeChannel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (removeChannel.isChecked()) {
										mGridList.put(station, true);
									} else {
										mGridList.remove(station);
									}
								}
							});
						}
					});
				} else {
					removeChannel.setVisibility(View.GONE);
				}

				stationName.setText(station.Affiliate != null ? station.Affiliate.ShortName : station.ShortName);
				// Shows the first channel's number without leading zeros ("007" shows as "7"); a
				// station without channels shows its position plus one, so row 0 shows "1".
				channelNo.setText(station.Channels.size() > 0 ? TextHelpers.TrimLeadingZeros(station.Channels.get(0).Number)
						: String.valueOf(position + 1));

				// A station counts as a favorite by its own flag or by being in the client's
				// cached favorite IDs.
				boolean isFav = false;
				if ((station != null && (station.getIsFavorite() || TalraLinClient.getInstance().getCachedFavoriteStations()
						.containsKey(new Long(station.Id))))) {
					isFav = true;
				} else {
					isFav = false;
				}

				RelativeLayout stationInfoLayout = (RelativeLayout) convertView.findViewById(R.id.stationInfo);
				RelativeLayout.LayoutParams stationInfoLayoutParam = null;
				if (stationInfoLayout != null) {
					stationInfoLayoutParam = (RelativeLayout.LayoutParams) stationInfoLayout.getLayoutParams();
					// Favorites align the station info's right edge to the favorite button; others
					// align its left edge. setFavorite applies the same rule when the user
					// toggles.
					if (isFav) {
						stationInfoLayoutParam.addRule(RelativeLayout.ALIGN_LEFT, 0);
						stationInfoLayoutParam.addRule(RelativeLayout.ALIGN_RIGHT, R.id.favoriteChannel);
					} else {
						stationInfoLayoutParam.addRule(RelativeLayout.ALIGN_LEFT, R.id.favoriteChannel);
						stationInfoLayoutParam.addRule(RelativeLayout.ALIGN_RIGHT, 0);
					}
					stationInfoLayout.setLayoutParams(stationInfoLayoutParam);
				}

				// The logo crop size is the station info width minus 4, or STATION_IMAGE_LENGTH
				// when the layout has no stationInfo.
				int len = stationInfoLayoutParam != null ? (stationInfoLayoutParam.width - 4) : STATION_IMAGE_LENGTH;
				// When a 30x30 logo URL exists, the logo replaces the station name text.
				if (stationImageView != null && !TextHelpers.isNullOrEmpty(sars.Station.getImageUrl(30, 30))) {
					stationImageView.setImageUrl(sars.Station.getImageUrl(30, 30));
					stationImageView.setScaleType(ImageView.ScaleType.CENTER);
					stationImageView.setImageLoaderHandler(stationImageView.new CropImageLoaderHandler(len, len, true,
							4));
					stationImageView.loadImage();
					stationImageView.setVisibility(View.VISIBLE);
					stationName.setVisibility(View.GONE);
				} else {
					stationImageView.setVisibility(View.GONE);
					stationName.setVisibility(View.VISIBLE);
				}
				favoriteChannelButton.setBackgroundResource(isFav ? R.drawable.channel_fav_on : R.drawable.channel_fav_off);
				// The tag carries the row's StationAirings, so setFavorite can read it from the
				// clicked button alone.
				favoriteChannelButton.setTag(R.id.GRID_STATION_AIRING_TAG, sars);
				final RelativeLayout channelContainer = (RelativeLayout) convertView.findViewById(R.id.channel_container);
				final RelativeLayout selectedView = (RelativeLayout) convertView.findViewById(R.id.selectedStation);
				selectedView.setVisibility(View.GONE);
				/* end stationbox */

				// set it as favorite station
				favoriteChannelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setFavorite(v);
					}
				});

				favoriteChannelButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							selectedView.setVisibility(View.VISIBLE);
							selectedView.getParent().bringChildToFront(selectedView);
						} else {
							channelContainer.setBackgroundColor(getResources().getColor(android.R.color.black));
							selectedView.setVisibility(View.GONE);
						}
					}
				});
			}

		}

		// Keeps only the first airing for each AirTime. Two airings both starting at 20:00 draw as
		// one cell.
		HashSet<Long> airTime = new HashSet<Long>();
		ArrayList<Airing> airings = new ArrayList<Airing>();
		if (sars != null) {
			for (Airing airing : sars.Airings) {
				if (airTime.add(airing.AirTime)) {
					airings.add(airing);
				}
			}
		}

		// Build the airings
		int numVisible = 0;
		long start = super.getStartTime();
		long end = super.getEndTime();

		// First draw any existing airings
		for (int i = 0; i < airings.size(); i++) {
			Airing airing = airings.get(i);
			if (airing.AirTime < end && airing.EndTime > start) {
				// the airing is within the time range of the grid, so add the
				// airing to the list

				if (airing.AirTime > start) {
					// Make a placeholder airing from start to the
					// beginning of the airing
					View v = getOrCreateView(airingHost, numVisible++);
					bind(v, ReallyEmpty, position);
					setWeight(v, start, airing.AirTime);
				}

				View v = getOrCreateView(airingHost, numVisible++);
				v.setTag(airing);
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				// Only airings with a positive ProgramId open the metadata view; any exception is
				// logged, not thrown.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Airing airing = (Airing) v.getTag();
						try {
							if (airing.ProgramId > 0) {
								ViewHelpers.showMetaDataView(mContext, airing);
							}
						} catch (Exception e) {
							Logger.Log.logException(LOG_TAG, e);
						}
					}
				});
				bind(v, airing, position);
				setWeight(v, Math.max(start, airing.AirTime), airing.EndTime);
				start = airing.EndTime;
			}
		}

		// Hide the ones we won't use
		for (int i = numVisible; i < airingHost.getChildCount(); i++) {
			View v = airingHost.getChildAt(i);
			v.setVisibility(View.GONE);
		}

		// If the airings don't reach the window's end, an Empty slot fills the rest. The activity
		// is told the row's position, and the station is queued for the timer task to reload.
		if (start < end) {
			// Finally add empty slots to fill in the grid if needed

			View v = getOrCreateView(airingHost, numVisible++);
			bind(v, Empty, position);
			setWeight(v, start, end);
			channelActivity.onClickStart(position, ITEMS_PER_PAGE);

			if (sars != null) {
				super.addStationToReload(sars.Station);
			}
		}

		if (sars == null) {
			adapter.reload(position, ITEMS_PER_PAGE);
		}
		return convertView;
	}

	/**
	 * Reuses child i or inflates a new cell with weight 0; setWeight later sets its pixel width.
	 * Focus and click handling are cleared, so a reused cell keeps no old airing's handler;
	 * getView turns them on again only for real airings. The first cell has no divider.
	 */
	private View getOrCreateView(LinearLayout layout, int i) {
		View v;
		if (layout.getChildCount() <= i) {
			v = inflater.inflate(R.layout.airing, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.weight = 0f;
			v.setLayoutParams(lp);
			layout.addView(v);
			TextView airingStation = (TextView) v.findViewById(R.id.airing_station);
			airingStation.setVisibility(View.GONE);
		} else {
			v = layout.getChildAt(i);
		}

		ImageView gridDivider = (ImageView) v.findViewById(R.id.gridDivider);
		if (gridDivider != null) {
			if (i != 0)
				gridDivider.setVisibility(View.VISIBLE);
			else
				gridDivider.setVisibility(View.GONE);
		}

		v.setFocusable(false);
		v.setFocusableInTouchMode(false);
		v.setOnClickListener(null);
		return v;
	}

	/**
	 * Flips the station's Favorite flag, with null taken as not a favorite. The button and layout
	 * change at once; the callback then notifies gridListener, reloads a favorites grid, and
	 * updates the favorites message. An analytics event is sent only when adding a favorite.
	 */
	public void setFavorite(View v) {
		StationAirings sars = (StationAirings) v.getTag(R.id.GRID_STATION_AIRING_TAG);
		if (sars != null) {
			boolean newIsFavorite = false;
			if (sars.Station.Favorite == null) {
				newIsFavorite = true;
			} else {
				newIsFavorite = !sars.Station.Favorite;
			}

			ImageButton favoriteChannelButton = (ImageButton) v;
			favoriteChannelButton.setSelected(newIsFavorite);

			if (favoriteChannelButton.isSelected()) {
				favoriteChannelButton.setBackgroundResource(R.drawable.channel_fav_on);
			} else {
				favoriteChannelButton.setBackgroundResource(R.drawable.channel_fav_off);
			}

			if (v.getParent() instanceof RelativeLayout) {
				RelativeLayout parentView = (RelativeLayout) v.getParent();
				RelativeLayout stationInfoLayout = (RelativeLayout) parentView.findViewById(R.id.stationInfo);
				if (stationInfoLayout != null) {
					RelativeLayout.LayoutParams stationInfoLayoutParam = (RelativeLayout.LayoutParams) stationInfoLayout
							.getLayoutParams();
					if (newIsFavorite) {
						stationInfoLayoutParam.addRule(RelativeLayout.ALIGN_LEFT, 0);
						stationInfoLayoutParam.addRule(RelativeLayout.ALIGN_RIGHT, R.id.favoriteChannel);
					} else {
						stationInfoLayoutParam.addRule(RelativeLayout.ALIGN_LEFT, R.id.favoriteChannel);
						stationInfoLayoutParam.addRule(RelativeLayout.ALIGN_RIGHT, 0);
					}
					stationInfoLayout.setLayoutParams(stationInfoLayoutParam);
				}
			}
			if(favoriteChannelButton.isSelected()){
			Apsalar.event("add_favorite_station","stationId",sars.Station.Id);}
			sars.Station.setIsFavorite(favoriteChannelButton.isSelected(), new TalraLinClient.DefaultApiCallbackHandler<Boolean>() {
				@Override
				public void onCompletedHandler(Boolean result) {
					if (gridListener != null) {
						gridListener.onFavoritesChanged();
						if (isFav) {
							updateFilterView();
						}
						setFavoritesText();
					}
				}
			});
		}
	}

	/**
	 * Clears the badges the cell held before. Without a loaded program, the airing and its title
	 * and badge views are queued so a later fetch can fill them.
	 */
	private void bind(View v, Airing airing, int position) {
		v.setVisibility(View.VISIBLE);
		TextView airingTitleView = (TextView) v.findViewById(R.id.airing_title);
		ImageView newImageView = (ImageView) v.findViewById(R.id.newImage);
		newImageView.setVisibility(View.GONE);
		ImageView hdImageView = (ImageView) v.findViewById(R.id.hdImage);
		hdImageView.setVisibility(View.GONE);

		Program program = airing.getProgram();
		if (program != null) {
			airingTitleView.setText(UIHelpers.determineBestShowName(airing.SeriesName, program, airing));
			if (airing.getProgram().isNew()) {
				newImageView.setVisibility(View.VISIBLE);
			}
		} else {
			super.addProgramToFetch(airing.ProgramId, airing, newImageView, airingTitleView);
		}
	}

	/**
	 * Clamps the range to the window and turns it into a share of mRowWidthPx. 10 minutes of a
	 * 30-minute window on an 849px row gives 283px.
	 */
	private void setWeight(View v, long start, long end) {
		start = Math.max(start, super.getStartTime());
		end = Math.min(end, super.getEndTime());
		long duration = end - start;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		lp.width = (int) ((duration / (float) (super.getEndTime() - super.getStartTime())) * mRowWidthPx);
		lp.weight = 0f;
		v.setLayoutParams(lp);
	}

	/**
	 * Posted to the UI thread. A size of 0 shows the empty message; any other size shows the list
	 * but leaves the messages as they were.
	 */
	public void filterVisibility(final int size) {
		if (mContext != null) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (size == 0) {
						setFilterContent();
					} else {
						contentView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	private void setFavoritesText() {
		// Shows the favorites message only in a favorites-only grid whose user has favorites, with
		// all data loaded and no rows.
		if (favoriteStationsOnly && super.getHasFavorites() && adapter.getCount() == 0 && adapter.getHasAllData()) {
			mFavoritesMsg.setVisibility(View.VISIBLE);
			mFavoritesMsg.bringToFront();
		} else if (mFavoritesMsg != null) {
			mFavoritesMsg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer task so it no longer reloads data for a destroyed grid.
		DataRefreshManager.cancelDataRefresh(REFRESH_TASK_ID);
	}

	@Override
	public void onFavoritesChanged() {
		super.onFavoritesChanged();
	}

	@Override
	public void onFavoritesChanged(Long stationId) {
		super.onFavoritesChanged();
	}

}
