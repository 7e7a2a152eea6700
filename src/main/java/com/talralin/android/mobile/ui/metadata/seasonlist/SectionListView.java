package com.talralin.android.mobile.ui.metadata.seasonlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.talralin.android.mobile.ui.metadata.adapter.SeasonListAdapter;

/**
 * A list whose pinned header shows the section of the top row while the list scrolls.
 */
public class SectionListView extends ListView {

	private View mHeaderView;

	public SectionListView(Context context) {
		super(context);
	}

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		requestLayout();
	}

	/**
	 * The header is drawn over the top row, filled by the adapter for that row's section.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView != null && getChildCount() > 0 && getAdapter() instanceof SeasonListAdapter) {
			((SeasonListAdapter) getAdapter()).configurePinnedHeader(mHeaderView, getFirstVisiblePosition(), 255);
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
