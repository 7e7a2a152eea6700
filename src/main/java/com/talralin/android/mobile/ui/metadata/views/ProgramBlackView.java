/*
 * Shows a checkbox that blacklists or un-blacklists one program or series through TalraLinClient.
 * setView stores the program or series, then asks the server for the blacklisted ids so the
 * checkbox and flags start out matching. Clicking the checkbox opens a confirm dialog, and the
 * dialog's listener sends the blacklist or whitelist request. Each successful response updates
 * isBlacked, imageViewState and the checkbox together, and ViewHelpers.setProgramBlack mirrors the
 * latest state. setView must run before any click, because the id and name come from the stored
 * program or series.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Series;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.android.mobile.utility.ViewHelpers;

import java.util.ArrayList;
import java.util.List;

public class ProgramBlackView extends RelativeLayout
{
	private Program mProgram;
	private Series mSeries;

	private Activity mActivity;
	private boolean imageViewState = true;
	
	
	public CheckBox mBlockCheckbox;
	
	private boolean isBlacked;
	
	public ProgramBlackView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
    public ProgramBlackView(Context context)
    {
        super(context);
        init(context);
    }

    public ProgramBlackView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }


    /**
     * Inflates the layout into this view, then sizes the checkbox through ViewHelpers.getPX. Large
     * screens get 48 by 49 in either orientation, extra-large screens get 55 by 56 only when the
     * preferred orientation is 0, and all other sizes get 31 by 32.
     */
    private void init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate( R.layout.metadata_program_black_view, this, true);
				
		
		// The context is cast to Activity, so this view can only be built with an Activity
		// context.
		mActivity = (Activity) context;
		mBlockCheckbox = (CheckBox) findViewById(R.id.program_block_id);
	    int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
		// Size the block checkbox for the screen size
		switch (screenSize) 
		{
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
        	if(ViewHelpers.getPreferredOrientation() == Configuration.ORIENTATION_PORTRAIT)
        	{
        		if(mBlockCheckbox != null)
        		{
        			LayoutParams layoutParams = new LayoutParams(ViewHelpers.getPX(mActivity, 48), ViewHelpers.getPX(mActivity, 49));
                    mBlockCheckbox.setLayoutParams(layoutParams);
        		}
        	}
        	else
        	{
    			if(mBlockCheckbox != null)
        		{
        			LayoutParams layoutParams = new LayoutParams(ViewHelpers.getPX(mActivity, 48), ViewHelpers.getPX(mActivity, 49));
                    mBlockCheckbox.setLayoutParams(layoutParams);
        		}
            	
            }
            break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
        	if(ViewHelpers.getPreferredOrientation() == 0)
        	{
        		if(mBlockCheckbox != null)
        		{
        			LayoutParams layoutParams = new LayoutParams(ViewHelpers.getPX(mActivity, 55), ViewHelpers.getPX(mActivity, 56));
                    mBlockCheckbox.setLayoutParams(layoutParams);
        		}
        	}
            break;
    	default:
			if(mBlockCheckbox != null)
    		{
    			LayoutParams layoutParams = new LayoutParams(ViewHelpers.getPX(mActivity, 31), ViewHelpers.getPX(mActivity, 32));
                mBlockCheckbox.setLayoutParams(layoutParams);
    		}
            break;
    	}
		
		
		// A CheckBox has already toggled its checked state when this listener runs, so the
		// dialog's cancel path resets it from isBlacked.
		mBlockCheckbox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				DialogCreator.createMetadataTrashDialog(mActivity, getUnityName(), ViewHelpers.getRecommendReason(), mDialoglistener);
				
			}
		});
		
		
	}
    
    /**
     * A Program argument fills mProgram, and any other object is cast to Series; either way the
     * blacklist lookup starts right away.
     */
    public void setView(Object object)
    {
    	if(object instanceof Program)
    	{
    		mProgram = (Program) object;
    	}
    	else
    	{
    		mSeries = (Series) object;
    	}
    	
    	getBlackListUnities();
    }
    
    
    /**
     * The dialog's answer is read from ViewHelpers.isBlackFlag, and false is handled like a
     * cancel. The checkbox and flags change only inside the request callbacks' onCompleted.
     */
    protected DialogListener mDialoglistener = new DialogListener()
	{
		@Override
		public void onComplete(final View view)
		{
			if(ViewHelpers.isBlackFlag())
			{
				// True means the next confirm blacklists. getBlackListUnities sets it false when
				// this unity is already blacklisted, and each completed confirm flips it, so the
				// next confirm undoes the last.
				if(imageViewState)
				{
					TalraLinClient.getInstance().blacklistUnity(getUnityIds())
					.beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>()
							{
								@Override
								public void onCompleted(Boolean result)
								{
									isBlacked = true;
									imageViewState = false;
									mBlockCheckbox.setChecked(true);
									ViewHelpers.setProgramBlack(true);
								}
							});
				}
				else
				{
					// Whitelisting takes a list, so the single unity id is wrapped in a
					// one-element list.
					List<Long> mProgramListID = new ArrayList<Long>(); 
					mProgramListID.add(getUnityIds());
					TalraLinClient.getInstance().whitelistUnities(mProgramListID)
					.beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>()
					{
						@Override
						public void onCompleted(Boolean result)
						{
							isBlacked = false;
							imageViewState = true;
							mBlockCheckbox.setChecked(false);
							ViewHelpers.setProgramBlack(false);
						}
					});
					
				
				}
			}
			else
			{
				onCancel();
			}
	    	
		}

		@Override
		public void onCancel()
		{
			// Puts the checkbox back to the last known blacklist state, undoing the toggle made by
			// the click.
			mBlockCheckbox.setChecked(isBlacked);
		}
	};
	
    /**
     * Walks the server's blacklisted ids until one equals this unity's id. Each non-matching id
     * before it sets the global program-black flag to false. A match sets isBlacked, checks the
     * box, arms the next confirm to whitelist and sets the flag true. An empty list changes
     * nothing.
     */
    private void getBlackListUnities()
    {
		TalraLinClient.getInstance().getBlacklistedUnities(
            new TalraLinClient.DefaultApiCallback<List<Long>>()
            {
                @Override
                public void onCompleted(List<Long> result)
                {
                    for (Long unityId : result)
                    {
                        if(!unityId.equals(getUnityIds()))
                        {
							ViewHelpers.setProgramBlack(false);
                            continue;
                        }
                    	
                        isBlacked = true;
                    	mBlockCheckbox.setChecked(true);
                    	imageViewState = false;
						ViewHelpers.setProgramBlack(true);
                        break;
                    }
                }
            });
	}
    
    /**
     * Returns the series id when a series was set; otherwise it returns the program's SeriesId, or
     * the program's own Id when SeriesId is -1. For a program with Id 7 and SeriesId -1 the result
     * is 7; with SeriesId 42 it is 42.
     */
    private Long getUnityIds()
    {
    	return (mSeries != null) ? mSeries.Id : ((mProgram.SeriesId == -1) ? mProgram.Id : mProgram.SeriesId);
    }

	/**
	 * Picks the name the same way as getUnityIds: the series name, else the program title for a
	 * standalone program, else the program's series name.
	 */
	private String getUnityName()
	{
		return (mSeries != null) ? mSeries.Name : ((mProgram.SeriesId == -1) ? mProgram.Title : mProgram.Series.Name);
	}
}
