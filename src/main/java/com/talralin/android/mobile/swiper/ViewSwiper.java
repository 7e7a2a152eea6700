package com.talralin.android.mobile.swiper;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.ui.grid.list.DashboardSuggestedView;
import com.talralin.android.ui.grid.DashboardBaseGridView;

/**
 * Gesture overlay holding a grid. A horizontal swipe across it goes to the grid: right to left
 * moves it to the later half hour (onMoveRight), left to right to the earlier one (onMoveLeft).
 */
public class ViewSwiper extends GestureOverlayView {
	private static final String LOG_TAG = ViewSwiper.class.getName();
	/** Shortest horizontal travel that counts as a swipe, in dp. */
	private static final int MIN_SWIPE_DP = 50;

	private float mDownX;
	private float mDownY;
	private Animation mInAnimation = new AlphaAnimation(0f, 1f);

	public ViewSwiper(Context context) {
		super(context);
		mInAnimation.setDuration(300);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			if (Math.abs(dx) >= MIN_SWIPE_DP * getResources().getDisplayMetrics().density && Math.abs(dx) > Math.abs(dy)) {
				move(dx < 0);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	private void move(boolean right) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Logger.Log.v(LOG_TAG, "swipe " + (right ? "right" : "left"));
			if (child instanceof DashboardBaseGridView) {
				DashboardBaseGridView grid = (DashboardBaseGridView) child;
				if (right) {
					grid.onMoveRight(child);
				} else {
					grid.onMoveLeft(child);
				}
			} else if (child instanceof DashboardSuggestedView) {
				DashboardSuggestedView grid = (DashboardSuggestedView) child;
				if (right) {
					grid.onMoveRight(child);
				} else {
					grid.onMoveLeft(child);
				}
			}
		}
	}

	/**
	 * Brings the views it holds in with the current animation.
	 */
	public void addRemoveView() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).startAnimation(mInAnimation);
		}
	}

	/**
	 * The views slide in from the right, as the later half hour does.
	 */
	public void setRightAnimation() {
		mInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		mInAnimation.setDuration(300);
		addRemoveView();
	}
}
