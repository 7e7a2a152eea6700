package com.talralin.android.mobile.comparators;

import com.talralin.android.api.model.ProgramFormat;

import java.util.Comparator;

/**
 * Orders program formats by AirTime, earliest first unless built with ascending false.
 */
public class AirTimeComparator implements Comparator<ProgramFormat> {

	private final boolean mAscending;

	public AirTimeComparator() {
		this(true);
	}

	public AirTimeComparator(boolean ascending) {
		mAscending = ascending;
	}

	@Override
	public int compare(ProgramFormat lhs, ProgramFormat rhs) {
		int order = Long.valueOf(lhs.AirTime).compareTo(Long.valueOf(rhs.AirTime));
		return mAscending ? order : -order;
	}
}
