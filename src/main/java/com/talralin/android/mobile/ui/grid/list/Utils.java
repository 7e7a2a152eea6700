/*
 * Holds app-wide static state for the grid list: a start and end time, a scroll position, a scroll
 * flag and a list position, plus the current time rounded down to a half hour.
 */
package com.talralin.android.mobile.ui.grid.list;

public class Utils {
	static long startTime;
	private static long endTime;
	static int mPos = 0;
	private static boolean mScroll = false;
	private static int mListPos = 0;

	public static long getStartTime() {
		return startTime;
	}

	public static void setStartTime(long startTime) {
		Utils.startTime = startTime;
	}

	public static long getEndTime() {
		return endTime;
	}

	public static void setEndTime(long endTime) {
		Utils.endTime = endTime;
	}

	public static void setScrollPostion(int pos) {
		if (pos != 0) {
			mPos = pos;
		}
		else {
			mPos = 0;
		}
	}

	public static int getScrollPostion() {
		// A stored -1 reads as 0 and is also reset to 0 in the field.
		if (mPos != -1) {
			return mPos;
		}
		else {
			mPos = 0;
			return mPos;
		}
	}

	public static void isScrollposion(boolean b) {
		mScroll = b;
	}

	public static boolean getScroll() {
		return mScroll;
	}

	public static void setPosition(int postion) {
		mListPos = postion;
	}

	public static int getPosition() {
		return mListPos;
	}

	// Current time rounded down to the half hour
	public static long getCurentStartTime() {
		// For example 1,000,000,000 ms becomes 999,000,000 ms.
		return (System.currentTimeMillis() / 1800000L) * 1800000L;
	}
}
