package com.talralin.android.mobile.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns horizontal flings into left and right swipes for its listener. Views pass their touch
 * events to onTouchEvent.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	/** A swipe towards the left, which moves to the next item. */
	public static final int SWIPE_LEFT = 3;
	/** A swipe towards the right, which moves to the previous item. */
	public static final int SWIPE_RIGHT = 4;

	/** Shortest horizontal move, in pixels, that counts as a swipe. */
	private static final int SWIPE_MIN_DISTANCE = 100;

	private final GestureDetector mDetector;
	private final SimpleGestureListener mListener;

	public SimpleGestureFilter(Context context, SimpleGestureListener listener) {
		mDetector = new GestureDetector(context, this);
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	/**
	 * Only moves that are more horizontal than vertical count, so vertical scrolling is left alone.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(dy)) {
			return false;
		}
		mListener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
		return true;
	}

	public interface SimpleGestureListener {
		/** Called with SWIPE_LEFT or SWIPE_RIGHT. */
		void onSwipe(int direction);
	}
}
