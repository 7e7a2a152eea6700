/*
 * Fills a detail panel for one Recommendable: setRecommendable shows its star rating, title,
 * season and episode line, air date with duration and description, then binds its program formats
 * to a list. The rating comes from the client's cache or, on a miss, from an asynchronous fetch
 * whose callback rereads the cache; both paths end in setRatingView, which posts its work to the
 * UI thread. Each list row is a ProgramFormatView built by ProgramFormatAdapter and paired with a
 * ProgramFormatViewHolder through its tag. While attached to a window, the row's own timer rereads
 * that holder every 30 seconds to refresh the air time text.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.UnityObjectRating;
import com.talralin.android.gtv.R;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DateHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DashboardItemInfoView extends RelativeLayout {

    private Context mContext;

    private Recommendable mRecommendable;

    /**
     * Every constructor ends in init, so the panel layout is inflated however the view is created.
     */
    public DashboardItemInfoView(Activity context) {
        super(context);
        init(context);
    }

    public DashboardItemInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DashboardItemInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gtv_dashboard_item_info_view, this);

        // The view fills its parent, with margins of 10 left, 20 top, 0 right and 10 bottom
        // pixels.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(10, 20, 0, 10);
        setLayoutParams(layoutParams);
    }

    public Recommendable getRecommendable() {
        return mRecommendable;
    }

    public void setRecommendable(Recommendable recommendable) {
        this.mRecommendable = recommendable;
        // A null Recommendable is stored but leaves every child view as it was.
        if (mRecommendable != null) {
            Series series = mRecommendable.getSeries();
            Program program = mRecommendable.getProgram();

            // -1 marks that neither a series nor a program is present; a series id wins over the
            // program id, so an episode is rated as its whole series.
            long unityId = -1L;
            if (series != null) {
                unityId = series.Id;
            } else if (program != null) {
                unityId = program.Id;
            }

            if (unityId != -1L) {
                // The cache is read first. On a miss the single id is fetched, and the callback
                // rereads the cache by the same id, leaving the stars untouched if it is still
                // missing.
                UnityObjectRating unityRating = TalraLinClient.getInstance().getUnityObjectRating(unityId);
                if(unityRating != null) {
                    setRatingView(unityRating);
                }
                else {
                    List<Long> unityIds = new ArrayList<Long>();
                    unityIds.add(unityId);
                    // The anonymous callback can only capture a final local, hence this copy.
                    final long finalUnityId = unityId;
                    TalraLinClient.getInstance().getUnityRatings(unityIds, new TalraLinClient.DefaultApiCallback<List<UnityObjectRating>>() {
                        @Override
                        public void onCompleted(List<UnityObjectRating> result) {
                            UnityObjectRating rating = TalraLinClient.getInstance().getUnityObjectRating(finalUnityId);
                            if(rating != null) {
                                setRatingView(rating);
                            }
                        }
                    });
                }
            }

            // The text sections are filled only when a program exists; with only a series they
            // keep whatever text they held before.
            if (program != null) {
                TextView metaTitle = (TextView) findViewById(R.id.gtv_metaTitle);
                // A series name is preferred over the program title.
                if (series != null) {
                    metaTitle.setText(series.Name);
                } else if (program != null) {
                    metaTitle.setText(program.Title);
                }

                TextView seasonEpisodeInfo = (TextView) findViewById(R.id.gtv_season_episode_info);
                // The line is hidden only when both numbers are zero or below; season 0 with
                // episode 5 still shows "Season 0 : Ep. 5".
                if (program.SeasonNumber <= 0 && program.EpisodeNumber <= 0) {
                    seasonEpisodeInfo.setVisibility(GONE);
                } else {
                    seasonEpisodeInfo.setText(String.format("Season %d : Ep. %d", program.SeasonNumber, program.EpisodeNumber));
                    seasonEpisodeInfo.setVisibility(VISIBLE);
                }

                TextView programInfo = (TextView) findViewById(R.id.gtv_program_details);
                String progInfo = "";
                // An air date of 0 means none, so the date part stays empty.
                if (program.OriginalAirDate != 0) {
                    // Adds 12 hours (43,200,000 ms), so a timestamp at the start of a day is
                    // formatted from its midday and keeps the same calendar date in time zones
                    // within 12 hours of it.
                    Date originalAirDate = new Date(program.OriginalAirDate + 12 * 3600 * 1000);
                    String dateStr;
                    // DatePrecision 0 gives a full date such as "March 4, 2010"; any other value
                    // shows only the year, such as "2010".
                    if (program.DatePrecision == 0) {
                        dateStr = DateFormat.format("MMMM d, yyyy", originalAirDate).toString();
                    } else {
                        dateStr = DateFormat.format("yyyy", originalAirDate).toString();
                    }
                    progInfo += String.format("%s", dateStr);
                }

                int programDuration = 0;
                // The duration comes from the first program format only, and an empty list leaves
                // it at 0; getProgramFormats must not return null here.
                if (recommendable.getProgramFormats().size() > 0) {
                    ProgramFormat format = recommendable.getProgramFormats().get(0);
                    programDuration = format.DurationMinutes;
                }
                // With "March 4, 2010" and 30 minutes this gives "March 4, 2010 : 30 min\n"; with
                // no date it gives "30 min\n". The separator is only added after a non-empty date.
                if (programDuration > 0) {
                    progInfo = String.format("%s%s%d min\n",
                            progInfo, (TextUtils.isEmpty(progInfo) ? "" : " : "),
                            programDuration);
                }
                else {
                    progInfo += "\n";
                }
                // The final text is the date and duration line, then the quoted title, a dash and
                // the description, e.g. "30 min\n\"Pilot\" - Two strangers meet".
                programInfo.setText(String.format("%s\"%s\" - %s",
                        progInfo, program.Title, program.Description));
            }

            // The format list gets a new adapter on every call, even when no program exists.
            ListView programFormatsListView = (ListView) findViewById(R.id.gtv_program_formats);
            ProgramFormatAdapter adapter = new ProgramFormatAdapter(mContext,
                    R.layout.gtv_dashboard_item_info_program_format_list_item, mRecommendable.getProgramFormats());
            programFormatsListView.setAdapter(adapter);
            // A transparent 2-pixel divider spaces the rows without drawing a line.
            programFormatsListView.setDividerHeight(2);
            programFormatsListView.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }
    }

    /**
     * Everything runs through post on the UI thread, because this is also reached from the API
     * callback. The bar is disabled so it only displays the rating, out of 5 stars.
     */
    private void setRatingView(final UnityObjectRating unityRating) {
        post(new Runnable() {
            @Override
            public void run() {
                RatingBar rate = (RatingBar) findViewById(R.id.gtv_metaRating);
                rate.setEnabled(false);
                rate.setNumStars(5);

                double predictedRating = 0.0;
                if (unityRating != null) {
                    // A UserRating of -1.0 means no user rating, and then the recommended rating
                    // is shown. A real user rating, e.g. 4.0 giving 4 stars, also hides the rating
                    // text view if the layout has one.
                    if(unityRating.UserRating != -1.0d) {
                        predictedRating = unityRating.UserRating;
                        TextView rateText = (TextView)findViewById(R.id.gtv_btvRatingText);
                        if(rateText != null) {
                            rateText.setVisibility(GONE);
                        }
                    }
                    else {
                        predictedRating = unityRating.RecommendedRating;
                    }
                }
                rate.setRating((float) predictedRating);
            }
        });
    }

    /**
     * Keeps its own reference to the list passed in, and getView reads each position straight from
     * it.
     */
    private class ProgramFormatAdapter extends ArrayAdapter<ProgramFormat> {

        private Context mContext;
        private List<ProgramFormat> mItems;

        public ProgramFormatAdapter(Context context, int textViewResourceId, List<ProgramFormat> items) {
            super(context, textViewResourceId, items);
            mContext = context;
            mItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ProgramFormatViewHolder viewHolder = null;
            // A new row gets a ProgramFormatView and a holder stored in its tag. A recycled row
            // reuses that holder, which the row's timer also reads.
            if (rowView == null) {
                rowView = new ProgramFormatView(mContext);
                viewHolder = new ProgramFormatViewHolder();
                viewHolder.hdImageView = (ImageView) rowView.findViewById(R.id.gtv_hdImage);
                viewHolder.programFormatTitle = (TextView) rowView.findViewById(R.id.gtv_programFormatTitle);
                viewHolder.programFormatTime = (TextView) rowView.findViewById(R.id.gtv_programFormatTime);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ProgramFormatViewHolder) rowView.getTag();
            }

            ProgramFormat programFormat = mItems.get(position);
            if (viewHolder != null && programFormat != null) {
                ((ProgramFormatView)rowView).setProgramFormat(programFormat);
                if (viewHolder.hdImageView != null) {
                    // INVISIBLE rather than GONE keeps the HD icon's space, so the titles stay
                    // aligned across rows.
                    if (programFormat.IsHd) {
                        viewHolder.hdImageView.setVisibility(VISIBLE);
                    } else {
                        viewHolder.hdImageView.setVisibility(INVISIBLE);
                    }
                }

                String title = programFormat.toString(true, false, true);
                viewHolder.programFormatTitle.setText(title);

                // Only scheduled formats show a time; any other type hides the time text.
                if (programFormat.getType() == ProgramFormat.Type.ScheduledFormat) {
                    Date airTime = new Date(programFormat.AirTime);
                    SimpleDateFormat dayFormat = new SimpleDateFormat("EE");
                    SimpleDateFormat dateFormat;

                    // getMinutes reads local time: a start on the hour shows as "8 PM", any other
                    // start as "8:30 PM".
                    if (airTime.getMinutes() == 0) {
                        dateFormat = new SimpleDateFormat("h a");
                    } else {
                        dateFormat = new SimpleDateFormat("h:mm a");
                    }

                    String time;
                    // A watchable format shows the minutes remaining, e.g. "12 min left".
                    // Otherwise it shows the day and the time, e.g. "Today, 8 PM", "Tomorrow, 8:30
                    // PM", or an abbreviated weekday from "EE", such as "Fri, 9 PM".
                    if(programFormat.isWatchable()) {
                        time = String.format("%d min left", programFormat.timeLeftMin());
                    }
                    else {
                        String day;
                        if (DateHelpers.isToday(airTime)) {
                            day = "Today";
                        } else if (DateHelpers.isTomorrow(airTime)) {
                            day = "Tomorrow";
                        } else {
                            day = dayFormat.format(airTime);
                        }

                        time = String.format("%s, %s", day, dateFormat.format(airTime));
                    }

                    viewHolder.programFormatTime.setText(time);
                    viewHolder.programFormatTime.setVisibility(VISIBLE);
                } else {
                    viewHolder.programFormatTime.setVisibility(GONE);
                }

                // Formats that are not watchable get grey title and time text (opaque 0x7F7F7F).
                if(!programFormat.isWatchable()) {
                    viewHolder.programFormatTitle.setTextColor(0xFF7F7F7F);
                    viewHolder.programFormatTime.setTextColor(0xFF7F7F7F);
                }
            }
            return rowView;
        }
    }

    /**
     * Caches a row's three child views, so neither getView nor the row's timer has to search the
     * row again.
     */
    static class ProgramFormatViewHolder {
        ImageView hdImageView;
        TextView programFormatTitle;
        TextView programFormatTime;
    }

    /**
     * A list row that owns a Timer. The timer is created at construction, cancelled and dropped on
     * detach, and created again on reattach.
     */
    private class ProgramFormatView extends LinearLayout {
        private ProgramFormat mProgramFormat;
        private Timer mTimer;

        public ProgramFormatView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.gtv_dashboard_item_info_program_format_list_item, this);

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(layoutParams);
            setPadding(0, 0, 0, 5);

            // The timer starts before any format is set; its task does nothing while
            // mProgramFormat is null.
            createProgressTimer();
        }

        public void setProgramFormat(ProgramFormat programFormat) {
            mProgramFormat = programFormat;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // A row that the list detaches and reattaches needs a new timer, since a cancelled
            // Timer cannot schedule again.
            if (mTimer == null) {
                createProgressTimer();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancelling ends the timer's thread, so a detached row stops refreshing.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            super.onDetachedFromWindow();
        }
        
        // Refreshes the air time text every 30 seconds
        private void createProgressTimer() {
            // A Timer runs its tasks on its own background thread, so each tick posts to the row's
            // UI thread before touching views. The first tick runs at once (delay 0).
            mTimer = new Timer();
            try {
                mTimer.schedule(new TimerTask() {                
                 @Override
                 public void run() 
                 {
                     ProgramFormatView.this.post(new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             if(mProgramFormat != null) {
                                 // The holder comes from the row's tag, which the adapter sets
                                 // right after it builds the row.
                                 ProgramFormatViewHolder viewHolder = (ProgramFormatViewHolder) getTag();
                                 Date airTime = new Date(mProgramFormat.AirTime);
                                 SimpleDateFormat dayFormat = new SimpleDateFormat("EE");
                                 SimpleDateFormat dateFormat;

                                 if (airTime.getMinutes() == 0) {
                                     dateFormat = new SimpleDateFormat("h a");
                                 } else {
                                     dateFormat = new SimpleDateFormat("h:mm a");
                                 }

                                 String time;
                                 // Unlike the adapter, "min left" here also needs the scheduled
                                 // type. Other formats get the day and time text written, while
                                 // the adapter keeps that view hidden for them.
                                 if(mProgramFormat.isWatchable() && mProgramFormat.getType() == ProgramFormat.Type.ScheduledFormat) {
                                     time = String.format("%d min left", mProgramFormat.timeLeftMin());
                                 }
                                 else {
                                     String day;
                                     if (DateHelpers.isToday(airTime)) {
                                         day = "Today";
                                     } else if (DateHelpers.isTomorrow(airTime)) {
                                         day = "Tomorrow";
                                     } else {
                                         day = dayFormat.format(airTime);
                                     }

                                     time = String.format("%s, %s", day, dateFormat.format(airTime));
                                 }

                                 viewHolder.programFormatTime.setText(time);

                                 if(!mProgramFormat.isWatchable()) {
                                     viewHolder.programFormatTime.setTextColor(0xFF7F7F7F);
                                 }
                             }
                         }
                       });
                     }
                 }, 0L, 30000);
            } catch (Exception e) {
                // A scheduling failure is only logged with the exception message, and the row then
                // gets no periodic refresh.
                Logger.Log.e(ProgramFormatView.class.toString(), e.getMessage());
            }
        }
    }
}
