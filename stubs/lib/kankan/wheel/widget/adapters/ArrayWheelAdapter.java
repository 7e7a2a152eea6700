// Stand-in for android-wheel's array adapter (the library is not served by any registry): called
// members only.
package kankan.wheel.widget.adapters;

import android.content.Context;

/** A wheel of the given items, shown by their text. */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter
{
	private final T[] mItems;

	public ArrayWheelAdapter(Context context, T[] items)
	{
		super(context);
		mItems = items;
	}

	@Override
	public int getItemsCount()
	{
		return mItems.length;
	}

	@Override
	public CharSequence getItemText(int index)
	{
		if (index < 0 || index >= mItems.length)
		{
			return null;
		}
		T item = mItems[index];
		return item instanceof CharSequence ? (CharSequence) item : item.toString();
	}
}
