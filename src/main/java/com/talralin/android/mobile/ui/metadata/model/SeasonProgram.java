/*
 * Holds a program id and a season number, and reports the section title as "Season N", the same
 * format that SeasonData and SeasonAdapter use for section titles.
 */
package com.talralin.android.mobile.ui.metadata.model;

import com.talralin.android.mobile.ui.metadata.seasonlist.SectionListItemInterface;

public class SeasonProgram implements SectionListItemInterface {

    private long mProgramId;
    private int mSeasonNum;

    public SeasonProgram(long programId, int seasonNum) {
        this.mProgramId = programId;
        this.mSeasonNum = seasonNum;
    }

    public long getProgramId() {
        return mProgramId;
    }

    @Override
    public String getSection() {
        return String.format("Season %d", mSeasonNum);
    }

}
