package com.talralin.android.mobile.ui.settings;

import com.talralin.android.api.model.Station;

/**
 * Owner of the channel list: keeps whether each station is selected and whether it is a favourite.
 */
public interface ChannelListItemDelegate {
	void listItemSelected(Station station, boolean selected, boolean favEnabled);

	boolean listItemIsSelected(Station station);

	boolean favoriteItemIsSelected(long id);
}
