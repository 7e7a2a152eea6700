/*
 * Builds the detail panel for one selected airing. The constructor sorts the given formats into
 * current-or-future tuneable ones and current-or-future untuneable ones, then inflates the layout
 * and fills in the date and duration header, title, description and season/episode label. Tuneable
 * formats go to a ProgramFormatsListView and untuneable ones to a plain ListView through the inner
 * adapter. Remote-key input is passed on to the formats list. All construction runs inside one
 * try/catch that only logs, so a failure leaves the panel empty, and the key handlers must cope
 * with a null list.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Series;
import com.talralin.android.gtv.R;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DateHelpers;
import com.talralin.android.utility.InputKeyInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SelectedAiring extends RelativeLayout implements InputKeyInterface {
  
  private Activity                 mContext;

  /**
   * Filled once in the constructor and not changed afterwards; formats that are neither current
   * nor future are in neither list.
   */
  private List<ProgramFormat>      mWatchableProgramFormats;
  private List<ProgramFormat>      mUnwatchableProgramFormats;
  /**
   * Assigned only when a program is given and construction reaches that step, otherwise null;
   * every key handler checks for null before delegating.
   */
  private ProgramFormatsListView   mProgramFormatsListView;
  private ListView                 mUnwatchableListView;

  public SelectedAiring(Activity context, Series series, Program program, List<ProgramFormat> programFormats) {
    super(context);
    try {
      mContext = context;

      mWatchableProgramFormats = new ArrayList<ProgramFormat>();
      mUnwatchableProgramFormats = new ArrayList<ProgramFormat>();
      
      // A null programFormats makes this loop throw; the catch below only logs it, so nothing is
      // added to the panel.
      for (ProgramFormat programFormat : programFormats) {
        if (programFormat.isCurrentOrFuture()) {
          if (programFormat.isTuneable()) {
            mWatchableProgramFormats.add(programFormat);
          } else {
            mUnwatchableProgramFormats.add(programFormat);
          }
        }
      }

      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.gtv_selected_airing, null);
      TextView seasonEpisodeInfo = (TextView) v.findViewById(R.id.gtv_season_episode_info);
      boolean displaySeasonEpisodeInfo = false;
        ImageView newImageView = (ImageView)v.findViewById(R.id.gtv_newImage);

      if (program != null) {
        TextView programInfo = (TextView) v.findViewById(R.id.gtv_program_details);
        String progInfo = "";
        // Zero means no original air date, and the header then starts empty.
        if (program.OriginalAirDate != 0) {
          // Date is stored as "midnight", shift it to "noon"
          Date originalAirDate = new Date(program.OriginalAirDate + 43200000L);
          String dateStr;
          // Precision 0 shows month name, day and four-digit year; any other precision shows only
          // the year.
          if (program.DatePrecision == 0) {
            dateStr = android.text.format.DateFormat.format("MMMM d, yyyy", originalAirDate).toString();
          } else {
            dateStr = android.text.format.DateFormat.format("yyyy", originalAirDate).toString();
          }
          progInfo = progInfo + String.format("%s", dateStr);
        }

        // Runs after the split above, because getDurationMinutes reads both format lists.
        int programDuration = getDurationMinutes();
        if (programDuration > 0) {
          // With a date string D and 30 minutes the header becomes "D : 30 min" followed by two
          // newlines; without a date it is just "30 min" and the newlines. The blank line
          // separates the header from the title and description.
          progInfo = String.format("%s%s%d min\n\n",
                                   progInfo,
                                   TextUtils.isEmpty(progInfo) ? "" : " : ",
                                   programDuration);
        } else {
          progInfo = progInfo + "\n\n";
        }
        // String.format prints a null title or description as the text "null".
        programInfo.setText(String.format("%s \"%s\" - %s",
                                          progInfo,
                                          program.Title,
                                          program.Description));
        // Either number being positive shows the label, and the other is printed as it is, so
        // season 0 episode 5 reads "Season 0 : Ep. 5".
        if (program.SeasonNumber > 0 || program.EpisodeNumber > 0) {
          displaySeasonEpisodeInfo = true;
          seasonEpisodeInfo.setText(String.format("Season %d : Ep. %d", 
                                                      program.SeasonNumber, 
                                                      program.EpisodeNumber));
        }

        mProgramFormatsListView = (ProgramFormatsListView) v.findViewById(R.id.gtv_program_formats_list);
        mProgramFormatsListView.setClickable(true);
        mProgramFormatsListView.setFocusable(true);
        
        LinearLayout programFormatsLayout = (LinearLayout) v.findViewById(R.id.gtv_program_formats_layout);
        RelativeLayout programDataLayout = (RelativeLayout) v.findViewById(R.id.gtv_program_data);

        // Weights 2.0 and 1.0 are set on the two columns, and the data column gets a 15-pixel left
        // margin; these replace the inflated layout params only in this branch.
        if (mWatchableProgramFormats != null && mWatchableProgramFormats.size() > 0 ) {
          mProgramFormatsListView.setProgramFormats(mWatchableProgramFormats);
          LinearLayout.LayoutParams programFormatsLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 2.0f);
          programFormatsLayout.setLayoutParams(programFormatsLayoutParams);

          LinearLayout.LayoutParams programDataLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
          programDataLayoutParams.setMargins(15, 0, 0, 0);

          programDataLayout.setLayoutParams(programDataLayoutParams);

        } else {
          // With no tuneable formats the whole formats column is removed from layout, and the data
          // column keeps its inflated params.
          programFormatsLayout.setVisibility(View.GONE);
        }
      }

      seasonEpisodeInfo.setVisibility(displaySeasonEpisodeInfo ? View.VISIBLE : View.GONE);
        // Applies only to a program that is not new. INVISIBLE keeps the badge's space while the
        // season label is shown, and GONE collapses it otherwise. With a null or new program the
        // badge keeps the visibility set in the layout.
        if(program != null && !program.isNew()) { newImageView.setVisibility(displaySeasonEpisodeInfo ? View.INVISIBLE : View.GONE); }

      mUnwatchableListView = (ListView) v.findViewById(R.id.gtv_unwatchable_program_formats);
      // Set up even when the program is null or the list is empty, so this list is always attached
      // once construction gets this far.
      ProgramFormatAdapter adapter = new ProgramFormatAdapter(context, R.layout.gtv_program_format_unwatchable_list_item, mUnwatchableProgramFormats);
      mUnwatchableListView.setAdapter(adapter);
      mUnwatchableListView.setDividerHeight(2);
      // A transparent 2-pixel divider only adds spacing between the untuneable rows.
      mUnwatchableListView.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

      // Reached only if every earlier step succeeded; any exception leaves this layout with no
      // child.
      addView(v);
    } catch (Exception e) {
      Logger.Log.logException("Selected Airing", e);
    }
  }

  @Override
  public boolean onSelect(View view) {
    // Returns false when there is no formats list, so the caller treats the key as unhandled.
    return mProgramFormatsListView != null ? mProgramFormatsListView.onSelect(view) : false;
  }

  @Override
  public boolean onRequestFocus(View view) {
    return mProgramFormatsListView != null ? mProgramFormatsListView.onRequestFocus(view) : false;
  }

  @Override
  public boolean onMoveDown(View view) {
    return mProgramFormatsListView != null ? mProgramFormatsListView.onMoveDown(view) : false;
  }

  @Override
  public boolean onMoveUp(View view) {
    return mProgramFormatsListView != null ? mProgramFormatsListView.onMoveUp(view) : false;
  }

  /**
   * Returning true marks left and right as handled, so they never leave this panel.
   */
  @Override
  public boolean onMoveLeft(View view) {
    // Don't try and scroll
    return true;
  }

  @Override
  public boolean onMoveRight(View view) {
    // Don't try and scroll
    return true;
  }

  @Override
  public boolean onPageUp(View view) {
    // Page keys are not handled here; false lets the caller deal with them.
    return false;
  }

  @Override
  public boolean onPageDown(View view) {
    return false;
  }

  /**
   * Renders one untuneable format as a row with day, time and title.
   */
  private class ProgramFormatAdapter extends ArrayAdapter<ProgramFormat> {
    /**
     * Holds the same list passed to the superclass, so positions match getCount.
     */
    private List<ProgramFormat> items;

    public ProgramFormatAdapter(Context context, int textViewResourceId, List<ProgramFormat> items) {
      super(context, textViewResourceId, items);
      this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses a recycled row when one is given and inflates a new one only if none is.
      View v = convertView;
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.gtv_program_format_unwatchable_list_item, null);
      }
      ProgramFormat programFormat = items.get(position);
      // A null item returns the row without filling it in.
      if (v != null && programFormat != null) {

        // AirTime is read as epoch milliseconds and shown in the device's default time zone.
        Date airTime = new Date(programFormat.AirTime);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EE");
        SimpleDateFormat dateFormat;
        // On the hour the minutes are dropped, so 9:00 PM shows as "9 PM" while 9:30 PM shows as
        // "9:30 PM".
        if (airTime.getMinutes() == 0) {
          dateFormat = new SimpleDateFormat("h a");
        } else {
          dateFormat = new SimpleDateFormat("h:mm a");
        }

        TextView dayView = (TextView) v.findViewById(R.id.gtv_programFormatDay);
        if (dayView != null) {
          String day;
          // Today and tomorrow get words; any other day shows the abbreviated weekday name in the
          // default locale.
          if (DateHelpers.isToday(airTime)) {
            day = "Today";
          } else if (DateHelpers.isTomorrow(airTime)) {
            day = "Tomorrow";
          } else {
            day = dayFormat.format(airTime);
          }

          dayView.setText(day);
        }

        TextView timeView = (TextView) v.findViewById(R.id.gtv_programFormatTime);
        if (timeView != null) {
          timeView.setText(dateFormat.format(airTime));
        }

        TextView titleView = (TextView) v.findViewById(R.id.gtv_programFormatTitle);
        if (titleView != null) {
          titleView.setText(programFormat.toString(true, false, true));
        }
      }
      return v;
    }
  }

  /**
   * Takes the first positive duration among the tuneable formats and falls back to the untuneable
   * ones. For example, tuneable durations 0 and 60 with an untuneable 30 give 60, and tuneable
   * durations all 0 give 30. If none is positive the result is 0, which leaves the minutes out of
   * the header.
   */
  private int getDurationMinutes() {
    int durationMinutes = 0;
    if (mWatchableProgramFormats != null && mWatchableProgramFormats.size() > 0 ) {
      for (ProgramFormat programFormat : mWatchableProgramFormats) {
        if (programFormat.DurationMinutes > 0) {
          durationMinutes = programFormat.DurationMinutes;
          break;
        }
      }
    }
    if (durationMinutes == 0 && mUnwatchableProgramFormats != null && mUnwatchableProgramFormats.size() > 0) {
      for (ProgramFormat programFormat : mUnwatchableProgramFormats) {
        if (programFormat.DurationMinutes > 0) {
          durationMinutes = programFormat.DurationMinutes;
          break;
        }
      }
    }
    return durationMinutes;
  }
}
