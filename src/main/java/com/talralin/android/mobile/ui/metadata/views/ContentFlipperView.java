package com.talralin.android.mobile.ui.metadata.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.talralin.android.mobile.utils.SimpleGestureFilter;

import java.util.List;

/**
 * Shows one content item at a time under a header; a left or right swipe moves to the next or
 * previous item. The item views pass their touches to getGestureDetector.
 */
public abstract class ContentFlipperView<T> extends LinearLayout implements SimpleGestureFilter.SimpleGestureListener {

	protected List<T> mContentItems;
	private FrameLayout mHeaderFrame;
	private ViewFlipper mViewFlipper;
	private SimpleGestureFilter mGestureFilter;
	private int mCurrentIndex;

	public ContentFlipperView(Activity activity) {
		super(activity);
		setOrientation(VERTICAL);
		mHeaderFrame = new FrameLayout(activity);
		addView(mHeaderFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mViewFlipper = new ViewFlipper(activity);
		addView(mViewFlipper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mGestureFilter = new SimpleGestureFilter(activity, this);
	}

	/**
	 * Puts the layout in the header place, replacing the one before, and returns its view with
	 * this id.
	 */
	protected View inflateHeaderView(int layoutId, int viewId) {
		mHeaderFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, mHeaderFrame, true);
		return mHeaderFrame.findViewById(viewId);
	}

	protected SimpleGestureFilter getGestureDetector() {
		return mGestureFilter;
	}

	protected int getCurrentIndex() {
		return mCurrentIndex;
	}

	/**
	 * The item shown first when the flipper is next loaded.
	 */
	protected void setCurrentIndex(int index) {
		mCurrentIndex = index;
	}

	/**
	 * Builds one view per item and shows the current one.
	 */
	protected void loadViewFlipper() {
		mViewFlipper.removeAllViews();
		if (mContentItems != null) {
			for (T item : mContentItems) {
				mViewFlipper.addView(createViewForContentItem(item));
			}
		}
		if (mCurrentIndex < mViewFlipper.getChildCount()) {
			mViewFlipper.setDisplayedChild(mCurrentIndex);
		}
	}

	/**
	 * A swipe stops at the first and the last item.
	 */
	@Override
	public void onSwipe(int direction) {
		int index = mCurrentIndex + (direction == SimpleGestureFilter.SWIPE_LEFT ? 1 : -1);
		if (index >= 0 && index < mViewFlipper.getChildCount()) {
			mCurrentIndex = index;
			mViewFlipper.setDisplayedChild(index);
			contentHasChanged();
		}
	}

	abstract View createViewForContentItem(T contentItem);

	/**
	 * Called when the items or the current item have changed.
	 */
	abstract void contentHasChanged();
}
