// Stand-in for android-wheel's numeric adapter (the library is not served by any registry): called
// members only.
package kankan.wheel.widget.adapters;

import android.content.Context;

/** A wheel of the numbers from min to max, formatted with the format (e.g. "%02d"). */
public class NumericWheelAdapter extends AbstractWheelTextAdapter
{
	private final int mMin;
	private final int mMax;
	private final String mFormat;

	public NumericWheelAdapter(Context context, int min, int max, String format)
	{
		super(context);
		mMin = min;
		mMax = max;
		mFormat = format;
	}

	@Override
	public int getItemsCount()
	{
		return mMax - mMin + 1;
	}

	@Override
	public CharSequence getItemText(int index)
	{
		if (index < 0 || index >= getItemsCount())
		{
			return null;
		}
		int value = mMin + index;
		return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
	}
}
