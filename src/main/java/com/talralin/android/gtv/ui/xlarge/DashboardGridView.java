/*
 * Draws a paged program guide: each row shows one adapter station, with a cell per airing sized by
 * its share of the visible time span, and gap cells where no airing covers it. A DataSetObserver
 * triggers redrawGridContent, which posts a pass that fills numberOfRows row slots in gridContent
 * through the adapter, and the adapter calls back into getView. Dashboard navigation keys go to
 * the Dashboard and all other keys go to an InputKeyDeterminer built on this view. The move and
 * page handlers step focus between cells, rows, pages and half-hour blocks. The wanted focus
 * survives redraws as a pixel span plus a row slot, held in mXStart, mXEnd and mFocusRow.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.Station;
import com.talralin.android.api.model.StationAirings;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.utility.ApsalarHelpers;
import com.talralin.android.gtv.utility.ViewHelpers;
import com.talralin.android.logging.Logger;
import com.talralin.android.ui.grid.DashboardBaseGridView;
import com.talralin.android.utility.EventHelpers;
import com.talralin.android.utility.InputKeyDeterminer;
import com.talralin.android.utility.InputKeyInterface;
import com.talralin.android.utility.TextHelpers;
import com.talralin.android.utility.UIHelpers;
import com.github.droidfu.widgets.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class DashboardGridView extends DashboardBaseGridView implements DashboardItemInterface, View.OnKeyListener
{
	private static String LOG_TAG = DashboardGridView.class.getName();
	
	/**
	 * Ninety seconds, held in milliseconds.
	 */
	public static Long DEFAULT_AIRING_REQUEST_INTERVAL = 90L * 1000L;
	/**
	 * Rows per page as the focus code sees them: a row's adapter position modulo this gives its
	 * slot in gridContent. It is also the chunk size passed to adapter.reload.
	 */
	protected static int ITEMS_PER_PAGE = 8;

	private static int STATION_IMAGE_LENGTH = 8;
	
	/**
	 * Thirty minutes in milliseconds. It is the step for moving the time window left or right, and
	 * the block the current time is rounded down to.
	 */
	private static long GRID_DURATION = 1800000;
	
	private static int STATIONS_TO_LOAD_IN_EACH_CHUNK = ITEMS_PER_PAGE * 2;
	
	/**
	 * Row slots drawn per page; mCurrentIndex moves by this on paging. It equals ITEMS_PER_PAGE,
	 * which is what lets position % ITEMS_PER_PAGE name a slot.
	 */
	private static int numberOfRows = 8;
	
	private boolean mFilterGrid = false;
	
	/**
	 * Listener set from outside through setOnKeyListener and hooked onto every row view on each
	 * redraw.
	 */
	private OnKeyListener keyListener;

	protected TimerTask mRefreshDataTask;
	
	/**
	 * Pixel width that setWeight spreads mTimeSpanMS across.
	 */
	protected int mRowWidthPx;
	private float mAiringOffsetPx;

	/**
	 * Remembered focus target: a row slot and the horizontal span of the focused cell, with -1
	 * meaning none. A span where mXStart equals mXEnd - 1 is a marker for
	 * requestFocusForCellInRow: (0, 1) asks for the first cell and any other such pair asks for
	 * the last.
	 */
	protected int mFocusRow = -1;
	protected float mXStart = -1;
	protected float mXEnd = -1;
	
	private Dashboard dashboard;
	
	/**
	 * Pages moved down by onMoveDown, less those moved back by onMoveUp; onMoveUp only pages up
	 * while this is above zero.
	 */
	private int page = 0;
		
	private InputKeyDeterminer inputKeyDeterminer;
	
	private Activity mContext;
	
	/**
	 * Adapter position shown in row slot 0.
	 */
	private int mCurrentIndex = 0;
	
	/**
	 * Stations whose gap cells were drawn as Empty during getView. redrawGridContent hands them to
	 * the adapter for reload and then empties the list.
	 */
	private List<Station> stationsToReload = new ArrayList<Station>();
	
	private Map<Long, List<ImageView>> programsToFetch = new HashMap<Long, List<ImageView>>(); 
	
	private LinearLayout gridContent;

	/**
	 * Takes the Dashboard as Activity, key router and owner. filterGrid is kept for getIsFiltered
	 * and for deciding when setHelpText shows its hint.
	 */
	public DashboardGridView(Dashboard context, boolean filterGrid, int columns)
	{
		super(context, filterGrid, R.id.gtv_grid_times, null, R.color.gtv_timetextfg, columns, R.layout.gtv_grid, R.id.gtv_gridContent, R.layout.gtv_grid_row, R.layout.gtv_loading, R.id.gtv_loadingContainer, R.id.gtv_PROGRAM_ID_TAG);
		
		mContext = context;
		mFilterGrid = filterGrid;
		dashboard = context;
		inputKeyDeterminer = new InputKeyDeterminer(this);
		
		// Calls the base setter directly, so this view handles its own keys without being stored
		// in keyListener, which holds only listeners set from outside.
		super.setOnKeyListener(this);
		// contentView takes focus only when none of its descendants wants it, so key focus lands
		// on cells and buttons.
		contentView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		// Hooks this key handler onto contentView's descendants as they exist now; row views added
		// later receive keyListener on each redraw instead.
		EventHelpers.recursiveHookOnKeyListener(contentView, this);
		
        // Vertical container holding the row slots; redraws reuse its children by index.
        gridContent = new LinearLayout(mContext);
        gridContent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        gridContent.setLayoutParams(lp);

        contentView.addView(gridContent);
        
        // The row width is the screen width minus an offset defined in SP,
        // so the offset is converted to px for the current screen density.
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, with a scaled density of 2.0 the 77sp offset is 154px, so a 1920px wide
        // screen gives rows 1766px wide.
        mAiringOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 77.0f, metrics);
        mRowWidthPx = (int)(metrics.widthPixels - mAiringOffsetPx);
                		
        
		// Both a change and an invalidation rebuild the visible rows from the adapter's current
		// data.
		adapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{				
				redrawGridContent();
			}

			@Override
			public void onInvalidated()
			{
				redrawGridContent();
			}			
		});		
	}
	
	/**
	 * Posts the redraw to the view's message queue so it runs on the UI thread after the current
	 * work. Slot i shows adapter position mCurrentIndex + i and reuses the view already in that
	 * slot as convertView. Slots past the adapter's count are kept but hidden, and ask for more
	 * rows while data is incomplete. With mCurrentIndex 8 and 12 items, slots 0 to 3 show
	 * positions 8 to 11, and slots 4 to 7 are hidden and call reload for 12 to 15.
	 */
	protected void redrawGridContent()
	{
		if (adapter != null)
		{
			post(new Runnable()			
			{						
				@Override
				public void run()
				{
								
					setHelpText();
					
					// Add the number of rows we fit in a page.
					for (int i = 0; i < numberOfRows; i++)
					{																	
						View existing = null;
						
						if (i < gridContent.getChildCount())
						{
							existing = gridContent.getChildAt(i);
						}
						
						View v;
						
						if (mCurrentIndex + i >= adapter.getCount())
						{					
							v = existing;
							if (v == null)
							{
								v = inflater.inflate(R.layout.gtv_grid_row, null);
							}
							
							// Each hidden slot asks for ITEMS_PER_PAGE rows starting at its own
							// position.
							if (!adapter.getHasAllData())
							{							
								 adapter.reload(mCurrentIndex + i, ITEMS_PER_PAGE);
							}
							
							
							v.setVisibility(View.INVISIBLE);
						}
						else
						{							
							v = adapter.getView(mCurrentIndex + i, existing, null);
							v.setVisibility(View.VISIBLE);
						}
						
						// Rows are rebound on each pass, so the outside key listener is hooked
						// every time to cover newly inflated children.
						EventHelpers.recursiveHookOnKeyListener(v, keyListener);
											
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						// Equal weights split the page height evenly among the slots.
						lp.weight = 1;
						
						v.setLayoutParams(lp);
						
						if (existing == null)
						{
							// Row view has not been added to the content yet.
							gridContent.addView(v);
						}
						// Set focus here as well if the row equals the focus row.
						if (i == mFocusRow)
						{
							// Need to request focus up in the queue to ensure that adding the row to the view is called first.
							post(new Runnable()
							{
								@Override
								public void run()
								{
									requestFocusForCellInRow();
								}								
							});
							
						}
					}
					
					// stationsToReload was filled by the getView calls above, so one reload covers
					// the whole page, and the list is emptied for the next pass.
					if (stationsToReload.size() != 0)
					{
						adapter.reloadStations(stationsToReload);					
						stationsToReload.clear();
						fetchMissingPrograms();
					}
					
				}
			});

		}
	}
	
	/**
	 * Selection doubles as visibility: an unselected grid is GONE and takes no layout space.
	 */
	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);

		setVisibility(selected ? View.VISIBLE : View.GONE);
	}
		
	public boolean getIsFiltered()
	{
		return mFilterGrid;
	}
		
	/**
	 * The no-favorites hint shows only for a filtered grid that has finished loading, has no rows
	 * and has no favorites; every other case ends with the hint GONE.
	 */
	private void setHelpText()
	{
		TextView helpText = (TextView)findViewById(R.id.gtv_noFavoritesText);
		if (helpText != null)
		{
			if (adapter.getCount() == 0 && adapter.getHasAllData() && mFilterGrid && !getHasFavorites())
			{
				helpText.setVisibility(View.VISIBLE);
			}
			else
			{
				helpText.setVisibility(View.INVISIBLE);
				helpText.setVisibility(View.GONE);
			}
		}		
	}

	
	/**
	 * An ImageButton here is a row's favorite button, so select toggles the favorite. Other views
	 * open program details when the view's plain tag, not a keyed tag, holds an Airing; anything
	 * else is left unhandled.
	 */
	@Override
	public boolean onSelect(View view)
	{
		boolean handled = false;
		
		if (view instanceof ImageButton)
		{
			setFavorite(view);
			handled = true;
		}
		else
		{		
			if (view.getTag() != null && view.getTag() instanceof Airing)
			{							
				Airing airing = (Airing)view.getTag();
				
				ViewHelpers.showMetaData(mContext, airing.ProgramId, airing.SeriesId, airing.AirTime);
				
				
				handled = true;
			}
		}
		
		return handled;
	}
	
	/**
	 * Always accepts the focus request.
	 */
	@Override
	public boolean onRequestFocus(View view)
	{		
		return true;
	}
	 
	@Override
	public boolean onMoveLeft(View view)
	{
		clearFocus();
		
		boolean handled = false;
		if ( view.getId() == R.id.gtv_favoriteChannel)
		{
			// Only move back if the new start is not before the current time block.
			long newStart = super.getStartTime() - GRID_DURATION;
			
			// For example, at 10:47 the floor is 10:30: a window starting at 11:00 moves to 10:30,
			// while a window already at 10:30 stays put.
			if (newStart >= (System.currentTimeMillis()/GRID_DURATION)*GRID_DURATION)
			{				
				// The airing host is searched from the button's grandparent.
				LinearLayout airings = 
		        		(LinearLayout) UIHelpers.recursiveFindView(
		        				(ViewGroup)view.getParent().getParent(),
		        				R.id.gtv_airing_host);
				
				if (airings == null || airings.getChildCount() <= 0)
				{
					return true;
				}
				
				ViewGroup row = (ViewGroup)airings.getParent();				
				int spaceholderRow = ((Integer)row.getTag(R.id.gtv_POSITION_TAG)).intValue();
				// Turns the position into a slot: position 13 gives slot 5. This works because
				// pages start at multiples of 8.
				int rowViewNumber = spaceholderRow % ITEMS_PER_PAGE;
						
				// Request focus for leftmost cell next time around
				setFocus(0, 1, rowViewNumber);
				// Acts on the (0, 1) marker right away, and any later redraw that posts
				// requestFocusForCellInRow for mFocusRow acts on it again.
				requestFocusForCellInRow();
					
				// Move the grid back one time block.
				super.setStartTime(super.getStartTime() - GRID_DURATION);
				
			}			
			handled = true;			
		}
		
		return handled;
	}

	/**
	 * Normal right moves apply unless this is a filtered grid with no favorites inside an Activity
	 * implementing InputKeyInterface; that case is passed to the Activity. Moves between cells are
	 * left unhandled for default focus search. Only a right press on the tagged last airing
	 * advances the time window by one block.
	 */
	@Override
	public boolean onMoveRight(View view)
	{
		clearFocus();
		
		boolean handled = false;
		
		if (getHasFavorites() || !getIsFiltered() || !(mContext instanceof InputKeyInterface))
		{								
			// If not in a rectangle, or if not the last rectangle, move forward.
			if (!(view instanceof ImageButton))
			{						
				if (view.getParent() instanceof ViewGroup)
				{	
					LinearLayout airings = 
			        		(LinearLayout) UIHelpers.recursiveFindView(
			        				(ViewGroup)view.getParent(),
			        				R.id.gtv_airing_host);
					
					if (airings != null)
					{
						// Scans from the last child toward index 0 for the view tagged as the
						// row's last airing; if none is tagged, count ends at 0 and the first cell
						// is tested.
						int count = airings.getChildCount() - 1;
						while (count > 0)
						{
							if (airings.getChildAt(count).getTag(R.id.gtv_GRID_LAST_AIRING_IN_ROW) != null)
							{
								break;
							}								
							--count;								
						}
						
						ViewGroup row = (ViewGroup)airings.getParent();				
						int spaceholderRow = ((Integer)row.getTag(R.id.gtv_POSITION_TAG)).intValue();
						int rowViewNumber = spaceholderRow % ITEMS_PER_PAGE;
														
						Logger.Log.v(LOG_TAG, "onMoveRight from row=%d, selectedColumn=%d", rowViewNumber, count);											
						
						if (airings.getChildAt(count).isFocused())
						{
							// If the present view has focus, and it is the last view, translate to the next grid page.
							// Remember the right edge so focus goes to the last cell in the row.
							View v = airings.getChildAt(airings.getChildCount() -1);
							if (v != null)
							{									
								// A span one pixel wide at the row's right edge has a nonzero
								// start one less than its end, which requestFocusForCellInRow
								// reads as a request for the last cell.
								float start = v.getX() + v.getWidth() - 1;
								float end = v.getX() + v.getWidth();
								
								setFocus(start, end, rowViewNumber);
								
								requestFocusForCellInRow();
							}								
															
							// Moves the window forward thirty minutes before the base class
							// handles its own right move.
							super.setStartTime(getStartTime() + GRID_DURATION);
							super.onMoveRight();																
															
							handled = true;
						}
					}						
				}															
			}
		}
		else
		{
			handled = ((InputKeyInterface)mContext).onMoveRight(view);		
		}	
		
		return handled;
	}

	/**
	 * Find how wide the new view is over the old one.
	 * @param view - The old view which has focus.
	 * @param newView - The new view trying to overlap with the original view.
	 * @return A calculation of how far the new view is off from the original view.  This is used to find the best scenario.
	 */
	private float viewsOverlap(View view, View newView)
	{    
		// Scores a candidate by left-edge distance, but only when one of the focused view's edges
		// falls inside it. A focused cell spanning 100 to 300 scores 150 against a candidate
		// spanning 250 to 500, and Float.MAX_VALUE against one spanning 350 to 500.
		float cxStart = view.getX();
	    float cxEnd = cxStart + view.getWidth();
	    
	    float nxStart = newView.getX();
	    float nxEnd = nxStart + newView.getWidth();
	    
	    if (cxEnd > nxStart && cxEnd <= nxEnd)
	    {	        
	        return Math.abs(cxStart - nxStart);
	    }
	    if (cxStart >= nxStart && cxStart < nxEnd)
	    {
	    	return Math.abs(cxStart - nxStart);
	    }

	    // If it does not overlap at all, return max value;
	    return Float.MAX_VALUE;    
	}
	
	/**
	 * Focuses the cell in airings with the lowest viewsOverlap score against view; the first cell
	 * wins ties. A null view focuses the first cell. When no cell overlaps, every score equals
	 * Float.MAX_VALUE, none is below the starting value, and focus does not change.
	 */
	private void setFocusForOverlappingView(View view, int row, LinearLayout airings)
	{						
		View bestOverlappedView = null;
        float overlappedAmount = Float.MAX_VALUE;						        
  		
    	if (airings != null)
    	{
    		for (int column = 0; column < airings.getChildCount(); column++)
	        {
	            View newView = airings.getChildAt(column);
	            
	            if (view == null)
	            {
	            	newView.requestFocus();
	            	return;
	            }

	            float f = viewsOverlap(view, newView);
	            if (f < overlappedAmount)
	            {
	                bestOverlappedView = newView;
	                overlappedAmount = f;
	            }
	        }
	    
		    if (bestOverlappedView != null)
		    {				    	
		    	// Remembers the span of the view focus came from, not the new cell's, so repeated
		    	// vertical moves keep the original column across narrow and wide cells.
		    	setFocus(view.getX(), view.getX()+view.getWidth(), row);
		    			    	
		    	bestOverlappedView.requestFocus();
		    }	    	    	    		
    	}    	
	}

	
	/**
	 * Starts as handled and clears the remembered focus. Up from the first slot pages back when a
	 * previous page exists, aiming at the last slot under the same span; otherwise it returns
	 * false so the key can go elsewhere. Up from a lower row focuses the overlapping cell in the
	 * slot above.
	 */
	@Override
	public boolean onMoveUp(View view)
	{	
		boolean handled = true;
		
		clearFocus();
		
		if (contentView != null)
		{
			if (view != null && UIHelpers.getIsViewAChildOf(getFirstRow(), view))
			{
				if (page > 0)
				{
					// translate to the previous grid page
					setFocus(view.getX(), view.getX() + view.getWidth(), ITEMS_PER_PAGE - 1);								
					
					page--;
					pageUp();									
				}
				else
				{
					handled = false;
				}
			}
			else
			{
				// A view outside every row slot gives -1 and leaves the key unhandled.
				int indexOfRow = getIndexForRowContainingView(view);
				if (indexOfRow > -1)
				{
					int indexOfPreviousRow = indexOfRow - 1;
					
					LinearLayout airings = getAiringsAtIndex(indexOfPreviousRow);
					
					setFocusForOverlappingView(view, indexOfPreviousRow, airings);
				}
				else
				{
					handled = false;
				}
			}
		}
		
		return handled;
	}

	/**
	 * Down from the last slot pages forward and aims at slot 0 under the same span. Down from a
	 * HorizontalScrollView focuses the first cell of slot 0. Any other row hands focus to the
	 * overlapping cell in the slot below.
	 */
	@Override
	public boolean onMoveDown(View view)
	{	
		boolean handled = true;
		
		clearFocus();
		
		if (contentView != null)
		{
			if (view != null && UIHelpers.getIsViewAChildOf(getLastRow(), view))
			{				
				// translate to the next grid page
				page++;
				setFocus(view.getX(), view.getX() + view.getWidth(), 0);								
				
				pageDown();
			}
			else if (view instanceof HorizontalScrollView)
			{
				LinearLayout airings = getAiringsAtIndex(0);
				
				setFocusForOverlappingView(null, 0, airings);
				
			}
			else
			{
				int indexOfRow = getIndexForRowContainingView(view);
				if (indexOfRow > -1)
				{
					int indexOfNextRow = indexOfRow +1;
					
					LinearLayout airings = getAiringsAtIndex(indexOfNextRow);
					
					setFocusForOverlappingView(view, indexOfNextRow, airings);
				}
				else
				{
					handled = false;
				}
			}
			
		}
		
		return handled;
	}
	
	/**
	 * Reuses onMoveUp with the first row view itself, so the remembered span is that row's full
	 * extent.
	 */
	@Override
	public boolean onPageUp(View view)
	{
		// Move up from the first row in the current page.
		ViewGroup firstRow = getFirstRow();		
		return onMoveUp(firstRow);	
	}
	
	/**
	 * Reuses onMoveDown with the last slot's row view, so its span covers the whole row.
	 */
	@Override
	public boolean onPageDown(View view)
	{
		ViewGroup lastRowRow = getLastRow();
		return onMoveDown(lastRowRow);
	}

	@Override
	public void onFavoritesChanged()
	{
		super.onFavoritesChanged();
	}
		
	/**
	 * Keys the Dashboard claims for its own navigation go to the Dashboard; all others go to the
	 * InputKeyDeterminer created with this view.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (dashboard.getIsDashboardNavigationKey(keyCode))
		{
			return dashboard.onKey(v, keyCode, event);
		}
		else
		{
			return inputKeyDeterminer.onKey(v, keyCode, event);	
		}
	}
	
	
	/**
	 * Focuses a cell by slot and column, clamping a column past the end to the last cell: column 5
	 * in a row of 3 cells becomes 2. It then stores that cell's span so later redraws return to
	 * it.
	 */
	@Override
	public void requestFocus(int row, int column)
	{
		if (gridContent != null && gridContent.getChildAt(row) != null)
		{
        	 ViewGroup rowView = (ViewGroup)gridContent.getChildAt(row).findViewById(R.id.gtv_grid_root);
        	 
        	 LinearLayout airings = (LinearLayout)UIHelpers.recursiveFindView(rowView, R.id.gtv_airing_host);
        	
        	 if (column >= airings.getChildCount())
        	 {
        		 column = airings.getChildCount() - 1;
        	 }
        	 if (airings == null || column < 0 || airings.getChildCount() <= 0)
        	 {
        		 return;
        	 }
        	
        	 View airing = airings.getChildAt(column);
        	 airing.requestFocus();
        	 
        	 setFocus(airing.getX(), airing.getX() + airing.getWidth(), row);
		}		
	}
	
	/**
	 * Slots hold gtv_grid_row views. This returns the gtv_grid_root group inside one, or null for
	 * an index outside the slots.
	 */
	public ViewGroup getRowAtIndex(int index)
	{
		// Get the row at the given index.
		if (index >= 0 && index < gridContent.getChildCount())
		{
			return (ViewGroup)gridContent.getChildAt(index).findViewById(R.id.gtv_grid_root);
		}
		
		return null;
	}

	public LinearLayout getAiringsAtIndex(int index)
	{
		// Get the airing host of the row at the given index.
		if (index >= 0 && index < gridContent.getChildCount())
		{
			return (LinearLayout)gridContent.getChildAt(index).findViewById(R.id.gtv_airing_host);
		}
		
		return null;
	}
	
	/**
	 * Finds the airing host under the view's parent and compares it by identity with each slot's
	 * host, returning the slot index or -1. The view's parent must be a ViewGroup, as the cast
	 * requires.
	 */
	public int getIndexForRowContainingView(View view)
	{		
		LinearLayout parent = (LinearLayout)UIHelpers.recursiveFindView(
				(ViewGroup)view.getParent(),
				R.id.gtv_airing_host);
		
		for (int i = 0; i < gridContent.getChildCount(); i++)
		{
			LinearLayout rowView = (LinearLayout)UIHelpers.recursiveFindView(
        				getRowAtIndex(i),
        				R.id.gtv_airing_host);
			
			if (parent == rowView)
			{
				return i;
			}
		}
		
		return -1;		
	}
	
	public ViewGroup getFirstRow()
	{
		return getRowAtIndex(0);
	}
	
	/**
	 * gridContent keeps all numberOfRows slots once drawn, hidden ones included, so this is the
	 * last slot rather than the last station.
	 */
	public ViewGroup getLastRow()
	{		
		return gridContent.getChildCount() > 0 ? 
				getRowAtIndex(gridContent.getChildCount() - 1) : null;		
	}
		
	/**
	 * Turns the remembered span back into focus within slot mFocusRow. It returns early when that
	 * slot or its cells are missing, as after clearFocus sets the row to -1. Otherwise (0, 1)
	 * focuses the first cell, any other span whose start is one less than its end focuses the
	 * last, and a normal span focuses the first cell it overlaps.
	 */
	public void requestFocusForCellInRow()
	{		
		ViewGroup row = getRowAtIndex(mFocusRow);
		
		if (row == null) return;	
		
		LinearLayout airings = 
        		(LinearLayout) UIHelpers.recursiveFindView(
        				row,
        				R.id.gtv_airing_host);
		
		if (airings == null || airings.getChildCount() <= 0)
		{
			return;
		}
					
		// Checked first because (0, 1) would also pass the last-cell test below.
		if (mXStart == 0 && mXStart == (mXEnd -1))
		{
			View view = airings.getChildAt(0);
			view.requestFocus();
		}
		else if (mXStart == (mXEnd -1))
		{
			// Focus the last cell in the row.
			View view = airings.getChildAt(airings.getChildCount() - 1);
			view.requestFocus();
		}
		else
		{			
	        // If no cell overlaps the span, nothing gets focus.
	        for (int i = 0; i < airings.getChildCount(); i++)
			{
	        	
				View view = airings.getChildAt(i);				
				
				if (viewOverlapsWithLast(view))
				{						
					view.requestFocus();
					
					return;
			    }
			}	
			
		}
	}
	
	/**
	 * Toggles the favorite state of the station tagged on the favorite button; an unset flag
	 * counts as not favorite, so it becomes a favorite. The button image and the station-info
	 * alignment change at once. The API call then runs: on completion the grid listener hears that
	 * favorites changed, and on failure an error dialog is shown.
	 */
	public void setFavorite(View view)
	{
		StationAirings sars = (StationAirings)view.getTag(R.id.gtv_GRID_STATION_AIRING_TAG);
		if (sars != null)
		{
			boolean favoriteStation;
			
			if (sars.Station.Favorite == null)
			{
				favoriteStation = true;
			}
			else if (sars.Station.Favorite.booleanValue())
			{
				favoriteStation = false;
			}
			else
			{
				favoriteStation = true;
			}

			ImageButton favoriteChannelButton = (ImageButton)view;
			
			favoriteChannelButton.setSelected(favoriteStation);
			if (favoriteStation)
			{
				favoriteChannelButton.setImageResource(R.drawable.gtv_tvfav_on);
			}
			else
			{
				favoriteChannelButton.setImageResource(R.drawable.gtv_tvfav_off);
			}
			
			if (view.getParent() instanceof RelativeLayout)
			{
				RelativeLayout parentView = (RelativeLayout)view.getParent();					
				RelativeLayout stationInfoLayout = (RelativeLayout)parentView.findViewById(R.id.gtv_stationInfo);
				if (stationInfoLayout != null)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)stationInfoLayout.getLayoutParams();
											
					if (favoriteStation)
					{
						// An anchor of 0 removes that rule, so exactly one of the two alignments
						// to the favorite button is active.
						params.addRule(RelativeLayout.ALIGN_LEFT, 0);															
						params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.gtv_favoriteChannel);
					}
					else
					{
						params.addRule(RelativeLayout.ALIGN_LEFT, R.id.gtv_favoriteChannel);													
						params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
					}
					
					stationInfoLayout.setLayoutParams(params);
				}
			}

			// An analytics event is recorded only when a station is added, not when one is
			// removed.
			if (favoriteChannelButton.isSelected())
			{
				ApsalarHelpers.recordEvent("add_favorite_station", "stationId", sars.Station.Id);
			}			
			
			sars.Station.setIsFavorite(favoriteStation, new TalraLinClient.DefaultApiCallbackHandler<Boolean>(){
				@Override
				public void onCompletedHandler(Boolean result)
				{
					if (gridListener != null)
					{
						gridListener.onFavoritesChanged();
					}					
				}
				
				@Override
				public void onException(Exception exception)
				{
					UIHelpers.showDialog(mContext, R.string.gtv_login_error_title, R.string.gtv_login_unknown_error);										
					exception.printStackTrace();
				}
			});
		}
		
	}
	
	/**
	 * Stores the listener so redrawGridContent can hook it onto each row view as well as onto this
	 * view.
	 */
	@Override
	public void setOnKeyListener(OnKeyListener value)
	{
		super.setOnKeyListener(value);
		keyListener = value;
	}
	
	/**
	 * The direction is unused; a slide is a full redraw at the new mCurrentIndex.
	 */
	void slideNew(boolean down)
	{
		redrawGridContent();			
	}
	
	/**
	 * Refuses only when all data is loaded and the next page would start at or past the end. With
	 * 20 items, index 16 cannot advance because 24 is at least 20, while index 8 moves to 16.
	 * While data is incomplete it always advances, and the redraw then hides empty slots and asks
	 * the adapter for more.
	 */
	@Override
	public boolean pageDown()
	{	
		boolean handled = true;
		
		if (adapter.getHasAllData() && (mCurrentIndex + numberOfRows) >= adapter.getCount())
		{
			handled = false;
		}
		else
		{
			mCurrentIndex += numberOfRows;
			slideNew(true);
			
			super.pageDown();
		}
		
		return handled;
	}
	
	/**
	 * Moves back one page, clamped at 0, and returns false only when already at the top.
	 */
	public boolean pageUp()
	{
		boolean handled = false;
		
		if (mCurrentIndex != 0)
		{
			mCurrentIndex -= numberOfRows;			
			mCurrentIndex = Math.max(mCurrentIndex, 0);
			slideNew(false);

			handled = true;
		}
		
		return handled;			
	}

	/**
	 * The time argument is ignored.
	 */
	@Override
	public void onFavoritesChanged(Long time)
	{		
		super.onFavoritesChanged();
	}
	
	/**
	 * Uses the same edge test as viewsOverlap, but against the remembered span: true when mXEnd or
	 * mXStart falls inside the view.
	 */
	protected boolean viewOverlapsWithLast(View view)
	{
		float cxStart = mXStart;
	    float cxEnd = mXEnd;
	    
	    float nxStart = view.getX();
	    float nxEnd = nxStart + view.getWidth();
	    
	    if ((cxEnd > nxStart && cxEnd <= nxEnd) ||(cxStart >= nxStart && cxStart < nxEnd))
	    {
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * Binds a row for an adapter position, inflating gtv_grid_row when no view is reused, and tags
	 * the row with the position that the focus code turns into a slot. The airing host is cleared,
	 * so getOrCreateView builds every cell fresh. A cursor, start, walks from the window's start
	 * to its end: each airing gets a cell, uncovered time gets a gap cell, and start jumps to each
	 * airing's end.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{			
		LinearLayout layout = (LinearLayout)convertView;
		if (layout == null)
		{
			layout = (LinearLayout)inflater.inflate(R.layout.gtv_grid_row, null);			
			convertView = layout;
		}
		layout.setTag(R.id.gtv_POSITION_TAG, new Integer(position));
		
		StationAirings sars = adapter.getItem(position);
		if (sars != null)
		{
			LinearLayout airingHost = (LinearLayout)convertView.findViewById(R.id.gtv_airing_host);
						
			TextView sv = (TextView)convertView.findViewById(R.id.gtv_channel);
			sv.setText(sars.Station.ShortName);
			sv.setGravity(Gravity.CENTER);
			
			final ImageButton favoriteChannelButton = (ImageButton)convertView.findViewById(R.id.gtv_favoriteChannel);
			// Keep this from getting focus
			favoriteChannelButton.setFocusableInTouchMode(false);
			// Allow the view to gain focus.
			favoriteChannelButton.setFocusable(true);

			// A station counts as favorite when the cached station says so or the favorites cache
			// holds its id. A station missing from the station cache is shown as not favorite.
			Map<Long, Station> stations = TalraLinClient.getInstance().getCachedStations(false);
			Station station = stations.get(new Long(sars.Station.Id));
			boolean isFav = false;
			if (station != null)
			{
				isFav = station.getIsFavorite() || TalraLinClient.getInstance().getCachedFavoriteStations().containsKey(new Long(station.Id));
			}
						
			RelativeLayout stationInfoLayout = (RelativeLayout)convertView.findViewById(R.id.gtv_stationInfo);
			RelativeLayout.LayoutParams params = null;
			if (stationInfoLayout != null)
			{				
				params = (RelativeLayout.LayoutParams)stationInfoLayout.getLayoutParams();
										
				// Matches setFavorite: favorites align the station info's right edge to the
				// button, and other stations align its left edge.
				if (isFav)
				{
					params.addRule(RelativeLayout.ALIGN_LEFT, 0);															
					params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.gtv_favoriteChannel);
				}
				else
				{
					params.addRule(RelativeLayout.ALIGN_LEFT, R.id.gtv_favoriteChannel);													
					params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
				}
				
				stationInfoLayout.setLayoutParams(params);
			}
			WebImageView stationImageView = (WebImageView)convertView.findViewById(R.id.gtv_stationImageView);
			
			int width;
			// The crop size is the station info's layout width less 4, or STATION_IMAGE_LENGTH
			// when that layout is missing.
			if (params != null)
			{
				width = params.width - 4;
			}
			else
			{
				width = STATION_IMAGE_LENGTH;
			}

			String stationImageUrl = sars.Station.getImageUrl(150, 150);
			// A station image, when one is available, replaces the short-name text.
			if (stationImageView != null && !TextHelpers.isNullOrEmpty(stationImageUrl))
			{		
				stationImageView.setImageUrl(stationImageUrl);
				stationImageView.setScaleType(ImageView.ScaleType.CENTER);
				
				stationImageView.setImageLoaderHandler(stationImageView.new CropImageLoaderHandler(width, width, true, 6));

				stationImageView.loadImage();
				
				stationImageView.setVisibility(View.VISIBLE);
				
				sv.setVisibility(View.GONE);
			}
			else
			{
				stationImageView.setVisibility(View.GONE);
				sv.setVisibility(View.VISIBLE);
			}
			
			
			favoriteChannelButton.setImageResource( isFav ? R.drawable.gtv_tvfav_on : R.drawable.gtv_tvfav_off);
			
			favoriteChannelButton.setTag(R.id.gtv_GRID_STATION_AIRING_TAG, sars);
			
			final RelativeLayout channelContainer = (RelativeLayout)convertView.findViewById(R.id.gtv_channel_container);
			
			final RelativeLayout selectedView = (RelativeLayout)convertView.findViewById(R.id.gtv_selectedStation);			
			selectedView.setVisibility(View.GONE);
			
			favoriteChannelButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
							setFavorite(v);
					}
				});
			
			// While the favorite button has focus, the channel column is highlighted and the
			// selection overlay is brought to the front.
			favoriteChannelButton.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{					
					@Override
					public void onFocusChange(View view, boolean hasFocus)
					{
						if (hasFocus)
						{				
							channelContainer.setBackgroundColor(getResources().getColor(R.color.gtv_grid_selected_bg));
							selectedView.setVisibility(View.VISIBLE);
							selectedView.getParent().bringChildToFront(selectedView);
						}
						else
						{
							channelContainer.setBackgroundColor(Color.BLACK);
							selectedView.setVisibility(View.GONE);
						}
					}
				});
						
			ArrayList<Airing> airings = new ArrayList<Airing>(sars.Airings);
			
			airingHost.removeAllViews();
			
			// Fill out the row view with the state of the overall view port.
			int numVisible = 0;
			long start = super.getStartTime();
			View lastVisibleAiring = null;

			long end = super.getEndTime();																	
			
			for (int i = 0; i < airings.size(); i++)
			{												
				// Once start reaches end the window is full, and any later airings are skipped.
				if (start < end)
				{					
					Airing airing = airings.get(i);
					
					// Airings lying wholly outside the window get no cell.
					if (airing.AirTime >= end || airing.EndTime <= start)
					{
						Logger.Log.v(LOG_TAG, "Out of Range Event.  AirTime=%d, EndTime=%d, mStart=%d, mEnd=%d", airing.AirTime, airing.EndTime, super.getStartTime(), end);
						
						continue;
					}
					
					View v;

					if (airing.AirTime > start)
					{
						// Fill the gap before this airing.
						v = getOrCreateView(airingHost, numVisible);
								
						++numVisible;								
						
						// A gap first seen at a given start is drawn as Empty, its start is saved
						// in vicinityRefresh, and its station is queued for reload. Seen again at
						// the same start, it is drawn as ReallyEmpty when a filter is set, or
						// NoProgramming otherwise.
						if (sars.vicinityRefresh == start)
						{
							bind(v, 
									(TalraLinClient.getInstance().getFilter() != null)  
									? ReallyEmpty 
									: NoProgramming);
						}
						else
						{
							sars.vicinityRefresh = start;
							bind(v, Empty);
							stationsToReload.add(sars.Station);
						}
						
						// The gap runs from the cursor to the airing's start.
						setWeight(v, start, airing.AirTime);
					}
					
					v = getOrCreateView(airingHost, numVisible);
					++numVisible;							
								
								
					// Save the airing to open its details on click.
					v.setTag(R.id.gtv_GRID_AIRING_TAG, airing);
								
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
								
					v.setOnClickListener(new View.OnClickListener()
					{									
						@Override
						public void onClick(View v)
						{
							Airing airing = (Airing)v.getTag(R.id.gtv_GRID_AIRING_TAG);
							ViewHelpers.showMetaData(mContext, airing.ProgramId, airing.SeriesId, airing.AirTime);
						}
					});
				
					bind(v, airing);
					
					// An airing that began before the cursor is clipped to it, and setWeight also
					// clips to the window. If mTimeSpanMS is 90 minutes and mRowWidthPx is 1766, a
					// 30-minute airing gets 588px.
					setWeight(v, Math.max(start, airing.AirTime), airing.EndTime);
					
					// Any next gap is measured from this airing's end, which can lie past the
					// window and so end the walk.
					start = airing.EndTime;
					
					lastVisibleAiring = v;
				}
			}
			
			if (lastVisibleAiring != null)
			{
				// Marks the final airing cell so onMoveRight knows when to advance the time
				// window; a trailing gap cell added below is not marked.
				lastVisibleAiring.setTag(R.id.gtv_GRID_LAST_AIRING_IN_ROW,  new Boolean(true));
			}
			
			// Hide any extra views.
			for (int i = numVisible ; i < airingHost.getChildCount(); i++)
			{
				View v = airingHost.getChildAt(i);
				v.setVisibility(View.GONE);			
			}
			
			// Uncovered time after the last airing gets one closing gap cell, with the same
			// vicinityRefresh rule as gaps before airings.
			if (start < end)
			{
				View v = getOrCreateView(airingHost, numVisible);
				++numVisible;
					
				if (sars.vicinityRefresh == start)
				{
					bind(v, 
							(TalraLinClient.getInstance().getFilter() != null)
							? ReallyEmpty 
							: NoProgramming);
					setWeight(v, start, end);
				}
				else
				{
					sars.vicinityRefresh = start;
					bind(v, Empty);	
					setWeight(v, start, end);
					stationsToReload.add(sars.Station);
				}
		
			}
		
		}
		
		return convertView;
	}
	
	/**
	 * Returns the cell at index, appending a new gtv_airing view when the host has fewer children.
	 * A zero weight leaves the width from setWeight in charge. Every returned cell has its
	 * last-airing tag, focus flags, click listener, focus highlight and background reset, so state
	 * from an earlier binding does not carry over.
	 */
	private View getOrCreateView(LinearLayout layout, int index)
	{
		View v;
		if (layout.getChildCount() <= index)
		{
			v = inflater.inflate(R.layout.gtv_airing, null);
										
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			params.weight = 0;
										
			v.setLayoutParams(params);
					
			layout.addView(v);
		}
		else
		{
			v = layout.getChildAt(index);
		}
		
		v.setTag(R.id.gtv_GRID_LAST_AIRING_IN_ROW,  null);		
		v.setFocusable(true);
		// Cells are key-focusable but not focusable in touch mode here; getView turns touch-mode
		// focus on for airing cells after this call.
		v.setFocusableInTouchMode(false);
		
		v.setOnClickListener(null);
		
		// Focus swaps the title color and rectangle background between the selected and unselected
		// looks.
		v.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{					
				TextView airingTitleView = (TextView)v.findViewById(R.id.gtv_airing_title);
				
				View rect = v.findViewById(R.id.gtv_rectangle);
				
				if (hasFocus)
				{
					airingTitleView.setTextColor(getResources().getColor(R.color.gtv_selected_text_color));
					rect.setBackgroundColor(getResources().getColor(R.color.gtv_grid_selected_bg));					
				}
				else
				{
					airingTitleView.setTextColor(getResources().getColor(R.color.gtv_unselected_text_color));
					
					rect.setBackgroundResource(R.drawable.gtv_grid_background);					
				}
			}				
		});
		
		
		View rect = v.findViewById(R.id.gtv_rectangle);
		
		rect.setBackgroundResource(R.drawable.gtv_grid_background);
		
		return v;
	}
	
	/**
	 * Shows the cell and tags it with the airing's program id. The title is the series name, or
	 * the program title when that is null or empty. The HD badge is always hidden here. The new
	 * badge shows only when the loaded program is new; when no program is loaded, the id and badge
	 * view go to addProgramToFetch.
	 */
	private void bind(View v, Airing airing)
	{
		v.setVisibility(View.VISIBLE);
		
		v.setTag(R.id.gtv_PROGRAM_ID_TAG, new Long(airing.ProgramId));	
	
		TextView airingTitleView = (TextView)v.findViewById(R.id.gtv_airing_title);		
		String airingTitle = airing.SeriesName;
		if (TextHelpers.isNullOrEmpty(airingTitle))
		{
			airingTitle = airing.ProgramTitle;
		}		
		
		airingTitleView.setText(airingTitle);
		
		ImageView newImageView = (ImageView)v.findViewById(R.id.gtv_newImage);
		ImageView hdImageView = (ImageView)v.findViewById(R.id.gtv_hdImage);
		
		hdImageView.setVisibility(View.GONE);
		newImageView.setVisibility(View.GONE);
		if (airing.getProgram() != null)
		{							
			if (airing.getProgram().isNew())
			{						
				newImageView.setVisibility(View.VISIBLE);
			}								
		}
		else
		{
			addProgramToFetch(airing.ProgramId, newImageView);				
		}	
	}

	/**
	 * Sets a fixed pixel width from the duration's share of mTimeSpanMS, after clipping start and
	 * end to the window. For example, 45 minutes of a 90-minute span on a 1766px row gives 883px.
	 */
	private void setWeight(View v, long start, long end)
	{
		long max = Math.max(start, super.getStartTime());
		
		long d = Math.min(end, super.getEndTime()) - max;
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
		
		// Float division keeps the fraction before scaling, and the result is truncated to whole
		// pixels.
		params.width = (int)((float)d / mTimeSpanMS * mRowWidthPx);
		params.weight = 0;
			
		v.setLayoutParams(params);		
	}

	/**
	 * Only records the target; requestFocusForCellInRow or a redraw acts on it later.
	 */
	public void setFocus(float xStart, float xEnd, int row)
	{
	    mXStart = xStart;
	    mXEnd = xEnd;
	    mFocusRow = row;
	}
	
	/**
	 * Overrides View.clearFocus without calling super, so it only forgets the remembered target
	 * and takes focus from no view.
	 */
	@Override
	public void clearFocus()
	{
		mXStart = -1;
		mXEnd = -1;
		mFocusRow = -1;	// Invalid row, no focus.
	}
}
