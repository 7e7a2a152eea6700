// Stand-in for android-wheel's WheelView (the library is not served by any registry): called
// members only. It shows the current item of its adapter; a vertical drag turns it by the items
// it covers and tells the scrolling listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends FrameLayout
{
	/** Height of one item while the wheel has not been laid out, in dp. */
	private static final int ITEM_HEIGHT_DP = 40;

	private AbstractWheelTextAdapter mAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private float mDownY;
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context)
	{
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter)
	{
		mAdapter = adapter;
		showCurrentItem();
	}

	/** A cyclic wheel goes round past its last item to the first. */
	public void setCyclic(boolean cyclic)
	{
		mCyclic = cyclic;
	}

	public int getCurrentItem()
	{
		return mCurrentItem;
	}

	/** An index out of range wraps on a cyclic wheel and is ignored otherwise. */
	public void setCurrentItem(int index)
	{
		int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
		if (count == 0)
		{
			return;
		}
		if (mCyclic)
		{
			index = ((index % count) + count) % count;
		}
		else if (index < 0 || index >= count)
		{
			return;
		}
		mCurrentItem = index;
		showCurrentItem();
	}

	public void addScrollingListener(OnWheelScrollListener listener)
	{
		mScrollingListeners.add(listener);
	}

	private void showCurrentItem()
	{
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		removeAllViews();
		View item = mAdapter == null ? null : mAdapter.getItem(mCurrentItem, old, this);
		if (item != null)
		{
			addView(item);
		}
	}

	private int itemHeight()
	{
		int height = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
		return height > 0 ? height : (int) (ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			for (OnWheelScrollListener listener : mScrollingListeners)
			{
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Dragging up brings the following items in.
			int target = mCurrentItem + Math.round((mDownY - event.getY()) / itemHeight());
			if (!mCyclic && mAdapter != null)
			{
				target = Math.max(0, Math.min(mAdapter.getItemsCount() - 1, target));
			}
			setCurrentItem(target);
			for (OnWheelScrollListener listener : mScrollingListeners)
			{
				listener.onScrollingFinished(this);
			}
			break;
		default:
			break;
		}
		return true;
	}
}
