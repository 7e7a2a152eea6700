package com.talralin.android.mobile.ui.settings.adapter;

import android.content.Context;

import com.talralin.android.mobile.R;

import java.util.List;

/**
 * A settings list of channels: rows also show the channel number and a favourite button.
 */
public abstract class ChanneListAdapter<T> extends SettingListAdapter<T> {
	public ChanneListAdapter(Context context, List<T> contentItems) {
		super(context, contentItems, R.layout.settings_channel_item);
	}
}
