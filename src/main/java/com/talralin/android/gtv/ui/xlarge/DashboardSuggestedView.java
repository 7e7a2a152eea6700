/*
 * Shows a dashboard panel of suggested items. A narrow column of row numbers sits on the left,
 * followed by one column for each 30-minute time slot. startTimeOffset is the start of the
 * leftmost slot, and rowOffset is the first item index on the current page. Left and right keys at
 * the edge columns shift every slot by the full column count, and up, down and page keys move
 * rowOffset a page at a time. Each SuggestedView fills its rows from its adapter, which loads
 * lists from the client cache or the network on background threads. All view changes are posted
 * back to this view's thread, and both offsets are read and written from the UI thread and from
 * worker threads.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.gtv.R;
import com.talralin.android.api.model.persistance.DataRefreshManager;
import com.talralin.android.gtv.utility.ViewHelpers;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.EventHelpers;
import com.talralin.android.utility.InputKeyDeterminer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

/**
 * A class that renders the suggested information on the dashboard of the xlarge layout
 * 
 */
public class DashboardSuggestedView extends FrameLayout implements DashboardItemInterface, View.OnKeyListener {
	private static String LOG_TAG = DashboardSuggestedView.class.getName();

	private Dashboard dashboard;
	private LinearLayout contentView;

	private Activity mContext;
	private LayoutInflater inflater;
	/**
	 * Left column whose labels are redrawn with the same rowOffset as the item columns, so each
	 * number matches its row.
	 */
	private NumbersView numbersView;

	protected TimerTask mRefreshDataTask;
	/**
	 * Count of time-slot columns; the constructor argument replaces this default.
	 */
	private int numberOfSuggestedColumns = 1;
	/**
	 * Rows per page; every column and the numbers view render exactly this many item rows below
	 * their header.
	 */
	private int numberOfItemsToSuggest = 8;
	/**
	 * Absolute index of the first item on the current page; it moves in steps of
	 * numberOfItemsToSuggest, for example 0, 8, 16.
	 */
	private int rowOffset = 0;

	/**
	 * Start of the leftmost slot, aligned to a 30-minute boundary; refresh threads, startup
	 * threads and key handlers all change it.
	 */
	private long startTimeOffset = getStartTime();
	/**
	 * Set by the first setSelected(true); the startup thread redraws only when it is already set.
	 */
	private boolean loaded = false;
	private InputKeyDeterminer inputKeyDeterminer;

	/**
	 * One column per slot, left to right; the list index is the column number used by requestFocus
	 * and getSelectionColumn.
	 */
	private List<SuggestedView> suggestedViews;

	/**
	 * The dashboard serves as the activity context, the source of the inflater and the target for
	 * navigation keys that this view does not use.
	 */
	public DashboardSuggestedView(final Dashboard dashboard, final int columns) {
		super(dashboard);
		this.numberOfSuggestedColumns = columns;

		this.mContext = dashboard;
		this.dashboard = dashboard;

		// onKey offers each key to this determiner first.
		this.inputKeyDeterminer = new InputKeyDeterminer(this);

		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The frame and the horizontal content row share these params, so both fill the parent.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(layoutParams);

		contentView = new LinearLayout(getContext());
		contentView.setOrientation(LinearLayout.HORIZONTAL);
		contentView.setLayoutParams(layoutParams);
		addView(contentView);

		// Runs last because it needs contentView and the inflater set up above.
		buildViews();
	}

	@Override
	public boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
		boolean handled = false;

		// Keys not consumed by the determiner are forwarded to the dashboard if they navigate it
		if (!inputKeyDeterminer.onKey(view, keyCode, keyEvent) && dashboard.getIsDashboardNavigationKey(keyCode)) {
			handled = dashboard.onKey(view, keyCode, keyEvent);
		}

