/*
 * Wraps one Recommendable for a grid cell and derives what the cell shows: a display name, an
 * image URL, HD and new flags, and one chosen ProgramFormat. The format is recomputed on every
 * getProgramFormat call, and choosing it can sort the Recommendable's own Formats list in place.
 * Two static helpers give the current half-hour window used when loading data.
 */
package com.talralin.android.mobile.ui;

import android.app.Activity;

import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.Series;
import com.talralin.android.mobile.comparators.AirTimeComparator;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.utility.TextHelpers;
import com.talralin.android.utility.UIHelpers;

import java.util.Collections;
import java.util.List;

/**
 * @see GridListView
 */
public class GridListItem
{
    /**
     * Stored as passed; displayMetadata checks it for null, but the other getters dereference it
     * directly.
     */
    private Recommendable recommendable;
    public GridListItem(Recommendable value)
    {
        this.recommendable = value;
    }
    
    public Recommendable getRecommendable()
    {
    	return this.recommendable;
    }

    public Series getSeries()
    {
        return this.recommendable.series;
    }

    public Program getProgram()
    {
        return this.recommendable.program;
    }

    public ProgramFormat getProgramFormat()
    {
    	// A null or empty Formats list yields null, so callers must handle a missing format.
    	return (this.recommendable.Formats != null && this.recommendable.Formats.size() > 0)
                ? determineProgramFormat(this.recommendable.Formats) : null;
    }

    public String getName()
    {
        return UIHelpers.determineBestShowName(getSeries(), getProgram());
    }

    public boolean isHd()
    {
    	// getProgramFormat is called twice here, and each call may sort the Formats list again.
    	return (getProgramFormat() != null) ? getProgramFormat().IsHd : false;
    }

    public boolean isNew()
    {
    	// The format only gates the result; the new flag itself comes from the Program, so
    	// getProgram must be non-null whenever a format exists.
    	return (getProgramFormat() != null) ? getProgram().isNew() : false;
    }

    public boolean hasSeriesImage()
    {
        return getSeries() != null
            && getSeries().getImageUrl(150, 230) != null;
    }

    public boolean hasProgramImage()
    {
        // An ImageId of -1 counts as no program image; this dereferences getProgram without a null
        // check.
        return getProgram().ImageId != -1;
    }

    public void displayMetadata(Activity activity)
    {
        if (this.recommendable != null)
        {
            ViewHelpers.showMetaDataView(activity, this.recommendable);
        }
    }

    
    // Start of the current half hour
    public static long getStartTime()
    {
        // Integer division floors to a 30-minute (1,800,000 ms) boundary in epoch time. For
        // example, 1,000,000,000,000 / 1,800,000 = 555,555, and 555,555 × 1,800,000 gives
        // 999,999,000,000.
        return (System.currentTimeMillis() / 1800000L) * 1800000L;
    }
    
    public static long getEndTime()
    {
        // The window always spans exactly 30 minutes from getStartTime.
        return getStartTime() + 1800000L;
    }
    
    
    private ProgramFormat determineProgramFormat(List<ProgramFormat> programFormats)
    {
        // With several formats, pick the first one by air time
        if (programFormats.size() > 0)
        {
            try
            {
                if (programFormats.size() == 1)
                {
                    return programFormats.get(0);
                }
                // Sorting modifies the caller's list, so the chosen format stays first in Formats
                // afterwards. Any exception is printed and the method returns null.
                AirTimeComparator comparator = new AirTimeComparator(true);
                Collections.sort(programFormats, comparator);
                return programFormats.get(0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }
    
	public String getImageUrl()
	{
		String imageUrl = null;
        if (getSeries() != null)
        	imageUrl = getSeries().getImageUrl(150, 230);

        // If a series image could not be found and we have a program, use the program's image
        if (getProgram() != null && TextHelpers.isNullOrEmpty(imageUrl)) {
        	// The program image is used when there is no series, or when the series gives a null
        	// or empty URL for 150×230.
        	imageUrl = getProgram().getImageUrl(150, 230);
        }
		return imageUrl;
	}
}
