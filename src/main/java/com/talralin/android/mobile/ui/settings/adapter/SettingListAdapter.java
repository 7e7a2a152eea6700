package com.talralin.android.mobile.ui.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talralin.android.mobile.R;

import java.util.List;

/**
 * A settings list: one row per item, each with a name and a button whose selected state the
 * subclass shows in displayContentItem.
 */
public abstract class SettingListAdapter<T> extends BaseAdapter {
	protected Context mContext;
	private List<T> mContentItems;
	private int mRowLayout;

	public SettingListAdapter(Context context, List<T> contentItems) {
		this(context, contentItems, R.layout.settings_list_item);
	}

	SettingListAdapter(Context context, List<T> contentItems, int rowLayout) {
		mContext = context;
		mContentItems = contentItems;
		mRowLayout = rowLayout;
	}

	@Override
	public int getCount() {
		return mContentItems.size();
	}

	@Override
	public T getItem(int position) {
		return mContentItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(mRowLayout, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.noTextView = (TextView) view.findViewById(R.id.setting_item_number);
			viewHolder.NameTextView = (TextView) view.findViewById(R.id.setting_item_name);
			viewHolder.EnabledButton = view.findViewById(R.id.setting_item_enabled);
			viewHolder.FavoriteButton = view.findViewById(R.id.setting_item_favorite);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		displayContentItem(getItem(position), viewHolder);
		return view;
	}

	/** Fills the row's views for the item. */
	abstract void displayContentItem(T contentItem, ViewHolder viewHolder);

	/** The row's views; the number and favourite button are on channel rows only. */
	static class ViewHolder {
		TextView noTextView;
		TextView NameTextView;
		View EnabledButton;
		View FavoriteButton;
	}
}
