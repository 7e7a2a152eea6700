/*
 * A checkbox that records whether the user has checked in to one program. init inflates the
 * layout, sizes and skins the checkbox for the screen class, and wires clicks to
 * modifyUserCheckin, which sends a check-in or a removal through the client. setProgram or setData
 * stores the program and posts displayWatchedSeries, which reads the server state and sets the box
 * without notifying anyone. Replies to user clicks go through setChecked with updateListener true.
 * On the UI thread, this also reports to the shared SectionListLinker listener so the season row
 * can reflect the change.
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
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.UserCheckin;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.seasonlist.SectionListLinker;
import com.talralin.android.mobile.utility.ViewHelpers;

import java.util.ArrayList;
import java.util.List;

public class UserCheckinView extends RelativeLayout implements SectionListLinker.SectionWatchedListener{
    Context mContext;
    public CheckBox mUserCheckedIn;
    boolean isSection = false;
    /**
     * Holds the state last read from the server in isCheckedin; user clicks do not change it.
     */
    public boolean mCheckinState = false;

    public UserCheckinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public UserCheckinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * The context is later cast to Activity for the pixel conversion and for runOnUiThread, so
     * this view must be created with an Activity context.
     */
    private void init(Context c, AttributeSet a) {
        mContext = c;

        LayoutInflater layoutInflater =
                (LayoutInflater) c.getSystemService
                (Activity.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.metadata_usercheckedin_view, this, true);

        mUserCheckedIn = (CheckBox) findViewById(R.id.userCheckedInCheckbox);

        switch (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            // On large screens, when getPreferredOrientation is not 1, and always on extra-large
            // screens, the checkbox gets a width of 110 dp in pixels and the large selector. The
            // value passed as the width is the variable named rightMargin.
            if (ViewHelpers.getPreferredOrientation() != 1) {
                int rightMargin = ViewHelpers.getPX((Activity) mContext, 110);
                LayoutParams layoutParams = new LayoutParams(rightMargin, LayoutParams.WRAP_CONTENT);
                mUserCheckedIn.setLayoutParams(layoutParams);
                mUserCheckedIn.setButtonDrawable(R.drawable.watched_airing_selector_large);
            }
            else {
                mUserCheckedIn.setButtonDrawable(R.drawable.watched_airing_selector);
            }
            break;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            int rightMargin = ViewHelpers.getPX((Activity) mContext, 110);
            LayoutParams layoutParams = new LayoutParams(rightMargin, LayoutParams.WRAP_CONTENT);
            mUserCheckedIn.setLayoutParams(layoutParams);
            mUserCheckedIn.setButtonDrawable(R.drawable.watched_airing_selector_large);
            break;
        default:

            mUserCheckedIn.setButtonDrawable(R.drawable.watched_airing_selector);
        }

        mUserCheckedIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                modifyUserCheckin(mUserCheckedIn.isChecked());
            }
        });
    }

    /**
     * Does nothing until a program is set. Checking sends a check-in with the series id, the
     * program id and an event id, which is -1 unless the format has a positive EventId; the box
     * then takes the returned value. Unchecking removes this program's check-in and sets the box
     * to the opposite of the result, so a false reply checks the box again.
     */
    protected void modifyUserCheckin(boolean checked) {
        if (mProgram != null) {
            if (checked) {
                int eventId = -1;
                if (mProgramFormat != null &&
                        mProgramFormat.EventId > 0)
                {
                    eventId = mProgramFormat.EventId;
                }

                TalraLinClient.getInstance().userCheckin(mProgram.SeriesId,
                        mProgram.Id, eventId).beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>(){
                            @Override
                            public void onCompleted(Boolean checked) {
                                setChecked(checked, true);
                            }
                });
            }
            else {
                ArrayList<Long> programIds = new ArrayList<Long>();
                programIds.add(mProgram.Id);

                TalraLinClient.getInstance().removeUserCheckins(programIds)
                        .beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>() {
                            @Override
                            public void onCompleted(Boolean removedCheckin) {
                                setChecked(!removedCheckin, true);
                            }
                });
            }
        }
    }

    private Program mProgram;
    private ProgramFormat mProgramFormat;

    public void setProgram(Program program) {
        mProgram = program;
        // The lookup is posted to the checkbox's message queue, so it starts on the UI thread
        // after the current work finishes.
        mUserCheckedIn.post(new Runnable() {
            public void run() {
                displayWatchedSeries();
            }
        });

    }

    /**
     * The format is stored before setProgram because later clicks read its EventId in
     * modifyUserCheckin.
     */
    public void setData(Program program, ProgramFormat programFormat,
            boolean inSection) {
        mProgramFormat = programFormat;
        isSection = inSection;
        setProgram(program);
    }

    /**
     * Asks about this one program id only. The callback's result goes to isCheckedin.
     */
    private void displayWatchedSeries() {
        if (mProgram != null) {
            ArrayList<Long> checkedInPrograms = new ArrayList<Long>();
            checkedInPrograms.add(mProgram.Id);

            TalraLinClient.getInstance().getUserCheckins(checkedInPrograms,
                    new TalraLinClient.DefaultApiCallback<List<UserCheckin>>() {
                @Override
                public void onCompleted(final List<UserCheckin> checkedInSeries) {
                    isCheckedin(checkedInSeries);
                }
            });
        }
    }

    /**
     * The first entry whose ProgramId matches wins. A null list, or a list with no matching entry,
     * leaves both the box and mCheckinState unchanged.
     */
    private void isCheckedin(List<UserCheckin> checkedInSeries) {
        if (checkedInSeries != null) {
            for(UserCheckin userCheckin : checkedInSeries) {
                if (userCheckin.ProgramId == mProgram.Id) {
                    final boolean checkinState = userCheckin.CheckedIn;
                    setChecked(checkinState, false);
                    mCheckinState =  checkinState;
                    break;
                }
            }
        }
    }

    /**
     * Callbacks can arrive off the UI thread, so the change is moved onto it. updateListener is
     * false for the initial server read, so section listeners hear only about changes made from
     * clicks.
     */
    private void setChecked(final boolean checked, final boolean updateListener) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                mUserCheckedIn.setChecked(checked);
                mUserCheckedIn.invalidate();
                if (updateListener) {
                    sectionWatched();
                }
            }
        });
    }

    @Override
    public void sectionWatched(){
        //If the program is part of a section allow watched
        //status to be shown at the section level
        if (mProgram != null && SectionListLinker.sectionListlistener != null) {
            // The section is identified by a formatted label, for example "Season 2" when
            // SeasonNumber is 2.
            SectionListLinker.sectionListlistener.seriesProgramsView.setSectionWatched(String.format("Season %d", mProgram.SeasonNumber));
        }
    }
}
