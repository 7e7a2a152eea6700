package com.talralin.android.mobile.ui.search;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.seasonlist.SectionListItemInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rows of a linked adapter with a header row before each run of rows of the same
 * section: items in sections A, A, B give the rows [A], a, a, [B], b.
 */
public class SearchListAdapter<T extends SectionListItemInterface> extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

	private LayoutInflater mInflater;
	private ArrayAdapter<T> mLinkedAdapter;
	private int mHeaderColor;
	/** Each row: the section name of a header, or the linked adapter's position of an item. */
	private List<Object> mRows = new ArrayList<Object>();

	public SearchListAdapter(LayoutInflater inflater, ArrayAdapter<T> linkedAdapter, int headerColorId) {
		mInflater = inflater;
		mLinkedAdapter = linkedAdapter;
		mHeaderColor = inflater.getContext().getResources().getColor(headerColorId);
		linkedAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				updateSections();
				notifyDataSetChanged();
			}
		});
		updateSections();
	}

	private void updateSections() {
		mRows.clear();
		String section = null;
		for (int i = 0; i < mLinkedAdapter.getCount(); i++) {
			String itemSection = mLinkedAdapter.getItem(i).getSection();
			if (!itemSection.equals(section)) {
				mRows.add(itemSection);
				section = itemSection;
			}
			mRows.add(i);
		}
	}

	private boolean isHeader(int position) {
		return mRows.get(position) instanceof String;
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	/** The section name for a header row, else the linked adapter's item. */
	@Override
	public Object getItem(int position) {
		return isHeader(position) ? mRows.get(position) : mLinkedAdapter.getItem((Integer) mRows.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1 + mLinkedAdapter.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? TYPE_SECTION_HEADER : 1 + mLinkedAdapter.getItemViewType((Integer) mRows.get(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isHeader(position)) {
			return mLinkedAdapter.getView((Integer) mRows.get(position), convertView, parent);
		}
		TextView header = (TextView) convertView;
		if (header == null) {
			header = (TextView) mInflater.inflate(R.layout.search_section_header, parent, false);
		}
		header.setText((String) mRows.get(position));
		header.setTextColor(mHeaderColor);
		return header;
	}
}
