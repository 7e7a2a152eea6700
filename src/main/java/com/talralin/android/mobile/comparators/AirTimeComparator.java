package com.talralin.android.mobile.comparators;

import com.talralin.android.api.model.ProgramFormat;

import java.util.Comparator;

/**
 * Orders program formats by their air time.
 */
public class AirTimeComparator implements Comparator<ProgramFormat> {
	private final boolean mAscending;

	/** Earliest air time first. */
	public AirTimeComparator() {
		this(true);
	}

	/** Earliest first when ascending, latest first otherwise. */
	public AirTimeComparator(boolean ascending) {
		mAscending = ascending;
	}

	@Override
	public int compare(ProgramFormat lhs, ProgramFormat rhs) {
		int order = lhs.AirTime < rhs.AirTime ? -1 : (lhs.AirTime == rhs.AirTime ? 0 : 1);
		return mAscending ? order : -order;
	}
}
