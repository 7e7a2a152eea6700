/*
 * Turns a list of SeasonProgram entries into ProgramListItemView rows keyed by program id. The
 * textViewResourceId goes only to the ArrayAdapter superclass, because getView builds its own row
 * views. A recycled view is reused only when it is a ProgramListItemView, in which case
 * setProgramId rebinds it; any other view is replaced by a new row.
 */
package com.talralin.android.mobile.ui.metadata.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.talralin.android.mobile.ui.metadata.model.SeasonProgram;
import com.talralin.android.mobile.ui.metadata.views.ProgramListItemView;

import java.util.List;

public class ProgramIdAdapter extends ArrayAdapter<SeasonProgram>
{
	private List<SeasonProgram> mItems;
	private Activity mActivity;

    public static class ViewHolder {

    	ProgramListItemView programListItemView;
    }
    
	public ProgramIdAdapter(Activity activity, int textViewResourceId, List<SeasonProgram> objects)
	{
		super(activity, textViewResourceId, objects);
		mItems = objects;
		mActivity = activity;
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as empty, and getItem returns null for a null list or for a position
		// outside 0 to size minus one.
		return mItems != null ? mItems.size() : 0;
	}
	
	@Override
	public SeasonProgram getItem(int position)
	{
		return mItems != null && position >= 0 && position < mItems.size() ? mItems.get(position) : null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SeasonProgram seasonPrograms = getItem(position);
		ProgramListItemView programListItemView;

		if (convertView != null && convertView instanceof ProgramListItemView) 
		{
            programListItemView = (ProgramListItemView)convertView;
            programListItemView.setProgramId(seasonPrograms .getProgramId());
        } else {
        	programListItemView = (new ProgramListItemView(mActivity, seasonPrograms .getProgramId()));
        }
        
        return programListItemView;
	}
}
