/*
 * Shows one program row in a season list: the title, either an episode and air-date line or the
 * next airing time, and HD and new badges. Given a program id, loadProgram takes the program from
 * TalraLinClient's cache or fetches it. loadProgramFormats then finds the program's current
 * formats from the cache or a background request. Each path ends in updateUI, which posts the text
 * changes to the UI thread. mProgramId holds the id currently wanted, and async responses for
 * another id are dropped, so setProgramId can reuse a row while older requests are still running.
 * getSection groups rows by season.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.ProgramFormatsInfo;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.data.DataMembers;
import com.talralin.android.mobile.ui.metadata.seasonlist.SectionListItemInterface;
import com.talralin.android.utility.DataHelpers;
import com.talralin.android.utility.DateHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ProgramListItemView extends RelativeLayout implements SectionListItemInterface
{
    private long mProgramId;
    private Activity mActivity;
    public Program mProgram;
    public ProgramFormat mProgramFormat;
    public List<ProgramFormat> programFormats;
    private ProgramListItemViewHolder mViewHolder;

    /**
     * The activity both inflates the layout and supplies runOnUiThread for every UI update that
     * comes from a network callback.
     */
    public ProgramListItemView(Activity activity, long mProgramId) 
    {
        super(activity);
        this.mActivity = activity;
        this.mProgramId = mProgramId;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.metadata_program_list_item_view, this);

        setViewHolder();
        
        loadProgram(mProgramId);

    }

    /**
     * Replaces the id before loading, so callbacks still pending for the previous id fail the id
     * checks and are ignored.
     */
    public void setProgramId(long programId)
    {
    	mProgramId = programId;
    	loadProgram(programId);
    }
    
    private void loadProgram(long programId)
    {
        mProgram = TalraLinClient.getInstance().getCachedProgram(programId);

        // If the program is not cached, then we must retrieve it from the Buddy TV web service.
        if (mProgram == null)
        {
            List<Long> programIds = new ArrayList<Long>();
            programIds.add(programId);
            TalraLinClient.getInstance().getPrograms(programIds).beginExecute(
                new TalraLinClient.DefaultApiCallback<List<Program>>()
            {
                @Override
                public void onCompleted(List<Program> result)
                {
                    // Only a single-item result is used, and only if its Id still equals
                    // mProgramId; any other result leaves the row unchanged.
                    if (result != null && result.size() == 1)
                    {
                        Program tProgram = result.get(0);

                        if (tProgram.Id == mProgramId)
                        {
                            mProgram = tProgram;
                            loadProgramFormats();
                            updateUI();
                        }
                    }
                }
            });
        }
        else
        {
            loadProgramFormats();
            updateUI();
        }
    }
    
    private void loadProgramFormats()
    {
        final long start;
        
        if (mProgram != null)
        {
            ArrayList<Long> programIds = new ArrayList<Long>();
            programIds.add(mProgram.Id);
            // Formats are requested from the start of the current half hour, e.g. 10:47 rounds
            // down to 10:30 because integer division drops the remainder of 1,800,000 ms.
            long time = System.currentTimeMillis();
            // Round down to the start of the current half hour.
            start = time / 1800000L * 1800000L;
            HashMap<Long, List<ProgramFormat>> programFormatsHash = 
                    TalraLinClient.getInstance().getCachedProgramFormats(
                        programIds, start, 10);

            // A non-empty cache map takes the synchronous path; otherwise the formats are fetched.
            // mProgramFormat becomes the first format left after invalid stations are filtered
            // out, so the shown time and HD badge follow that first entry.
            if (programFormatsHash != null && programFormatsHash.size() > 0)
            {
                programFormats = 
                        ProgramFormat.filterForInvalidStations(programFormatsHash.get(mProgram.Id));
                // If nothing is left after filtering, mProgramFormat is cleared.
                if (programFormats.size() > 0)
                {
                    mProgramFormat = programFormats.get(0);
                }
                else
                {
                    mProgramFormat = null;
                }
                updateUI();
            }
            else
            {
                // The id is copied into a final local for the thread. The request starts from a
                // new thread, and its result returns to the UI thread through the activity.
                final long programId = mProgram.Id;
                Thread t = new Thread()
                {
                    @Override
                    public void run()
                    {
                        // Retrieve the program formats from the Buddy TV web service.
                        TalraLinClient.getInstance().getProgramFormats(
                            DataHelpers.toList(new Long[] { programId }), start
                        ).beginExecute(new TalraLinClient.DefaultApiCallback<List<ProgramFormatsInfo>>()
                        {
                            @Override
                            public void onCompleted(final List<ProgramFormatsInfo> result)
                            {
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Only formats whose ProgramId equals the current
                                        // mProgramId are collected; when none match,
                                        // mProgramFormat is set to null.
                                        List<ProgramFormat> formats = new ArrayList<ProgramFormat>();
                                        for (ProgramFormatsInfo info : result)
                                        {
                                            if (mProgramId == info.ProgramId)
                                            {
                                                for (ProgramFormat format : info.Formats)
                                                {
                                                    formats.add(format);
                                                }
                                            }
                                        }
                                        programFormats = ProgramFormat.filterForInvalidStations(formats);
                                        if (programFormats.size() > 0)
                                        {
                                            mProgramFormat = programFormats.get(0);
                                        }
                                        else
                                        {
                                            mProgramFormat = null;
                                        }
                                        updateUI();
                                    }
                                });
                            }
                        });
                    };
                };
                t.start();
            }
        }
    }
    
    /**
     * Every field is read inside the posted Runnable, so the row shows whatever state holds when
     * the Runnable runs. With DataMembers.EPISODE_VIEW set, the second line shows the episode and
     * air date; otherwise it shows the next airing. getDisplayTimeWithDay reads mProgram without a
     * null check, so it relies on each caller running after mProgram is assigned.
     */
    private void updateUI()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mViewHolder.programName.setText(getDisplayName());
                if(DataMembers.EPISODE_VIEW)
                {
                	mViewHolder.programFormatDisplayTime.setText(getDisplayTimeWithDay());
                }
                else
                mViewHolder.programFormatDisplayTime.setText(getDisplayTime());
                mViewHolder.hdImage.setVisibility(isHD() ? View.VISIBLE : View.GONE);
                if(mProgram != null)
                	mViewHolder.newImage.setVisibility(mProgram.isNew() ? View.VISIBLE : View.GONE);
                else
                	mViewHolder.newImage.setVisibility(View.GONE);
            }
        });
    }

    private void setViewHolder()
    {
        mViewHolder = new ProgramListItemViewHolder();
        mViewHolder.programName = (TextView) findViewById(R.id.programName);
        mViewHolder.programFormatDisplayTime = (TextView) findViewById(R.id.programTime);
        mViewHolder.hdImage = (ImageView) findViewById(R.id.hdImageView);
        mViewHolder.newImage = (ImageView) findViewById(R.id.newImageView);
    }

    /**
     * Holds the views found once by setViewHolder, so updateUI does not look them up again.
     */
    static class ProgramListItemViewHolder
    {
        CheckBox watchedImage;
        TextView programName;
        TextView programFormatDisplayTime;
        ImageView hdImage;
        ImageView newImage;
    }

    /**
     * Stays empty until the program has been loaded.
     */
    private String getDisplayName()
    {
        String displayLabel = "";
        if (mProgram != null)
        {
            displayLabel = mProgram.Title;
        }
        return displayLabel;
    }

    /**
     * Builds "Ep N : date" for episode view. A precision of 0 gives a full day-month-year date,
     * and any other precision gives only the year followed by a space. A zero OriginalAirDate
     * drops the date and leaves "Ep N". With no positive episode number, only the date or an empty
     * string remains.
     */
    private String  getDisplayTimeWithDay()
    {
        String displayString;
        // Shift by half a day before formatting the air date
        long orig = mProgram.OriginalAirDate + 12*60*60*1000;
        int datePrecision = mProgram.DatePrecision;
        if(mProgram.OriginalAirDate != 0)
        {
            String origAirDate=null;
            if(datePrecision == 0)
            {                   
                origAirDate = getAiringDay(orig);
            }
            else
            {
                SimpleDateFormat df = new SimpleDateFormat("y");
                
                origAirDate = df.format(orig);
                origAirDate += " ";                   
            }

            String string = origAirDate;

            if(mProgram.EpisodeNumber > 0)
                displayString = String.format("Ep %d : %s", mProgram.EpisodeNumber, string);
            else
                displayString = String.format("%s", string);
           
        }
        else
        {   
           if(mProgram.EpisodeNumber > 0)
              displayString = String.format("Ep %d", mProgram.EpisodeNumber);
           else
              displayString ="";                 
        }
        return displayString;
    }
    
    
    /**
     * Formats the instant in the device's default time zone and locale as a two-digit day,
     * abbreviated month and four-digit year, separated by hyphens.
     */
    public String getAiringDay(long appointmentDate) 
    {
        Date date = new Date(appointmentDate);                                           
        String DATE_FORMAT = "dd-MMM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String airDate = sdf.format(date);
        return airDate;
    } 
    
    /**
     * DVR and URL formats show the format type's name, and a watchable tuner format shows "On
     * Now". A scheduled tuner format shows "On Today", "On Tomorrow" or "On" with the weekday,
     * then the time, e.g. "On Today 9 PM " with a trailing space. Other cases, and a null format,
     * give an empty string.
     */
    private String getDisplayTime()
    {
        String displayLabel = "";

        if (mProgramFormat != null)
        {
            switch (mProgramFormat.getViewType())
            {
            case DVR:
            case URL:
            {
                displayLabel = mProgramFormat.getProgramFormatType().Name;
                break;
            }
            case Tuner:
            {
                if (mProgramFormat.isWatchable())
                {
                    displayLabel = "On Now";
                }
                else if (mProgramFormat.getType() == (ProgramFormat.Type.ScheduledFormat))
                {
                    Date airTime = new Date(mProgramFormat.AirTime);

                    SimpleDateFormat timeFormat = airTime.getMinutes() == 0 ? 
                            new SimpleDateFormat("h a") : new SimpleDateFormat("h:mm a");

                    if (DateHelpers.isToday(airTime))
                    {
                        displayLabel = String.format("On Today %s ", timeFormat.format(airTime));
                    }
                    else if (DateHelpers.isTomorrow(airTime))
                    {
                        displayLabel = String.format("On Tomorrow %s ", timeFormat.format(airTime));
                    }
                    else
                    {
                	    SimpleDateFormat dateFormat = new SimpleDateFormat("EE");
                        displayLabel = String.format("On %s %s", 
                                dateFormat.format(airTime), timeFormat.format(airTime));
                	}
                }
                break;
            }
            default:
            {
                break;
            }
            
            }
        }
        return displayLabel;
    }

    /**
     * HD follows the first filtered format and is false when there is none.
     */
    private boolean isHD()
    {
        boolean isHD = false;

        if (mProgramFormat != null)
        {
            isHD = mProgramFormat.IsHd;
        }
        return isHD;
    }

    /**
     * Rows are grouped under "Season N" from the program's SeasonNumber; before the program loads,
     * the section is null.
     */
    @Override
    public String getSection()
    {
    	return (mProgram != null) ? String.format("Season %d", mProgram.SeasonNumber) : null;
    }
}
