/*
 * Holds one entry of the lower list, which is a series, a program or both, plus the one program
 * format used for its airing time and HD flag. Whatever the constructor did not receive is filled
 * in by retrieveMissingData on a background thread. That thread chains getProgramData,
 * getSeriesData, getSeriesProgramData and getProgramFormats, and each of these tries the client
 * cache first and falls back to an asynchronous request. The hasFetched flags are shared by these
 * paths and their callbacks: they stop repeated requests and record empty answers, and
 * dataIsComplete reads them. Each step ends in updateView, which notifies the attached
 * LowerListItemView only once dataIsComplete holds.
 */
package com.talralin.android.mobile.ui.bottomview;

import android.app.Activity;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.ProgramFormatsInfo;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.SeriesPrograms;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.comparators.AirTimeComparator;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.utility.UIHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to represent items in the "lower list view" - a series or program with its airing format.
 */
class LowerListItem {

    private static final String LOG_TAG = LowerListItem.class.getName();
    private Series mSeries;
    private Program mProgram;
    private ProgramFormat mProgramFormat;
    /**
     * Set once a program lookup for this item has started or succeeded, so getSeriesProgramData
     * does not issue it again; the request failure callbacks clear it so a later call can retry.
     */
    private boolean hasFetchedProgramForSeries;
    /**
     * Set when the series is known to have no program to show, which on its own makes a
     * series-only item complete.
     */
    private boolean hasFetchedSeriesAiringProgramsWithNoPrograms;
    /**
     * Set once a format lookup has started or a format is already known; the failure callbacks
     * clear it so a later call can retry.
     */
    private boolean hasFetchedProgramFormat;
    /**
     * Set when a format lookup returned no formats at all, which lets a program-based item count
     * as complete without a format.
     */
    private boolean hasFetchedProgramFormatsWithNoFormats;
    private LowerListItemView mLowerListItemView;
    /**
     * -1, or any value of zero or below, means the id is unknown; the fetch paths only look up ids
     * greater than zero.
     */
    private long mSeriesId = -1;
    private long mProgramId = -1;


    /**
     * Constructor for the LowerListItem when only ids are known - metadata is fetched later.
     */
    public LowerListItem(long seriesId, long programId) {
        // Nothing is known yet, so every flag starts false and retrieveMissingData begins from
        // these ids.
        mSeriesId = seriesId;
        mProgramId = programId;
        hasFetchedProgramForSeries = false;
        hasFetchedProgramFormat = false;
        hasFetchedSeriesAiringProgramsWithNoPrograms = false;
        hasFetchedProgramFormatsWithNoFormats = false;
    }

    /**
     * Constructor for the LowerListItem when metadata is already available.
     */
    public LowerListItem(Series series, Program program, List<ProgramFormat> programFormats) {
        mSeries = series;
        if (mSeries != null) {
            mSeriesId = mSeries.Id;
        }
        // The program's SeriesId overrides the id taken from the series, so when both are given
        // the program decides which series the item belongs to.
        if (program != null) {
            mSeriesId = program.SeriesId;
            mProgramId = program.Id;
        }
        mProgram = program;
        // determineProgramFormat sorts the caller's list in place.
        if ((programFormats != null) && (programFormats.size() > 0)) {
            mProgramFormat = determineProgramFormat(programFormats);
        }
        // A format or program passed in counts as already fetched, so retrieveMissingData skips
        // those lookups.
        hasFetchedProgramFormat = (mProgramFormat != null);
        hasFetchedProgramForSeries = (mProgram != null);
        hasFetchedSeriesAiringProgramsWithNoPrograms = false;
        hasFetchedProgramFormatsWithNoFormats = false;
    }

    public LowerListItem(Series series) {
        this(series, null, null);
    }

    public LowerListItem(Program program) {
        this(null, program, null);
    }


