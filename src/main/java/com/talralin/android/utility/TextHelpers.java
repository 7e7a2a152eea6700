package com.talralin.android.utility;

/**
 * String helpers.
 */
public class TextHelpers
{
	public static boolean isNullOrEmpty(CharSequence text)
	{
		return text == null || text.length() == 0;
	}

	/**
	 * "007" gives "7"; a string of zeros keeps its last one, so "00" gives "0".
	 */
	public static String TrimLeadingZeros(String text)
	{
		if (text == null)
		{
			return null;
		}
		int i = 0;
		while (i < text.length() - 1 && text.charAt(i) == '0')
		{
			i++;
		}
		return text.substring(i);
	}
}
