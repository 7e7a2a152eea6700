package com.talralin.android.mobile.ui.metadata.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * A list adapter in sections. Each row is built by getAmazingView; the first row of a section also
 * shows the section header, and a SectionListView keeps the current section's header pinned on top.
 */
public abstract class SeasonListAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Builds the row for this position, like getView.
	 */
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/**
	 * Shows or hides the row's own section header; it shows on the first row of each section.
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/**
	 * Fills the pinned header for the section of the row at this position.
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	/**
	 * Asks for the rows of the next page, for adapters that load by pages.
	 */
	protected abstract void onNextPageRequested(int page);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
		return view;
	}
}