    /**
     * There are three ways to be complete: a series already known to have no program; a program
     * without a series (SeriesId <= 0) whose format is settled; or a program plus a series whose
     * format is settled. Settled means either a format was chosen or the lookup found none. A
     * program and series still waiting on formats are incomplete, so the view keeps its blank
     * state.
     */
    public boolean dataIsComplete() {
        return ((mSeries != null) && (hasFetchedSeriesAiringProgramsWithNoPrograms)) ||
                (mProgram != null && mProgram.SeriesId <= 0 && (mProgramFormat != null || hasFetchedProgramFormatsWithNoFormats)) ||
                (mProgram != null && mSeries != null && (mProgramFormat != null ||
                        hasFetchedProgramFormatsWithNoFormats));
    }


    protected void retrieveMissingData() {
        // The lookups run on a new thread so that the caller, the view's setListItem, returns at
        // once; network results still arrive later through callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ((mProgram == null) && (mSeries == null)) {
                    // no data yet, fetch program data, then series data
                    if (mProgramId > 0) {
                        // For an item built from a program id alone, getProgramData sets mSeriesId
                        // from the program it finds, so the check below can then see a positive
                        // series id as well.
                        getProgramData();
                    }
                    if (mSeriesId > 0) {
                        getSeriesData();
                    }
                } else if (mProgram != null) {
                    // fetch series data first, then format.
                    mSeriesId = mProgram.SeriesId;
                    if (mSeries == null) {
                        if (mProgram.SeriesId > 0) {
                            getSeriesData();
                        }
                    }
                    if (mProgramFormat == null) {
                        getProgramFormats();
                    }
                } else if ((mSeries != null) && (mProgram == null)) {
                    // This is a series-only item, so look for a program airing for it.
                    getSeriesProgramData();
                }