		return handled;
	}

	/**
	 * Column ii covers [startTimeOffset + ii*30min, that + 30min - 1], an inclusive end one
	 * millisecond before the next slot starts; with a start at 18:00 the columns are 18:00 to
	 * 18:29:59.999, 18:30 to 18:59:59.999, and so on.
	 */
	private void buildViews() {
		numbersView = new NumbersView(getContext());
		// The numbers view takes child index 0, which is why the columns are added at ii + 1.
		contentView.addView(numbersView, 0);

		this.suggestedViews = new ArrayList<SuggestedView>();
		long start = startTimeOffset;
		for (int ii = 0; ii < this.numberOfSuggestedColumns; ii++) {
			SuggestedView sv = new SuggestedView(getContext(), this, start, (start + getItemDuration()) - 1);

			start += DashboardSuggestedView.getItemDuration();
			contentView.addView(sv, ii + 1);
			suggestedViews.add(sv);
		}

		TimerTask refreshDataTask = new TimerTask() {
			@Override
			public void run() {
				// The work runs on its own thread rather than the refresh timer's. The range is
				// reset only when the leftmost slot has fallen behind the current 30-minute block.
				// A range the user has paged ahead to satisfies startTimeOffset >= getStartTime()
				// and is kept, but updateTimeRange and redraw still run.
				Thread thread = new Thread() {
					@Override
					public void run() {
						// If the time is later than our range
						if (startTimeOffset < getStartTime()) {
							// Just change our range
							startTimeOffset = getStartTime();
							// Drop each column's list so the new range is loaded
							for (SuggestedView suggestedView : suggestedViews) {
								// Clearing matters because setTimeRange adopts a cached list only
								// while the adapter's list is null.
								suggestedView.clearData();
							}
						}

						// Change our time range
						updateTimeRange();

						// And redraw
						redraw();
					}
				};
				// Start thread
				thread.start();
			}
		};

		// Add a signal to DataRefreshManager that will refresh our time-based
		// data
		DataRefreshManager.registerForNewShowTimeDataRefresh(refreshDataTask);

		// On start, update our time range and redraw
		Thread thread = new Thread() {
			@Override
			public void run() {
				// The columns were built with these same ranges, so setTimeRange changes nothing
				// here unless startTimeOffset moved in the meantime.
				updateTimeRange();

				// If we're already loaded (i.e. this screen is currently used)
				if (loaded) {
					// To redraw
					redraw();
				}
			}
		};
		thread.start();
	}

	/**
	 * Gives each column its slot from startTimeOffset. Every caller shown runs it off the UI
	 * thread, and a changed range can trigger a cache read in setTimeRange.
	 */
	private void updateTimeRange() {
		long start = startTimeOffset;

		for (SuggestedView view : suggestedViews) {
			view.setTimeRange(start, (start + getItemDuration()) - 1);
			start += DashboardSuggestedView.getItemDuration();
		}
	}

	/**
	 * Determine which column is selected
	 * 
	 * @return Column, or -1 for none
	 */
	private int getSelectionColumn() {
		// Returns the first column that has a focused item row, or -1 when focus is elsewhere, for
		// example on a header or outside this panel.
		int column = 0;
		for (SuggestedView view : suggestedViews) {
			if (-1 != view.getSelectionRow()) {
				return column;
			}
			column++;
		}
		return -1;
	}

	/**
	 * Determines which row is selected
	 * 
	 * @return Row, or -1 for none
	 */
	private int getSelectionRow() {
		// Returns the row within the page (0 to numberOfItemsToSuggest - 1), not the absolute item
		// index, which would be rowOffset plus this value.
		int selectedRow = -1;
		for (SuggestedView view : suggestedViews) {
			if (-1 != view.getSelectionRow()) {
				selectedRow = view.getSelectionRow();
				break;
			}
		}

		return selectedRow;
	}

	@Override
	public void requestFocus(final int row, final int column) {
		// A column index past the end of the list is ignored. If the target row has not been built
		// yet, the column remembers it and focuses it later while binding rows.
		Logger.Log.v(LOG_TAG, "Requesting focus to %d, %d", row, column);
		if (suggestedViews != null && suggestedViews.size() > column) {
			SuggestedView view = suggestedViews.get(column);
			view.requestFocusToItem(row);
		}
	}

	@Override
	public boolean onMoveLeft(final View view) {
		// Acts only from the leftmost column and shifts back by all columns at once. With 3
		// columns and a start of 19:30, the new start is 18:00, which is accepted only if it is
		// not before the current block, so paging never reaches past slots.
		int selectedColumn = getSelectionColumn();

		if (selectedColumn == 0) {
			// Calculate the resultant time range
			long newStartTimeOffset = startTimeOffset - DashboardSuggestedView.getItemDuration()
					* numberOfSuggestedColumns;

			// If our start time is in a valid range
			if (newStartTimeOffset >= getStartTime()) {
				// Set us to loading
				setToLoading();
				// Use our new range
				startTimeOffset = newStartTimeOffset;
				// Reload data immediately
				final int selectionRow = getSelectionRow();
				// Focus is requested now and again after already-queued UI work runs; the column
				// reached is the rightmost one, because moving left past column 0 lands on the
				// previous range's last slot.
				requestFocus(selectionRow, numberOfSuggestedColumns - 1);
				post(new Runnable() {
					@Override
					public void run() {
						requestFocus(selectionRow, numberOfSuggestedColumns - 1);
					}
				});
				Thread thread = new Thread() {
					@Override
					public void run() {
						updateTimeRange();
						redraw();
					}
				};
				// Get the data
				thread.start();
				// Consumed. Otherwise false is returned and the caller applies its normal left
				// movement.
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onMoveRight(final View view) {
		boolean result = false;
		// There is no upper bound on time: from the rightmost column the range always advances by
		// all columns, for example 18:00 becomes 19:30 with 3 columns.
		int selectedColumn = getSelectionColumn();

		if (selectedColumn == numberOfSuggestedColumns - 1) {
			final int selectionRow = getSelectionRow();
			// Focus wraps to the same row of the first column once the posted work runs.
			post(new Runnable() {
				@Override
				public void run() {
					requestFocus(selectionRow, 0);
				}
			});

			// Calculate the resultant time range
			// Set us to loading
			setToLoading();
			// Use our new range
			startTimeOffset = startTimeOffset + DashboardSuggestedView.getItemDuration() * numberOfSuggestedColumns;

			// The range update and cache reads run off the UI thread; redraw posts the view work
			// back.
			Thread thread = new Thread() {
				@Override
				public void run() {
					updateTimeRange();
					redraw();
				}
			};
			// Get the data
			thread.start();
			result = true;
		}

		return result;
	}

	/**
	 * Returns the start of the current block of 30 minutes
	 * 
	 * @return A new time
	 */
	public static long getStartTime() {
		// Integer division drops the part of the current epoch-millisecond time inside its
		// 1,800,000 ms block; for example, 4,000,000 / 1,800,000 = 2, and 2 * 1,800,000 gives
		// 3,600,000.
		long newStartTimeOffset = (System.currentTimeMillis() / (1000 * 60 * 30)) * (1000 * 60 * 30);
		return newStartTimeOffset;
	}

	/**
	 * Returns the duration of an item, in ms
	 */
	public static long getItemDuration() {
		// 1,800,000 ms is computed in int and fits without overflow before widening to long.
		return 1000 * 60 * 30;
	}

	// Fetch Recommendable data
	private void fetchData() {
		// Nothing to do here since everything is done from SuggestedView
	}

	@Override
	public void refresh() {

	}

	/**
	 * Sets all suggestion items to Loading status
	 */
	private void setToLoading() {
		// The numbers take the new rowOffset at once. The columns show loading text, drop click
		// listeners and clear their lists, so the next redraw rebinds and fetches.
		numbersView.redraw(rowOffset);

		for (SuggestedView suggestedView : suggestedViews) {
			suggestedView.setToLoading();
			suggestedView.clearData();
		}
	}

	/**
	 * Posting lets background threads call this. rowOffset is read when the runnable runs, not
	 * when it is posted.
	 */
	private void redraw() {
		post(new Runnable() {
			@Override
			public void run() {
				numbersView.redraw(rowOffset);

				for (SuggestedView suggestedView : suggestedViews) {
					suggestedView.redraw(rowOffset);
				}
			}
		});
	}

	@Override
	public void setSelected(final boolean selected) {
		// The first selection marks the panel loaded, and every selection redraws; deselection
		// changes nothing here.
		super.setSelected(selected);
		if (selected) {
			loaded = true;
			// Redraw
			redraw();
		}
	}

	@Override
	public boolean onSelect(final View view) {
		// Only a LinearLayout is clicked, which fires any listener set by bindToRecommendable; the
		// key is reported handled either way.
		if (view instanceof LinearLayout) {
			view.performClick();
		}
		return true;
	}

	@Override
	public boolean onRequestFocus(final View view) {
		return true;
	}

	@Override
	public boolean onMoveUp(final View view) {
		return onMoveUp(view, false);
	}

	/**
	 * force comes from page up. Without force, focus must be on the top row, and the page never
	 * moves before rowOffset 0, where false lets default handling run. For example, rowOffset 16
	 * becomes 8 with 8 rows, and focus goes to row 7 of the same column.
	 */
	private boolean onMoveUp(final View view, final boolean force) {
		boolean moved = false;

		if (rowOffset != 0) {
			int selectedRow = getSelectionRow();

			if (force || (-1 != selectedRow && selectedRow == 0)) {
				final int selectedColumn = getSelectionColumn();
				rowOffset -= numberOfItemsToSuggest;

				if (!force) {
					post(new Runnable() {
						@Override
						public void run() {
							requestFocus(numberOfItemsToSuggest - 1, selectedColumn);
						}
					});
				}

				setToLoading();
				redraw();
				moved = true;
			}
		}
		return moved;
	}

	@Override
	public boolean onMoveDown(final View view) {
		return onMoveDown(view, false);
	}

	/**
	 * force comes from page down. Without force, focus must be on the bottom row. The key is
	 * reported handled even when no column has more items and the page stays put.
	 */
	private boolean onMoveDown(final View view, final boolean force) {
		boolean handled = false;
		int selectedRow = getSelectionRow();

		if (force || (-1 != selectedRow && selectedRow == numberOfItemsToSuggest - 1)) {
			// Test each column to ensure we have more items
			boolean viewHasMoreItems = false;
			for (SuggestedView suggested : suggestedViews) {
				// getMaxItems is Integer.MAX_VALUE until a column finds its end. If a column found
				// no item at position 12, then 8 + 0 <= 12 allows moving to rowOffset 8, but 8 + 8
				// <= 12 fails there.
				if (numberOfItemsToSuggest + rowOffset <= suggested.getMaxItems()) {
					viewHasMoreItems = true;
					break;
				}
			}

			if (viewHasMoreItems) {
				final int selectedColumn = getSelectionColumn();
				rowOffset += numberOfItemsToSuggest;

				if (!force) {
					post(new Runnable() {
						@Override
						public void run() {
							requestFocus(0, selectedColumn);
						}
					});
					// As in onMoveLeft, focus is requested both now and after queued work, here to
					// the top row.
					requestFocus(0, selectedColumn);
				}

				setToLoading();
				redraw();
			}

			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onPageUp(View view) {
		return onMoveUp(view, true);
	}

	@Override
	public boolean onPageDown(View view) {
		return onMoveDown(view, true);
	}

	/**
	 * Holds one slot: a time header at child 0 and reusable item rows at children 1 to n, bound to
	 * absolute positions offset + row in the adapter's list for this slot.
	 */
	protected class SuggestedView extends RelativeLayout {
		/**
		 * Extra items requested beyond the current page so that the next page may already be
		 * loaded.
		 */
		private static final int EXTRA_ITEMS_TO_PRELOAD = 16;
		private static final int NO_DATA = -2;

		private LinearLayout content;
		private TextView headerText;
		private ImageView loadingView;
		private SuggestedViewAdapter adapter;
		/**
		 * The outer panel; it is hooked onto new rows so their keys reach onKey.
		 */
		private OnKeyListener keyListener;

		/**
		 * Row offset from the last redraw; setTimeRange uses it to size the cache read.
		 */
		private int offset = 0;
		private long start;
		private long end;
		/**
		 * Rows bound as loading and tagged with their position; redrawLoadingViews binds them and
		 * empties the list on the UI thread.
		 */
		private ArrayList<View> viewsToLoad = new ArrayList<View>();
		/**
		 * Pending focus target, -1 when there is none; getView compares it with the position it is
		 * binding.
		 */
		private int focusOffset = -1;
		/**
		 * -1 while unknown; otherwise the largest position found to have no item, and positions at
		 * or past it bind as empty.
		 */
		private int dataLimit = -1;

		public SuggestedView(final Context context, final OnKeyListener keyListener, final long start, final long end) {
			super(context);
			this.start = start;
			this.end = end;
			this.keyListener = keyListener;

			// When no params exist yet, new weighted ones are built; with weight 1 on every column
			// they share the row's width equally.
			MarginLayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			} else {
				layoutParams.width = LayoutParams.MATCH_PARENT;
				layoutParams.height = LayoutParams.MATCH_PARENT;
			}

			((LinearLayout.LayoutParams) layoutParams).weight = 1.0f;
			layoutParams.setMargins(3, 0, 0, 0);
			setLayoutParams(layoutParams);

			content = new LinearLayout(getContext());
			android.widget.RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The same 4dp top margin that NumbersView uses.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources()
					.getDisplayMetrics());

			contentLayoutParams.topMargin = px;
			content.setLayoutParams(contentLayoutParams);
			content.setOrientation(LinearLayout.VERTICAL);
			addView(content);

			adapter = new SuggestedViewAdapter(getContext());
		}

		public void clearData() {
			// With a null list every row rebinds as loading, and setTimeRange may adopt a cached
			// list.
			adapter.setRecommendables(null);
		}

		public int getMaxItems() {
			return (-1 == dataLimit) ? Integer.MAX_VALUE : dataLimit;
		}

		/**
		 * Child index is item + 1 because the header is child 0. A row not built yet is remembered
		 * in focusOffset.
		 */
		public void requestFocusToItem(final int item) {
			if (content.getChildCount() > item + 1) {
				content.getChildAt(item + 1).requestFocus();
				focusOffset = -1;
			} else {
				focusOffset = item;
			}
		}

		/**
		 * Does nothing when the range is unchanged, so repeated refreshes skip the cache. A
		 * changed range reads offset + n + 16 items from the cache, for example 0 + 8 + 16 = 24,
		 * and adopts them only if the adapter holds no list.
		 */
		public void setTimeRange(long newStart, long newEnd) {
			if (start != newStart || end != newEnd) {
				start = newStart;
				end = newEnd;
				// The end of data found for the old range does not apply to the new one
				dataLimit = -1;
				// For each new time range, try to load all data from our cache
				List<Recommendable> recommendables = adapter.reloadFromCache(offset
						+ DashboardSuggestedView.this.numberOfItemsToSuggest + EXTRA_ITEMS_TO_PRELOAD);
				if (recommendables != null && recommendables.size() > 0 && adapter.getRecommendables() == null) {
					adapter.setRecommendables(recommendables);
				}
			}
		}

		/**
		 * Starts at child 1 to skip the header and returns the page row.
		 */
		public int getSelectionRow() {
			for (int ii = 1; ii < content.getChildCount(); ii++) {
				View child = content.getChildAt(ii);
				if (child.isFocused()) {
					return ii - 1;
				}
			}
			return -1;
		}

		/**
		 * Touches only rows already built, so before the first redraw it does nothing.
		 */
		public void setToLoading() {
			for (int ii = 1; ii < content.getChildCount(); ii++) {
				View v = content.getChildAt(ii);
				TextView title = (TextView) v.findViewById(R.id.airing_title);
				title.setText(getContext().getResources().getString(R.string.gtv_loading_suggested_item));

				TextView series = (TextView) v.findViewById(R.id.seriesName);
				series.setText("");

				ImageView newImage = (ImageView) v.findViewById(R.id.newImage);
				ImageView hdImage = (ImageView) v.findViewById(R.id.hdImage);

				newImage.setVisibility(View.GONE);
				hdImage.setVisibility(View.GONE);

				v.setOnClickListener(null);
			}
		}

		/**
		 * Posted because reload calls it from a worker thread or an API callback. A row whose
		 * position is beyond the new list raises dataLimit to that position and shows empty.
		 */
		public void redrawLoadingViews() {
			DashboardSuggestedView.this.post(new Runnable() {
				@Override
				public void run() {
					for (View view : viewsToLoad) {
						if (!adapter.bindToRecommendable(view)) {
							dataLimit = Math.max(dataLimit, (Integer) view.getTag());
							adapter.bindToNoData(view);
							Logger.Log.e(LOG_TAG, "Failed to find recommendable at offset %d", (Integer) view.getTag());

						}
					}
					viewsToLoad.clear();
				}
			});
		}

		/**
		 * The header is created once at index 0 and shows start in "h:mm a" form. Existing rows
		 * are reused by index, and only newly added rows cause the key listener to be hooked
		 * again.
		 */
		public void redraw(final int offset) {
			this.offset = offset;
			if (adapter != null) {
				// Set our header
				if (headerText == null) {
					headerText = new TextView(getContext());
					headerText.setTextColor(getResources().getColor(R.color.gtv_header_color));
					headerText.setGravity(Gravity.CENTER_VERTICAL);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					headerText.setLayoutParams(lp);
					content.addView(headerText, 0);
				}

				// Update our header text
				Date d = new Date(start);
				SimpleDateFormat df = new SimpleDateFormat("h:mm a");
				headerText.setText(df.format(d));

				// Hook on key listener if we actually created an item
				boolean addedViews = false;

				for (int ii = 0; ii < numberOfItemsToSuggest; ii++) {
					View view = null;
					if (content.getChildCount() > ii + 1) {
						view = content.getChildAt(ii + 1);
					}
					// offset + ii is the absolute index into this slot's list.
					view = adapter.getView(offset + ii, view, this);
					if (view.getParent() == null) {
						content.addView(view, ii + 1);
						addedViews = true;
					}
				}

				if (addedViews) {
					EventHelpers.recursiveHookOnKeyListener(this, keyListener);
				}
			}
		}

		private void showLoadingView() {
			DashboardSuggestedView.this.post(new Runnable() {
				@Override
				public void run() {
					RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					rotate.setDuration(600);
					rotate.setRepeatMode(Animation.RESTART);
					rotate.setRepeatCount(RotateAnimation.INFINITE);

					loadingView.startAnimation(rotate);
					loadingView.setVisibility(View.VISIBLE);
					loadingView.bringToFront();
				}
			});
		}

		@SuppressWarnings("unused")
		private void hideLoadingView() {
			DashboardSuggestedView.this.post(new Runnable() {
				@Override
				public void run() {
					content.bringToFront();
					loadingView.setVisibility(View.GONE);
					loadingView.clearAnimation();
				}
			});
		}

		/**
		 * The ArrayAdapter base is used only for getView; items come from recommendables.
		 * reloading keeps at most one fetch running per column.
		 */
		protected class SuggestedViewAdapter extends ArrayAdapter<Integer> {
			private List<Recommendable> recommendables;
			private boolean reloading = false;

			public SuggestedViewAdapter(Context context) {
				super(context, R.layout.gtv_suggested_number);
			}

			public List<Recommendable> getRecommendables() {
				return recommendables;
			}

			public synchronized void setRecommendables(List<Recommendable> value) {
				recommendables = value;
			}

			public void preload(int requestedSize) {
				if (recommendables.size() < requestedSize) {
					reload(requestedSize);
				}
			}

			private List<Recommendable> reloadFromCache(int size) {
				return TalraLinClient.getInstance().getCachedTopRecommended(start, end, size);
			}

			/**
			 * A request made while a fetch is running is dropped, but its row is already in
			 * viewsToLoad, so it is bound when the running fetch finishes.
			 */
			private void reload(final int size) {
				if (!reloading) {
					reloading = true;

					Thread thread = new Thread() {
						@Override
						public void run() {
							// The network request asks for 20 more than needed: for 32 items the
							// cache must hold at least 32, or 52 are requested.
							int fuzzFactor = 20;

							// Never less than a full page.
							int itemsToRequest = Math.max(size, numberOfItemsToSuggest);

							final List<Recommendable> newRecommendables = reloadFromCache(itemsToRequest);
							// A cached list shorter than the request is ignored in favour of the
							// network.
							if (newRecommendables != null && newRecommendables.size() >= itemsToRequest) {
								setRecommendables(newRecommendables);
								// Cleared before binding so a later getView can start another
								// fetch.
								reloading = false;
								redrawLoadingViews();
							} else {
								TalraLinClient.getInstance()
										.getTopRecommended(start, end, itemsToRequest + fuzzFactor, true)
										.beginExecute(new TalraLinClient.DefaultApiCallback<List<Recommendable>>() {
											@Override
											public void onException(Exception e) {
												Logger.Log.e(LOG_TAG, "Failed to reload suggested items: "
														+ e.toString());
												// On failure the rows stay in the loading state and
												// remain queued until a later fetch completes.
												reloading = false;
											}

											@Override
											public void onCompleted(List<Recommendable> result) {
												setRecommendables(result);
												reloading = false;
												redrawLoadingViews();
											}
										});
							}
						}
					};
					thread.start();
				}
			}

			/**
			 * Blank row with no click action, used past the end of the data.
			 */
			private void bindToNoData(View v) {
				TextView title = (TextView) v.findViewById(R.id.airing_title);
				TextView series = (TextView) v.findViewById(R.id.seriesName);
				title.setText("");
				series.setText("");
				v.setOnClickListener(null);

				ImageView newImage = (ImageView) v.findViewById(R.id.newImage);
				ImageView hdImage = (ImageView) v.findViewById(R.id.hdImage);

				newImage.setVisibility(View.GONE);
				hdImage.setVisibility(View.GONE);
			}

			private void bindForLoading(View v) {
				v.setVisibility(View.VISIBLE);
				TextView title = (TextView) v.findViewById(R.id.airing_title);
				TextView series = (TextView) v.findViewById(R.id.seriesName);
				title.setText(getContext().getResources().getString(R.string.gtv_loading_suggested_item));
				series.setText("");
				v.setOnClickListener(null);

				ImageView newImage = (ImageView) v.findViewById(R.id.newImage);
				ImageView hdImage = (ImageView) v.findViewById(R.id.hdImage);

				newImage.setVisibility(View.GONE);
				hdImage.setVisibility(View.GONE);
			}

			private boolean bindToRecommendable(View v) {
				// The tag is set only on getView's loading path.
				int position = (Integer) v.getTag();
				if (recommendables != null && recommendables.size() > position) {
					bindToRecommendable(v, recommendables.get(position));
					return true;
				} else {
					return false;
				}
			}

			/**
			 * HD is shown if any format is flagged. The title prefers the series name over the
			 * program title. The second line comes from the first format and stays unchanged when
			 * there are no formats. A click opens the item's metadata.
			 */
			private void bindToRecommendable(View v, final Recommendable recommendable) {
				v.setVisibility(View.VISIBLE);

				TextView title = (TextView) v.findViewById(R.id.airing_title);
				TextView series = (TextView) v.findViewById(R.id.seriesName);

				boolean isNew = recommendable.getProgram().isNew();
				boolean isHd = false;

				if (recommendable.getProgramFormats() != null) {
					for (ProgramFormat programFormat : recommendable.getProgramFormats()) {
						if (programFormat.IsHd) {
							isHd = true;
							break;
						}
					}
				}

				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ViewHelpers.showMetaData(SuggestedView.this.getContext(), recommendable.getProgramId(),
								recommendable.SeriesId, recommendable.getOldestAirTime());
					}
				});

				String textTitle = "";

				if (recommendable.getSeries() != null) {
					textTitle = recommendable.getSeries().Name;
				} else if (recommendable.getProgram() != null) {
					textTitle = recommendable.getProgram().Title;
				}

				title.setText(textTitle);

				if (recommendable.getProgramFormats() != null && recommendable.getProgramFormats().size() > 0) {
					ProgramFormat programFormat = recommendable.getProgramFormats().get(0);
					series.setText(programFormat.toShortString());
				}

				ImageView newImage = (ImageView) v.findViewById(R.id.newImage);
				ImageView hdImage = (ImageView) v.findViewById(R.id.hdImage);

				newImage.setVisibility(isNew ? View.VISIBLE : View.GONE);
				hdImage.setVisibility(isHd ? View.VISIBLE : View.GONE);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				if (convertView != null) {
					v = convertView;
				} else {
					v = inflater.inflate(R.layout.gtv_suggested_item, null, false);

					android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					layoutParams.weight = 1.0f;
					v.setPadding(0, 0, 0, 0);

					// Top margin 0dp and bottom margin 2dp, the same as the number rows.
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, getResources()
							.getDisplayMetrics());
					layoutParams.topMargin = px;

					px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources()
							.getDisplayMetrics());
					layoutParams.bottomMargin = px;

					v.setLayoutParams(layoutParams);
					View rect = v.findViewById(R.id.rectangle);
					rect.setBackgroundResource(R.drawable.gtv_grid_background);

					v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View arg0, boolean hasFocus) {
							View rect = arg0.findViewById(R.id.rectangle);
							TextView title = (TextView) arg0.findViewById(R.id.airing_title);
							TextView series = (TextView) arg0.findViewById(R.id.seriesName);

							if (hasFocus) {
								title.setTextColor(getResources().getColor(R.color.gtv_selected_text_color));
								rect.setBackgroundColor(getResources().getColor(R.color.gtv_grid_selected_bg));
								series.setTextColor(0xFFFFFFFF);
							} else {
								title.setTextColor(getResources().getColor(R.color.gtv_unselected_text_color));
								rect.setBackgroundResource(R.drawable.gtv_grid_background);
								series.setTextColor(0xFFF3410C);
							}
						}
					});
				}

				if (recommendables != null && recommendables.size() > position) {
					bindToRecommendable(v, recommendables.get(position));
				} else {
					// If we finished loading at this offset
					if (dataLimit != -1 && position >= dataLimit) {
						// Don't bother loading
						bindToNoData(v);
					} else {
						// We can tag the view for an on-demand reload
						bindForLoading(v);
						// The tag tells redrawLoadingViews which position to bind.
						v.setTag(new Integer(position));
						viewsToLoad.add(v);
						// Covers this position plus a page and the preload extra: position 10
						// requests 8 + 10 + 16 = 34 items.
						reload(numberOfItemsToSuggest + position + EXTRA_ITEMS_TO_PRELOAD);
					}
				}

				// A pending focus is applied once and then cleared.
				if (v.getVisibility() == View.VISIBLE && focusOffset == position) {
					v.requestFocus();
					focusOffset = -1;
				}

				return v;
			}
		}
	}

	/**
	 * Vertical list of row labels, 55dp wide, whose child 0 is an empty header holding the place
	 * of the column headers.
	 */
	protected class NumbersView extends LinearLayout {
		private NumbersAdapter adapter;

		public NumbersView(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			adapter = new NumbersAdapter(getContext());

			adapter.notifyDataSetChanged();

			// Set our header
			TextView headerText = new TextView(getContext());
			// The header is transparent, and a single space gives it text height.
			headerText.setBackgroundColor(0x00000000);
			headerText.setTextColor(0x00000000);
			headerText.setText(" ");
			headerText.setGravity(Gravity.CENTER);

			addView(headerText);

			int widthPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55f, getResources()
					.getDisplayMetrics());

			setPadding(0, 0, 0, 0);

			MarginLayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new LinearLayout.LayoutParams(widthPX, LayoutParams.WRAP_CONTENT);
			} else {
				layoutParams.width = widthPX;
				layoutParams.height = LayoutParams.WRAP_CONTENT;
			}

			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources()
					.getDisplayMetrics());
			layoutParams.topMargin = px;

			setLayoutParams(layoutParams);
		}

		/**
		 * Same reuse pattern as SuggestedView.redraw: child ii + 1 is rebound, or a new row is
		 * added.
		 */
		public void redraw(final int offset) {
			if (adapter != null) {
				for (int ii = 0; ii < numberOfItemsToSuggest; ii++) {
					View view = null;
					if (getChildCount() > ii + 1) {
						view = getChildAt(ii + 1);
					}

					view = adapter.getView(offset + ii, view, this);
					if (view.getParent() == null) {
						addView(view, ii + 1);
					}
				}
			}
		}

		protected class NumbersAdapter extends ArrayAdapter<Integer> {
			public NumbersAdapter(Context context) {
				super(context, R.layout.gtv_suggested_number);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;

				if (convertView != null) {
					v = convertView;
				} else {
					v = inflater.inflate(R.layout.gtv_suggested_number, null, false);
				}

				// Update our number
				TextView numberText = (TextView) v.findViewById(R.id.numberText);
				// Labels are 1-based and absolute: with rowOffset 8 they read 9 to 16.
				numberText.setText(Integer.toString(position + 1));

				// Number rows get no key listener, so keys reach onKey only through the item rows.
				v.setOnKeyListener(null);

				android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				layoutParams.weight = 1.0f;
				v.setPadding(0, 0, 0, 0);

				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, getResources()
						.getDisplayMetrics());
				layoutParams.topMargin = px;

				px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources()
						.getDisplayMetrics());
				layoutParams.bottomMargin = px;

				v.setLayoutParams(layoutParams);

				return v;
			}
		}
	}
}
