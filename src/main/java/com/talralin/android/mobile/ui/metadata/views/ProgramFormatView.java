/*
 * Builds one clickable row that describes a single way to watch a program. The constructor
 * inflates the layout and, when a format is given, fills the day and time text views. Tuner
 * formats show when the program airs or how long is left. Other formats show the station name plus
 * a Netflix rating or a Rent or Buy label. A null format keeps the layout's own text and only gets
 * padding and layout params.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.mobile.R;
import com.talralin.android.utility.DateHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

class ProgramFormatView extends RelativeLayout
{
    private ProgramFormat mProgramFormat;

    public ProgramFormatView(final Context context, ProgramFormat programFormat)
    {
        super(context);

        mProgramFormat = programFormat;

        setClickable(true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.metadata_program_format_view, this, true);

        setPadding(10, 0, 10, 0);

        TextView dayTextView = (TextView) findViewById(R.id.dayTextView);
        TextView timeTextView = (TextView) findViewById(R.id.timeTextView);

        if (mProgramFormat != null)
        {
            ImageView hdImageView = (ImageView) findViewById(R.id.hdImageView);
            hdImageView.setVisibility(mProgramFormat.IsHd ? View.VISIBLE : View.GONE);
            // ratingInfo prefixes the rating with " : " so it can be appended to other text, e.g.
            // rating "TV-14" gives " : TV-14". With no rating, both strings become empty.
            String ratingString = programFormat.RatingString;
            String ratingInfo;
            if(ratingString != null && ratingString.length() > 0)
            {
                ratingInfo = " : " + ratingString;
            }
            else
            {
                ratingString = "";
                ratingInfo = "";
            }



            
            switch(mProgramFormat.getViewType())
            {
            
            case Tuner:
            {
                long timeLeftMin;

                String timeDateString;
                String dayDateString;

                
                // A watchable tuner format shows "On Now" and the minutes left, e.g. 25 minutes
                // with rating PG gives "25 min left : PG".
                if(mProgramFormat.isWatchable())
                {
                    timeLeftMin = mProgramFormat.timeLeftMin();
                    
                    dayDateString = "On Now";
                    timeDateString = String.format("%d min left%s", timeLeftMin, ratingInfo);
                }
                else
                {
                    Date airTime = new Date(mProgramFormat.AirTime);

                    // Whole hours drop the minutes, so 9:00 PM formats as "9 PM" and 9:30 PM as
                    // "9:30 PM".
                    SimpleDateFormat timeFormat = airTime.getMinutes() == 0 ? 
                            new SimpleDateFormat("h a") : new SimpleDateFormat("h:mm a");

                    timeDateString = timeFormat.format(airTime) + ratingInfo;

                    if(DateHelpers.isToday(airTime))
                    {
                        dayDateString = "Today";
                    }
                    else if (DateHelpers.isTomorrow(airTime))
                    {
                        dayDateString = "Tomorrow";
                    }
                    else
                    {
                	    // Beyond tomorrow, the day is the abbreviated weekday name in the default
                	    // locale.
                	    SimpleDateFormat dateFormat = new SimpleDateFormat("EE");
                        dayDateString = dateFormat.format(airTime);
                    }
                }


                dayTextView.setText(dayDateString);
                timeTextView.setText(timeDateString);


                break;
            }
            default:
            {
                String stationName;
                String actionString;

                stationName = programFormat.getProgramFormatType().Name;
              
                // Netflix rows show only the rating string, which is empty when there is no
                // rating. Other non-tuner formats show "Rent" or "Buy" plus the rating suffix.
                if(mProgramFormat.getType() == ProgramFormat.Type.Netflix)
                {
                    actionString = ratingString;
                }
                else
                {
                    actionString = programFormat.IsRental ? "Rent" + ratingInfo : "Buy" + ratingInfo;
                }

                dayTextView.setText(stationName);
                timeTextView.setText(actionString);
                
                break;
            }
            }
            
            
        }

        RelativeLayout.LayoutParams layoutParams;

        // Wraps the width, fills the parent's height and adds a 10-pixel top margin; the padding
        // set above is also in pixels.
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.MATCH_PARENT);
        
        if(layoutParams != null)
        {
            layoutParams.setMargins(0, 10, 0, 0);

            setLayoutParams(layoutParams);
        }

        invalidate();
    }
}