                // Runs once more after the inline steps; network results call updateView again
                // from their own callbacks.
                updateView();
            }
        }).start();
    }

    public Series getSeries() {
        return mSeries;
    }

    public Program getProgram() {
        return mProgram;
    }

    public String getName() {
        return UIHelpers.determineBestShowName(mSeries, mProgram);
    }

    public String getDisplayTime() {
        String displayTime = "";
        if (mProgramFormat != null) {
            displayTime = mProgramFormat.toDetailString();
        }
        return displayTime;
    }

    public boolean isHd() {
        return (mProgramFormat != null) ? mProgramFormat.IsHd : false;
    }

    public boolean isNew() {
        return (mProgram != null) ? mProgram.isNew() : false;
    }

    public void displayMetadata(Activity activity) {
        Logger.Log.v(LOG_TAG, "displayMetadata %s %s", mProgram, mSeries);
        if (mProgram != null) {
            ViewHelpers.showMetaDataView(activity, mProgram);
        } else if (mSeries != null) {
            ViewHelpers.showMetaDataView(activity, mSeries);
        }
    }

    public void setLowerListItemView(LowerListItemView lowerListItemView) {
        mLowerListItemView = lowerListItemView;
    }

    /**
     * Called from the background thread and from request callbacks; the view itself moves the
     * redraw onto its handler.
     */
    private void updateView() {
        if (dataIsComplete()) {
            if (mLowerListItemView != null) {
                mLowerListItemView.updateUI(true);
            }
        }
    }

    /**
     * Resolves the series from the program's SeriesId when a program is present, otherwise from
     * mSeriesId. A cache hit continues straight to getSeriesProgramData, while a miss requests
     * just that one series and continues in the callback.
     */
    private void getSeriesData() {
        if ((mProgram != null) || (mSeriesId > 0)) {
            long seriesId;
            if (mProgram != null) {
                seriesId = mProgram.SeriesId;
            } else {
                seriesId = mSeriesId;
            }
            mSeries = TalraLinClient.getInstance().getCachedSeries(seriesId);
            if (mSeries != null) {
                getSeriesProgramData();
                updateView();
            } else {
                Logger.Log.v(getClass().getName(), "getSeriesData, no cached series info");
                List<Long> ids = new ArrayList<Long>();
                ids.add(seriesId);
                TalraLinClient.getInstance().getSeries(ids).beginExecute(new TalraLinClient.DefaultApiCallback<List<Series>>() {
                    @Override
                    public void onCompleted(List<Series> result) {
                        if (result != null) {
                            // Any result count other than exactly one leaves mSeries null;
                            // updateView still runs, but the item can then only complete as a
                            // program without a series.
                            if (result.size() == 1) {
                                mSeries = result.get(0);
                                // With a program already present, there is no program left to find
                                // for the series.
                                if (mProgram == null) {
                                    getSeriesProgramData();
                                }
                            }
                        }
                        updateView();
                    }
                });
            }
        }
    }

    /**
     * Picks the program to show for a series by asking the cache, then the server, for the series'
     * program ids and loading the first one. mSeries must be non-null whenever mProgram is null.
     * If the item already has a program, getProgramData returns without doing anything, because it
     * only acts while mProgram is null.
     */
    private void getSeriesProgramData() {
        if (!hasFetchedProgramForSeries) {
            if (mProgram != null) {
                mProgramId = mProgram.Id;
                getProgramData();
                updateView();
            } else {
                SeriesPrograms seriesPrograms = TalraLinClient.getInstance().getCachedProgramIdsForSeries(mSeries.Id, 1);
                if (seriesPrograms != null) {
                    hasFetchedProgramForSeries = true;
                    // An empty id list marks the series as having no program, which completes a
                    // series-only item.
                    if (seriesPrograms.ProgramUnityIds.size() > 0) {
                        mProgramId = seriesPrograms.ProgramUnityIds.get(0);
                        getProgramData();
                    } else {
                        hasFetchedSeriesAiringProgramsWithNoPrograms = true;
                    }
                    updateView();
                } else {
                    hasFetchedProgramForSeries = true; // avoid duplicate requests; reset on failure
                    List<Long> seriesIds = new ArrayList<Long>();
                    long seriesId = mSeries.Id;
                    seriesIds.add(seriesId);
                    TalraLinClient.getInstance().getProgramIdsForSeries(seriesIds, 1)
                            .beginExecute(new TalraLinClient.DefaultApiCallback<List<SeriesPrograms>>() {
                                @Override
                                public void onApiException(ApiException ex) {
                                    hasFetchedProgramForSeries = false;
                                }

                                @Override
                                public void onException(Exception ex) {
                                    hasFetchedProgramForSeries = false;
                                }

                                @Override
                                public void onCompleted(List<SeriesPrograms> result) {
                                    // A null or empty result, or a first entry without ids, all
                                    // mean there is no program, so the item completes as a series
                                    // alone.
                                    if ((result != null) && (result.size() >= 1)) {
                                        SeriesPrograms data = result.get(0);
                                        if ((data.ProgramUnityIds != null) && (data.ProgramUnityIds.size() > 0)) {
                                            mProgramId = data.ProgramUnityIds.get(0);
                                            getProgramData();
                                        } else {
                                            hasFetchedSeriesAiringProgramsWithNoPrograms = true;
                                        }
                                    } else {
                                        hasFetchedSeriesAiringProgramsWithNoPrograms = true;
                                    }
                                    updateView();
                                }
                            });
                }
            }
        }
    }

    /**
     * Loads the program for mProgramId, and only while mProgram is null. Once the program is
     * found, this fills in the series id if it is still unknown, fetches that series, and then
     * fetches formats; the cache path does this inline and the network path does it in
     * onCompleted. Setting hasFetchedProgramForSeries first keeps getSeriesProgramData, which
     * getSeriesData may call, from starting a second program lookup.
     */
    private void getProgramData() {
        if (mProgram == null) {
            hasFetchedProgramForSeries = true;
            mProgram = TalraLinClient.getInstance().getCachedProgram(mProgramId);
            if (mProgram != null) {
                if (mSeriesId <= 0) {
                    mSeriesId = mProgram.SeriesId;
                    getSeriesData();
                }
                getProgramFormats();
                updateView();
            } else {
                List<Long> programIds = new ArrayList<Long>();
                programIds.add(mProgramId);
                TalraLinClient.getInstance().getPrograms(programIds)
                        .beginExecute(new TalraLinClient.DefaultApiCallback<List<Program>>() {
                            @Override
                            public void onApiException(ApiException ex) {
                                hasFetchedProgramForSeries = false;
                            }

                            @Override
                            public void onException(Exception ex) {
                                hasFetchedProgramForSeries = false;
                            }

                            @Override
                            public void onCompleted(List<Program> result) {
                                // Any other result count leaves mProgram null while
                                // hasFetchedProgramForSeries stays set.
                                if ((result != null) && (result.size() == 1)) {
                                    mProgram = result.get(0);
                                    if (mSeriesId <= 0) {
                                        mSeriesId = mProgram.SeriesId;
                                        getSeriesData();
                                    }
                                    getProgramFormats();
                                }
                                updateView();
                            }
                        });
            }
        }
    }

    // current time rounded down to the half hour
    public static long getStartTime() {
        // 1800000 ms is 30 minutes, and integer division drops the remainder: for example,
        // 6,100,000 ms gives 3 × 1,800,000 = 5,400,000.
        return (System.currentTimeMillis() / 1800000L) * 1800000L;
    }

    /**
     * Looks up formats for the current program starting at the current half hour, first from the
     * cache and then from the server, and keeps the first format after sorting with
     * AirTimeComparator. It needs mProgram. hasFetchedProgramFormat is set before any request, so
     * calls from both the series path and the program path issue it only once, and the failure
     * callbacks clear it.
     */
    private void getProgramFormats() {
        if (mProgram != null) {
            if (!hasFetchedProgramFormat) {
                List<ProgramFormat> cachedProgramFormats = TalraLinClient.getInstance().getCachedProgramFormats(mProgram.Id, getStartTime(), 10);
                if (cachedProgramFormats != null) {
                    hasFetchedProgramFormat = true;
                    List<ProgramFormat> programFormats = ProgramFormat.filterForInvalidStations(cachedProgramFormats);
                    hasFetchedProgramFormatsWithNoFormats = (cachedProgramFormats.size() == 0);
                    mProgramFormat = determineProgramFormat(programFormats);
                    updateView();
                } else {
                    hasFetchedProgramFormat = true;
                    TalraLinClient.getInstance().getProgramFormats(mProgram.Id, getStartTime())
                            .beginExecute(new TalraLinClient.DefaultApiCallback<List<ProgramFormatsInfo>>() {
                                @Override
                                public void onApiException(ApiException ex) {
                                    hasFetchedProgramFormat = false;
                                }

                                @Override
                                public void onException(Exception ex) {
                                    hasFetchedProgramFormat = false;
                                }

                                @Override
                                public void onCompleted(List<ProgramFormatsInfo> result) {
                                    List<ProgramFormat> formats = new ArrayList<ProgramFormat>();
                                    // Formats from every returned info entry are merged into one
                                    // list before filtering and choosing.
                                    for (ProgramFormatsInfo info : result) {
                                        for (ProgramFormat format : info.Formats) {
                                            formats.add(format);
                                        }
                                    }
                                    List<ProgramFormat> programFormats = ProgramFormat.filterForInvalidStations(formats);
                                    hasFetchedProgramFormatsWithNoFormats = (formats.size() == 0);
                                    mProgramFormat = determineProgramFormat(programFormats);
                                    updateView();
                                }
                            });
                }
            }
        }
    }

    /**
     * Sorts the given list in place with AirTimeComparator and returns its first element; an empty
     * list, or an exception while sorting, gives null. The list must not be null, because size()
     * is called on it first.
     */
    protected ProgramFormat determineProgramFormat(List<ProgramFormat> programFormats) {
        if (programFormats.size() > 0) {
            try {
                // sort by air time and take the first format
                AirTimeComparator airTimeComparator = new AirTimeComparator(true);
                Collections.sort(programFormats, airTimeComparator);

                ProgramFormat topProgramFormat = programFormats.get(0);

                return topProgramFormat;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }


}
