/*
 * LinearLayout that keeps the tiles in its own list and asks its listener to load each child added
 * while fewer than ten are present. init must run before any touch event, because onTouchEvent
 * uses the gesture detector without a null check. The layout consumes every touch and intercepts
 * from its children only when the detector reports a fling.
 */
package com.talralin.android.mobile.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class HorizontalLayout extends LinearLayout {
	private static final int MAX_ITEMS_TO_DISPLAY_AT_ONCE = 10;
	/**
	 * Minimum fling distance, in the events' pixel coordinates.
	 */
	private static final int MAJOR_MOVE = 60;
	private List<View> layoutItems = new ArrayList<View>();
	int mCurrent = 0;
	private GestureDetector gestureDetector;

	private HorizontalListener mListener;

	public HorizontalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets who loads the content of the first items added. */
	public void setListener(HorizontalListener listener) {
		mListener = listener;
	}

	public void init() {
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				final int xDistance = (int)(e2.getX() - e1.getX());
				final int yDistance = (int)(e2.getY() - e1.getY());
				// Either axis qualifies when it moves more than 60 and its velocity is the larger
				// one; dx 80, vx 900, vy 200 counts as a fling.
				return (Math.abs(xDistance) > MAJOR_MOVE && Math.abs(velocityX) > Math.abs(velocityY)) ||
					(Math.abs(yDistance) > MAJOR_MOVE && Math.abs(velocityY) > Math.abs(velocityX));
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void addView(View child) {
		super.addView(child);

		// The count is read after adding, so the first nine children are loaded and the tenth,
		// which makes the count 10, is not.
		if (mListener != null && getChildCount() < MAX_ITEMS_TO_DISPLAY_AT_ONCE)
			mListener.onViewLoadIfVisible(child);
	}

	public void addLayoutItem(View item) {
		layoutItems.add(item);
		addView(item);
	}

	public int getLayoutItemCount() {
		return layoutItems.size();
	}

	public void removeAllLayoutItems() {
		// Old children are hidden, stripped of their click listener and disabled before being
		// detached.
		layoutItems.clear();

		for (int i = 0; i < getChildCount(); ++i) {
			getChildAt(i).clearAnimation();
			getChildAt(i).setVisibility(View.GONE);
			getChildAt(i).setOnClickListener(null);
			getChildAt(i).setEnabled(false);
		}
		mCurrent = 0;
		
		super.removeAllViews();
	}

	public View getLayoutItemAt(int index) {
		// The index must be below getLayoutItemCount, or the list throws
		// IndexOutOfBoundsException.
		return layoutItems.get(index);
	}
}
