/*
 * Abstract base for title-only list adapters. Rows are inflated from metadata_content_list_item,
 * and a ViewHolder caching the title view is kept in each row's tag, so recycled rows skip
 * findViewById. Subclasses fill each row through displayContentItem.
 */
package com.talralin.android.mobile.ui.metadata.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talralin.android.mobile.R;

import java.util.List;

abstract class ContentAdapter<T> extends ArrayAdapter<T>
{
	/**
	 * Static and reassigned by every constructor, so all adapters share the inflater of the most
	 * recently created one.
	 */
	public static LayoutInflater mInflater;
	private List<T> mContentItems;
	public Context mContext;

	
	public static class ViewHolder
	{
        TextView contentTitle;

	}
	
	public ContentAdapter(Context context, List<T> contentItems)
	{
		super(context,R.layout.metadata_content_list_item, contentItems);
		mContext = context;
		mContentItems = contentItems;
		mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount()
	{
		 return mContentItems .size();
	}

	@Override
	public T getItem(int position)
	{
		return mContentItems. get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are row positions, so they change whenever the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder cellHolder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.metadata_content_list_item, null);
			cellHolder = new ViewHolder();
			cellHolder.contentTitle = (TextView) convertView.findViewById(R.id.contentTitle);
			convertView.setTag(cellHolder);
		}
		else
		{
			cellHolder = (ViewHolder) convertView.getTag();
		}
		
		// Reads the list given to the constructor directly, so position must lie between 0 and
		// size minus one or get throws.
		T contentItem = mContentItems. get(position);
		displayContentItem(contentItem, cellHolder);
   
		return convertView;
	}

    abstract void displayContentItem(T contentItem, ViewHolder viewHolder);

}
