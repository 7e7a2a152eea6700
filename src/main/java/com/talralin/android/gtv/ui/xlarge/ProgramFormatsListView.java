/*
 * Shows a list of ProgramFormat entries and tunes to the one the user picks, either by clicking a
 * row or by pressing select on the remote. Key events reach it through an InputKeyDeterminer that
 * calls back into the InputKeyInterface methods here. Up and down wrap the selection around the
 * ends of the list and refresh the adapter so the row highlight follows. The adapter is created on
 * the first setProgramFormats call and reused afterwards. Tuning only happens when the view's
 * Context is an Activity.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.utility.ApsalarHelpers;
import com.talralin.android.gtv.utility.gtv.TuningHelpers;
import com.talralin.android.utility.InputKeyDeterminer;
import com.talralin.android.utility.InputKeyInterface;
import com.talralin.android.utility.UIHelpers;

import java.util.List;

public class ProgramFormatsListView extends ListView implements InputKeyInterface 
{
	/**
	 * Kept so onClick can cast it to the Activity that tuning needs, and so the adapter can
	 * inflate rows.
	 */
	private Context mContext;
	
	/**
	 * Null until setProgramFormats is first called, so the click and move handlers check it before
	 * touching the list.
	 */
	private ProgramFormatAdapter mAdapter;
	
	public ProgramFormatsListView(Context context) 
	{
		super(context);
		init(context);
	}
	
	public ProgramFormatsListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public ProgramFormatsListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Shared by all three constructors: routes row clicks and remote keys into the same tuning
	 * path, and asks for focus so the key listener can receive keys.
	 */
	private void init(Context context)
	{
		mContext = context;
		
		this.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{
				// Tunes to the clicked row through the same path the remote's select key takes.
				onClick(position);
			}
			
		});
		
		this.setOnKeyListener(new InputKeyDeterminer(this));
		requestFocus();
	}
	
	/**
	 * Select-key path: acts on the row holding the list selection, which is INVALID_POSITION (-1)
	 * when nothing is selected, so the range check below rejects it.
	 */
	private boolean onClick()
	{
		return onClick(getSelectedItemPosition());
	}

	/**
	 * Returns true only when the tune succeeds and records a tune_in event. A missing adapter,
	 * out-of-range position, null item or non-Activity context returns false with no message, and
	 * a failed tune shows the error dialog and also returns false.
	 */
	private boolean onClick(int position)
	{
		boolean handled = false;
		if(mAdapter != null)
		{
			if(position >= 0 && position < mAdapter.getCount())
			{
				ProgramFormat programFormat = mAdapter.getItem(position);
				if(programFormat != null && mContext instanceof Activity)
				{
					Activity activity = (Activity)mContext;
					if(TuningHelpers.tuneToFormat(activity, programFormat))
					{
						ApsalarHelpers.recordEvent("tune_in");
						handled = true;
					}
					else
					{
						UIHelpers.showDialog(mContext, R.string.failed_to_tune_title, R.string.failed_to_tune_message);
					}
				}
			}
		}
		
		return handled;
	}
	
	/**
	 * The first call builds the adapter over the given list and attaches it. Later calls clear and
	 * refill that same adapter, so setAdapter runs only once.
	 */
	public void setProgramFormats(List<ProgramFormat> programFormats)
	{
		if(mAdapter == null)
		{
			mAdapter = new ProgramFormatAdapter(mContext, R.layout.gtv_program_format_list_item, programFormats);
			this.setAdapter(mAdapter);
		}
		else
		{
			mAdapter.clear();
			mAdapter.addAll(programFormats);
		}
	}
	
	/**
	 * Besides binding title, details and HD badge, each row paints its own background from the
	 * list selection, which is why the move handlers call notifyDataSetChanged.
	 */
	private class ProgramFormatAdapter extends ArrayAdapter<ProgramFormat>
	{
		private Context mContext;
		private List<ProgramFormat> mItems;
		
		public ProgramFormatAdapter(Context context, int textViewResourceId, List<ProgramFormat> items) 
		{
			super(context, textViewResourceId, items);
			mContext = context;
			mItems = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.gtv_program_format_list_item, null);
			}
		
			ProgramFormat programFormat = mItems.get(position);
			if (convertView != null && programFormat != null)
			{
				// With a RatingString of "PG" the title reads "Tune In: PG"; with an empty one the
				// title view is not touched.
				if(!TextUtils.isEmpty(programFormat.RatingString))
				{
					TextView title = (TextView)convertView.findViewById(R.id.gtv_programFormatTitle);
					title.setText(String.format("Tune In: %s", programFormat.RatingString));
				}
				
				TextView info = (TextView)convertView.findViewById(R.id.gtv_programFormatInfo);
				info.setText(programFormat.toString(true, true, false));
				
				ImageView hdImage = (ImageView)convertView.findViewById(R.id.gtv_hdImage);
				// Null-checked because findViewById returns null when the inflated row has no view
				// with that id; the badge shows only when IsHd is true.
				if(hdImage != null)
				{
					hdImage.setVisibility(programFormat.IsHd == true ? View.VISIBLE : View.GONE);
				}
			}
			
			// Highlight the row that currently holds the list selection
			if(getSelectedItemPosition() == position)
			{
				convertView.setBackgroundColor(0xFFAC4526);
			}
			else
			{
				convertView.setBackgroundColor(0xFF222222);
			}
			
			return convertView;
		}

	}

	/**
	 * The remote's select key tunes to the current selection through the same path as a row click.
	 */
	@Override
	public boolean onSelect(View selectedView) {
		return onClick();
	}

	@Override
	public boolean onRequestFocus(View view) {
		requestFocus();
		return true;
	}

	/**
	 * Moves the selection one row down and wraps from the last row to the first, so in a 3-row
	 * list 2 becomes 0. The adapter is redrawn so the highlight follows, and the key is always
	 * reported as handled.
	 */
	@Override
	public boolean onMoveDown(View view) {
		if(mAdapter != null)
		{
			int currentPos = getSelectedItemPosition();
			if(currentPos == getCount() - 1)
			{
				currentPos = 0;
			}
			else
			{
				++currentPos;
			}
			
			setSelection(currentPos);
			mAdapter.notifyDataSetChanged();
		}
		return true;
	}

	/**
	 * Mirror of onMoveDown: position 0 wraps to getCount()-1, which is 2 in a 3-row list.
	 */
	@Override
	public boolean onMoveUp(View view) {
		if(mAdapter != null)
		{
			int currentPos = getSelectedItemPosition();
			if(currentPos == 0)
			{
				currentPos = getCount() - 1;
			}
			else
			{
				--currentPos;
			}
			
			setSelection(currentPos);
			mAdapter.notifyDataSetChanged();
		}
		return true;
	}

	/**
	 * Left, right and page keys return false, so this view reports them as not handled.
	 */
	@Override
	public boolean onMoveLeft(View view) {
		return false;
	}

	@Override
	public boolean onMoveRight(View view) {
		return false;
	}

	@Override
	public boolean onPageUp(View view) {
		return false;
	}

	@Override
	public boolean onPageDown(View view) {
		return false;
	}
	
}
