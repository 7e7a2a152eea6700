// Stand-in for android-wheel's text adapter base (the library is not served by any registry):
// called members only. Items are inflated from the item layout and get their text in the text view.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter
{
	/** No layout or no text view: without an item layout each item is a plain TextView. */
	public static final int NO_RESOURCE = 0;

	protected Context context;
	private int mItemResource;
	private int mItemTextResource;

	protected AbstractWheelTextAdapter(Context context)
	{
		this(context, NO_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource)
	{
		this.context = context;
		mItemResource = itemResource;
		mItemTextResource = itemTextResource;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public void setItemResource(int itemResource)
	{
		mItemResource = itemResource;
	}

	public void setItemTextResource(int itemTextResource)
	{
		mItemTextResource = itemTextResource;
	}

	/** The view of the item, reusing the cached view; null for an index out of range. */
	public View getItem(int index, View cachedView, ViewGroup parent)
	{
		if (index < 0 || index >= getItemsCount())
		{
			return null;
		}
		View view = cachedView;
		if (view == null)
		{
			view = mItemResource == NO_RESOURCE ? new TextView(context)
					: LayoutInflater.from(context).inflate(mItemResource, parent, false);
		}
		TextView text = mItemResource == NO_RESOURCE ? (TextView) view
				: mItemTextResource == NO_RESOURCE ? null : (TextView) view.findViewById(mItemTextResource);
		if (text != null)
		{
			text.setText(getItemText(index));
		}
		return view;
	}
}
