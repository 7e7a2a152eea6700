package com.talralin.android.mobile.ui.metadata.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talralin.android.mobile.R;

/**
 * A season's header in the episodes list: its name and its watched box.
 */
public class SectionView extends LinearLayout {

	public TextView section;
	public CheckBox watched;

	public SectionView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.metadata_section_view, this, true);
		section = (TextView) findViewById(R.id.header);
		watched = (CheckBox) findViewById(R.id.section_watched);
	}
}
