package com.talralin.android.mobile.ui.metadata.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.mobile.R;

import java.util.List;

/**
 * A Program Format Choices View.
 * 
 */
public class ProgramTuningView extends RelativeLayout { 
    
    private Context mContext;
    private List<ProgramFormat> mProgramFormats;
    private LinearLayout mProgramFormatsLayout;
    private RelativeLayout mTuneInLayout;
    private ProgramFormatView mSelectedProgramFormatView;
    private ProgramTuningButton mTuneInView;
    private WatchListView mWatchListView;
    private ProgramView.UserCheckinListener mUserCheckinListener;
    
    /**
     * A Program Format Choices View.
     * 
     * @param context The context in which the view is being used.
     * @param attrs Set of attributes of the view.
     * @param defStyle Default style of the view.
     */
    public ProgramTuningView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * A Program Format Choices View.
     * 
     * @param context The context in which the view is being used.
     * @param attrs Set of attributes of the view.
     */
    public ProgramTuningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * A Program Format Choices View.
     * 
     * @param context The context in which the view is being used.
     */
    public ProgramTuningView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.metadata_program_tuning_view, this, true);
        Resources r = getResources();

        mProgramFormatsLayout = (LinearLayout) findViewById(R.id.programFormatsLayout);
        mTuneInView = (ProgramTuningButton) findViewById(R.id.tuning_id);
        mWatchListView = (WatchListView) findViewById(R.id.watchListView);

        // On xlarge screens the watch list always stays visible.
        switch (r.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            break;
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
        default:
            // In portrait orientation for regular size screen, the watchlist is not showing.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mWatchListView.setVisibility(View.GONE);
            }

            break;
        }
    }

    /**
     * Set the Program Format Choices View content.
     * 
     * @param program Program that this tuning view is associated with.
     * @param programFormats The list of ProgramFormats to show
     */
    public void setProgramFormats(Program program, List<ProgramFormat> programFormats, ProgramView.UserCheckinListener listener) {
 
        // Writes the program straight into the button so that its click handler can use it.
        mTuneInView.mProgram = program; 
        mProgramFormats = programFormats;
        mUserCheckinListener = listener;
        
        if (mWatchListView != null) {
            mWatchListView.setWatchList(mTuneInView.mProgram);
        }

        // The format list is rebuilt on every call, and views from earlier calls are dropped.
        mProgramFormatsLayout.removeAllViews();
        bringChildToFront(mProgramFormatsLayout);
        
        if (mProgramFormats != null && mProgramFormats.size() > 0) {
            for (int i = 0; i < mProgramFormats.size(); i++) {
                ProgramFormat programFormat = mProgramFormats.get(i);
                ProgramFormatView programFormatView = new ProgramFormatView(mContext, programFormat);
                // The view id is the list index. getSelectedProgramFormat reads it back to look up
                // mProgramFormats, so ids must match positions.
                programFormatView.setId(i);
                programFormatView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (v instanceof ProgramFormatView) {
                           setSelectedProgramFormatView((ProgramFormatView)v);
                        }
                    }
                });
                mProgramFormatsLayout.addView(programFormatView);
                // The first format is selected automatically, which fills in the button's texts
                // and image.
                if (i == 0 ) {
                    setSelectedProgramFormatView(programFormatView);
                }
            }
        }
        else {
            Resources r = mContext.getResources();
            if (r == null || mTuneInLayout == null) {
                return;
            }
            // With no formats, the tune-in area gets a fixed width of 220dp, for example 330px at
            // density 1.5.
            int formatWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, r.getDisplayMetrics());
            mTuneInLayout.getLayoutParams().width = formatWidth;
        }
    }
  
    /**
     * Re-selecting the current view returns early, so the button is not rebuilt. The previously
     * selected view goes back to a transparent background.
     */
    private void setSelectedProgramFormatView(ProgramFormatView programFormatView) {
      
        if (mSelectedProgramFormatView != null) {
            if (mSelectedProgramFormatView == programFormatView) {
    
                return;
            }
            mSelectedProgramFormatView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        mSelectedProgramFormatView = programFormatView;
        // Opaque gray (alpha FF) marks the selected format.
        mSelectedProgramFormatView.setBackgroundColor(0xFF5B5B5B);
        if (getSelectedProgramFormat() != null)
            mTuneInView.setSelectedProgramFormatView(getSelectedProgramFormat(),mUserCheckinListener);
    }
    
    /**
     * Also stores the format into the button's mProgramFormat as a side effect. The button's click
     * handler depends on this.
     */
    private ProgramFormat getSelectedProgramFormat() {
        if (mSelectedProgramFormatView != null) {
            int index = mSelectedProgramFormatView.getId();
            mTuneInView.mProgramFormat = mProgramFormats.get(index);
            return mTuneInView.mProgramFormat;
        } else {
            return null;
        }
    }

}
