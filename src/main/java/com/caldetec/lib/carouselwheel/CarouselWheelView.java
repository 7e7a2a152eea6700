package com.caldetec.lib.carouselwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal wheel of the adapter's items, one text each, the current one selected. A tap on an
 * item tells the clicked listeners; a sideways drag turns the wheel by the items it covers, telling
 * the scrolling listeners, and the changed listeners when the current item moves.
 */
public class CarouselWheelView extends LinearLayout {
	private WheelAdapter mAdapter;
	private int mCurrentItem;
	private float mDownX;
	private boolean mScrolling;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public CarouselWheelView(Context context) {
		this(context, null);
	}

	public CarouselWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public WheelAdapter getAdapter() {
		return mAdapter;
	}

	/** Shows the adapter's items, the first one current. */
	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		mCurrentItem = 0;
		removeAllViews();
		for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
			final int index = i;
			TextView item = new TextView(getContext());
			item.setText(adapter.getItem(i));
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (OnWheelClickedListener listener : mClickingListeners) {
						listener.onItemClicked(CarouselWheelView.this, index);
					}
				}
			});
			addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		showSelection();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** An index out of range is ignored. */
	public void setCurrentItem(int index) {
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount() || index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		showSelection();
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private void showSelection() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == mCurrentItem);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
		}
		// A drag of at least one item is the wheel's; a tap stays with the item.
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - mDownX) >= itemWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mScrolling) {
				mScrolling = true;
				for (OnWheelScrollListener listener : mScrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mScrolling) {
				mScrolling = false;
				// Dragging to the left brings the following items in.
				int target = mCurrentItem + Math.round((mDownX - event.getX()) / itemWidth());
				if (mAdapter != null) {
					setCurrentItem(Math.max(0, Math.min(mAdapter.getItemsCount() - 1, target)));
				}
				for (OnWheelScrollListener listener : mScrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			return true;
		default:
			return false;
		}
	}

	private float itemWidth() {
		int width = getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
		return width > 0 ? width : 60 * getResources().getDisplayMetrics().density;
	}
}
