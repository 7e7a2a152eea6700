package com.talralin.android.mobile.ui.bottomview;

import java.util.Comparator;

/**
 * {@code Comparator} for {@code LowerListItem} sorted by alphabetical order.
 */
public class AlphabeticalLowerListItemComparator implements Comparator<LowerListItem> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compare(LowerListItem lli1, LowerListItem lli2) {
		// Case-sensitive String order, so "Zoo" sorts before "apple". A null name throws.
		return lli1.getName().compareTo(lli2.getName());
	}
}
