/*
 * Abstract horizontal strip of tiles backed by the static OnNowCache. create inflates the
 * airingview layout, wires its HorizontalLayout as contextMenuPivot with this object as listener,
 * and adds the root. refresh stores a new list in the cache and rebuilds up to maxItemsInList
 * tiles through the subclass's createContextView, routing each tile's click to
 * onContextItemClicked. scrollToFirst and moveToFirst post scroll requests to the pivot. Because
 * the cache is static, every strip compares against and overwrites the same list and position.
 */
package com.talralin.android.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talralin.android.api.model.Recommendable;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.utility.EventHelpers;

import java.util.List;

/**
 * Base class for airing views
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public abstract class AiringItem<T> extends LinearLayout implements HorizontalListener {
	private static String LOG_TAG = AiringItem.class.getName();
	protected static final int PIVOT_ANIMATION_DURATION = 1;

	public HorizontalLayout contextMenuPivot;

	private HorizontalScrollView mAiringScrollFirst;

	protected RelativeLayout mLoadingWidget;
	private Activity context;
	private LayoutInflater inflater;
	private View rootView;
	// Set by bind; create calls bind only while this is false.
	private boolean dataBound = false; 
	
	protected int maxItemsInList;

	// create() must be called before refresh or scrolling, because contextMenuPivot is only
	// assigned there; it binds the data once it knows how many items to show.
	public AiringItem(Activity context) {
		// The view is built on the activity's base context, while the inflater comes from the
		// activity itself.
		super(context.getBaseContext());
		this.setClipChildren(false);
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public boolean getIsDataBound()
  {
    return dataBound;
  }

  public int getMaxItemsInList() {
		return maxItemsInList;
	}

	public void setMaxItemsInList(int value) {
		this.maxItemsInList = value;
	}
	
	public LayoutInflater getInflater() {
		return inflater;
	}

	public void create(int maxItemsToDisplay) {
		setMaxItemsInList(maxItemsToDisplay);

		rootView = inflater.inflate(R.layout.airingview, null);		
		mLoadingWidget = (RelativeLayout) rootView.findViewById(R.id.loadingWidget);
		mAiringScrollFirst = (HorizontalScrollView)rootView.findViewById(R.id.airing_item_id);
		
		contextMenuPivot = (HorizontalLayout)rootView.findViewById(R.id.listview);
		contextMenuPivot.init();
		contextMenuPivot.setListener(this);
		super.addView(rootView);
		if (!dataBound)
			bind();
	}

	public void bind() {
		dataBound = true;
	  }
  
	public void destroy() {
	}

	public abstract View createContextView(T contextItemData);

	public abstract void loadContextView(View root);

	public abstract void onContextItemClicked(T contextItemData);

	synchronized protected void refresh(List<T> items) {
		// List.equals compares element by element, so a new list with equal contents is skipped
		// too, as is any list equal to what another strip cached.
		if (items != null &&
				!items.equals(OnNowCache.getRecommandables())) {
			OnNowCache.setRecommandables((List<Recommendable>) items);
			// Until something sets a position, moveToFirst multiplies by -1; a first tile 300 wide
			// gives scrollTo(-300, 0).
			OnNowCache.setPosition(-1);
			Logger.Log.v(LOG_TAG, "Refreshing with %d items", items.size());
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contextMenuPivot.removeAllLayoutItems();					
					// The cache is re-read on every pass, with maxItemsInList as the cap; 25 items
					// and a cap of 10 build tiles 0 to 9, and a cap of 0 builds none.
					for (int i = 0; i < OnNowCache.getRecommandables().size() && i < maxItemsInList; ++i) {
						// Declared final so each click listener keeps its own item.
						final T contextItemData = (T) OnNowCache.getRecommandables().get(i);
						View v = createContextView(contextItemData);

						EventHelpers.recursiveHookOnClick(v, new OnClickListener() {
							@Override
							public void onClick(View v) {
								onContextItemClicked(contextItemData);								
							}
						});

						contextMenuPivot.addLayoutItem(v);
						// The first tile takes focus.
						if (i == 0)
							v.requestFocus();
					}					
				}
			});
		} else {
			Logger.Log.v(LOG_TAG, "Skipping refresh - new content is the same as the old");
		}
	}

	synchronized public void scrollToFirst() {
		if (contextMenuPivot != null) {
			// The scroll is queued on the pivot's message queue instead of running at once.
			contextMenuPivot.post(new Runnable() {
				@Override
				public void run() {
					mAiringScrollFirst.fullScroll(View.FOCUS_LEFT);
				}					
			});
		}
	}

	synchronized public void moveToFirst() {
		if (contextMenuPivot != null) {
			contextMenuPivot.post(new Runnable() {
				@Override
				public void run() {
					View first = contextMenuPivot.getChildAt(0);
					// The first tile's width is used for every step; width 200 and position 3
					// scroll to x = 600.
					if (first != null)
						mAiringScrollFirst.scrollTo(first.getMeasuredWidth()*OnNowCache.getPosition(), 0);
				}
			});
		}
	}

	@Override
	public void onViewLoadIfVisible(View v) {
		if (v != null)
			loadContextView(v);
	}

	// Both moves always report that they were not handled.
	public boolean onMoveLeft() {
		return false;
	}
	
	public boolean onMoveRight() {
		return false;
	}
}
