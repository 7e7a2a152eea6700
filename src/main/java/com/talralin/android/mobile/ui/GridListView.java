/*
 * Base class for grid screens: it inflates a four-column GridView and a loading widget, and fills
 * the grid through an adapter of GridListItems. Subclasses turn a result of type T into items in
 * prepareListItems and then hand the list to populateAdapter. For an item that is not populated
 * yet, the adapter shows a blank cell and starts a background thread to populate up to PAGE_SIZE
 * items. The thread then posts notifyDataSetChanged to the UI thread, which rebinds the
 * now-populated cells. Each adapter records the positions it has requested, so no position is
 * loaded twice while that adapter is in use.
 */
package com.talralin.android.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.talralin.android.api.model.Recommendable;
import com.talralin.android.mobile.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class GridListView<T> extends RelativeLayout
{
    protected String LOG_TAG = toString();
    
    protected Context mContext;
    
    private LayoutInflater inflater;
    private View rootView;
    
    protected GridView mGridView;
    protected RelativeLayout mLoadingWidget;
    
    /**
     * The maximum number of positions one reload call requests.
     */
    protected static final int PAGE_SIZE = 32;
    
    public GridListView(Context context)
    {
        super(context);
        init(context);
    }
    
    public GridListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    protected void init(Context context)
    {
        mContext = context;
        
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, then added as the single child of this view at the end of
        // init.
        this.rootView = inflater.inflate(R.layout.airinggridview, null);
        
        mGridView = (GridView) this.rootView.findViewById(R.id.gridView1);
        mLoadingWidget = (RelativeLayout)this.rootView.findViewById(R.id.loadingWidget);
        
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        
        mGridView.setNumColumns(4);
        
        // Spacing is given in sp, so it scales with display density and font scale: 0 sp stays 0
        // px, while 15 sp becomes 30 px at a scaled density of 2.0.
        int horizontalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 0f, getResources().getDisplayMetrics());
        mGridView.setHorizontalSpacing(horizontalSpacing);
        int verticalSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        mGridView.setVerticalSpacing(verticalSpacing);
        super.addView(rootView);
        
    }
    
	public void destroy()
	{
		// Only the direct children of this layout are checked.
		for (int i = 0; i < getChildCount(); ++i)
		{
			View v = getChildAt(i);
			
			if (v instanceof GridListItemView)
			{
				GridListItemView gridListItemView = (GridListItemView)v;
				gridListItemView.destroy();
			}
		}
	}
    
    
	public class GridListViewAdapter  extends ArrayAdapter<GridListItem>
	{
		/**
		 * This is the same list that is given to the superclass; getCount and getItem read it
		 * directly.
		 */
		private List<GridListItem> mItems;
        /**
         * Positions already handed to a background load; these do not start another load.
         */
        private final Set<Integer> mRequestedPositions = new HashSet<Integer>();
        
        
        public GridListViewAdapter(Context context, int textViewResourceId, List<GridListItem> objects)
        {
            super(context, textViewResourceId, objects);
            this.mItems = objects;
            
        }

        
        @Override
        public int getCount()
        {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public GridListItem getItem(int position)
        {
            // A position outside the list, or a null list, returns null instead of throwing.
            return  (this.mItems != null && position >= 0 && position < mItems.size()) ?
                    this.mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	GridListItem listItem = getItem(position);
        	GridListItemView listItemView = null;
        	
        	// A new view needs an Activity, because the GridListItemView constructor takes one.
        	if (convertView != null && convertView instanceof GridListItemView)
        	{
        		listItemView = (GridListItemView)convertView;
        	}
        	else if (mContext instanceof Activity)
        	{
        		listItemView = new GridListItemView((Activity)mContext);
        	}

            // A populated item is bound at once; otherwise the cell is cleared and a load is
            // requested for this position and the ones after it.
            if (listItem.getRecommendable().isPopulated)
            {
                listItemView.setListItem(listItem);
            }
            else
            {
                listItemView.setListItem(null);
                reload(position);
            }

            return listItemView;
        }
        
        public List<GridListItem> getItems()
        {
            return this.mItems;
        }
        
        // Populates the next page of items in the background from a position not yet requested
        private void reload(int position)
        {
        	// Example: a miss at 0 loads 0–31 and a miss at 40 loads 40–71. A later miss at 35
        	// loads only 35–39, which were never requested.
        	if (!mRequestedPositions.contains(position))
        	{
                final List<Recommendable> itemsToPopulate = new ArrayList<Recommendable>();
                // The range is clamped to the item count: with 70 items, a miss at 60 covers
                // 60–69. Set.add returns false for positions requested earlier, and those are
                // skipped.
                for (int i = position; i < Math.min(position + PAGE_SIZE, getCount()); ++i)
                {
                    if (mRequestedPositions.add(i))
                    {
                        itemsToPopulate.add(getItem(i).getRecommendable());
                    }
                }

                
                Thread t = new Thread()
                {
                    public void run()
                    {
                        // Populates the items for the current half-hour window off the UI thread.
                        Recommendable.populateAndPersist(itemsToPopulate, 0, itemsToPopulate.size(),
                                GridListItem.getStartTime(),
                                GridListItem.getEndTime(),
                                false);

                            // post runs the refresh on the view's UI thread. It uses the field
                            // mAdapter, which is whatever adapter populateAdapter installed most
                            // recently.
                            post(new Runnable()
                            {
                                public void run()
                                {
                                    // The refresh calls getView again. Positions that are still
                                    // unpopulated stay in the set, so they are not requested
                                    // again.
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                    }
                };
                t.start();
        	}
        }
        
	};
	
	
	/**
	 * Replaced on every populateAdapter call; it is null until the first one.
	 */
	protected GridListViewAdapter mAdapter;    

    
    protected void populateAdapter(List<GridListItem> list)
    {
    	// Each call creates a new adapter, so the set of requested positions starts empty again.
    	mAdapter = new GridListViewAdapter(mContext, R.layout.airing_view_item_tab, list);
        mGridView.setAdapter(mAdapter);
    }
    
    /**
     * Subclasses convert T into items here and are expected to pass the list to populateAdapter.
     */
    protected abstract void prepareListItems(T results);
	
}
