package com.talralin.android.utility;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar-day helpers in the default time zone.
 */
public class DateHelpers
{
	public static boolean isToday(Date date)
	{
		return isDaysFromToday(date, 0);
	}

	public static boolean isTomorrow(Date date)
	{
		return isDaysFromToday(date, 1);
	}

	/**
	 * The same instant's day at 00:00:00.000.
	 */
	public static Date setTimeToMidnight(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private static boolean isDaysFromToday(Date date, int days)
	{
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, days);
		Calendar other = Calendar.getInstance();
		other.setTime(date);
		return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
	}
}
