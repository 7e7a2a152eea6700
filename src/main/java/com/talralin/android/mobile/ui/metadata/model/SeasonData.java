package com.talralin.android.mobile.ui.metadata.model;

import android.os.SystemClock;
import android.util.Pair;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Season;
import com.talralin.android.api.model.SeriesSeasons;
import com.talralin.android.api.model.UserCheckin;
import com.talralin.android.mobile.ui.metadata.views.SeriesProgramsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the loaded series' seasons and the per-season format, check-in and section state as static
 * fields, so only one series is held at a time. Per-season entries are keyed by the "Season N"
 * label.
 */
@SuppressWarnings("unchecked")
public class SeasonData {

    public final String TAG = SeasonData.class.getSimpleName();

    /**
     * Must be set through setSeriesSeasons before getAllData, getFlattenedData or getOneSection,
     * since they all iterate it.
     */
    public static List<Season> seasons;
    // Indicate which section is checked
    public static Map<String, Boolean> sectionChecked = null;
    public static List<Pair<String, List<ProgramFormat>>> programFormats = null;
    public static List<Pair<String, List<Boolean>>> userCheckin = null;
    static SeriesProgramsView mSeriesProgramsView;

    /**
     * Resets the shared format, check-in and section maps first, so the loads that getOneSection
     * starts for each season fill fresh lists. The format and check-in lists start with one entry
     * per season, in season order, which the loads replace in place. The result has one pair per
     * season, in season order.
     */
    public static List<Pair<String, List<Program>>> getAllData() {
        programFormats = new ArrayList<Pair<String, List<ProgramFormat>>>();
        userCheckin = new ArrayList<Pair<String, List<Boolean>>>();
        sectionChecked = new HashMap<String, Boolean>();

        List<Pair<String, List<Program>>> res = new ArrayList<Pair<String, List<Program>>>();

        for (int i = 0; i < seasons.size(); i++) {
            String section = String.format("Season %d", seasons.get(i).Number);
            int size = seasons.get(i).getPrograms().size();
            programFormats.add(new Pair<String, List<ProgramFormat>>(section, new ArrayList<ProgramFormat>(Collections.nCopies(size, (ProgramFormat) null))));
            userCheckin.add(new Pair<String, List<Boolean>>(section, new ArrayList<Boolean>(Collections.nCopies(size, false))));
        }

        for (int i = 0; i < seasons.size(); i++) {
            res.add(getOneSection(i));
        }

        return res;
    }

    /**
     * All seasons' programs in season order. Each call also starts a format load and a check-in
     * request for every season.
     */
    public List<Program> getFlattenedData() {
        List<Program> res = new ArrayList<Program>();

        for (int i = 0; i < seasons.size(); i++) {
            res.addAll(getOneSection(i).second);
        }

        return res;
    }

    /**
     * Pages are 1-based with 5 rows each. With 12 rows, page 2 gives rows 5-9 with more=true (10 <
     * 12) and page 3 gives rows 10-11 with more=false. Page 1 always reports more=true. Later
     * pages sleep the calling thread for 2 s first.
     */
    public Pair<Boolean, List<Program>> getRows(int page) {
        List<Program> rows = getFlattenedData();
        if (page == 1) {
            return new Pair<Boolean, List<Program>>(true, rows.subList(0, Math.min(5, rows.size())));
        } else {
            SystemClock.sleep(2000);
            return new Pair<Boolean, List<Program>>(
                    page * 5 < rows.size(),
                    rows.subList(
                            (page - 1) * 5,
                            Math.min(page * 5, rows.size())
                    )
            );
        }
    }

    /**
     * The "Season N" label returned here is the key later matched in programFormats, userCheckin
     * and sectionChecked. Format and check-in loads start as a side effect.
     */
    public static Pair<String, List<Program>> getOneSection(int index) {
        List<Long> ids = new ArrayList<Long>();
        for (Program pro : seasons.get(index).getPrograms()) {
            ids.add(pro.Id);
        }
        loadProgramFormats(index, ids);
        // Use the API to obtain the UserCheckins.
        getUserCheckins(String.format("Season %d", seasons.get(index).Number), index, false);
        return new Pair<String, List<Program>>(
                String.format("Season %d", seasons.get(index).Number),
                seasons.get(index).getPrograms());
    }

    /**
     * Runs on its own thread and puts the season's formats, one per program in program order, in
     * the season's place in programFormats.
     */
    private static void loadProgramFormats(final int index, final List<Long> ids) {
        final List<Season> loadSeasons = seasons;
        final List<Pair<String, List<ProgramFormat>>> loadFormats = programFormats;
        Thread t = new Thread() {
            @Override
            public void run() {
                // Start time rounded down to the half hour
                long start = System.currentTimeMillis() / 1800000L * 1800000L;
                Map<Long, List<ProgramFormat>> formatsHash = ProgramFormat.populateAndPersist(ids, start);
                final List<ProgramFormat> formats = new ArrayList<ProgramFormat>();
                // One entry per program: the first format, or null when there is none, so a
                // program without formats still takes a slot.
                for (Long l : ids) {
                    List<ProgramFormat> f = formatsHash.get(l);
                    if (f != null && f.size() > 0)
                        formats.add(f.get(0));
                    else
                        formats.add(null);
                }

                mSeriesProgramsView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drop the result if the data was reloaded or the series changed meanwhile
                        if (seasons != loadSeasons || programFormats != loadFormats || index >= loadFormats.size())
                            return;
                        loadFormats.set(index, new Pair<String, List<ProgramFormat>>(String.format("Season %d", loadSeasons.get(index).Number), formats));
                        mSeriesProgramsView.refreshList();
                    }
                });
            }
        };

        t.start();

    }

    /**
     * Replaces the season list only. The per-season lists keep their contents until the next
     * getAllData.
     */
    public static void setSeriesSeasons(SeriesSeasons result) {
        SeasonData.seasons = result.Seasons;
    }

    public static void setSeriesProgramsView(SeriesProgramsView seriesProgramsView) {
        mSeriesProgramsView = seriesProgramsView;
    }

    // Loads the check-in state of the season's programs and refreshes the list
    public static void getUserCheckins(final String section, final int index, final boolean isSection) {
        mSeriesProgramsView.post(new Runnable() {
            @Override
            public void run() {
                final List<Long> programIds = new ArrayList<Long>();

                if (index < seasons.size()) {

                    for (Program program : seasons.get(index).getPrograms()) {
                        programIds.add(program.Id);
                    }

                    TalraLinClient.getInstance().getUserCheckins(programIds, new TalraLinClient.DefaultApiCallback<List<UserCheckin>>() {
                        @Override
                        public void onCompleted(List<UserCheckin> result) {
                            // An empty answer clears the season's check-ins too.
                            if (result != null) {
                                List<Boolean> userCheckinList = new ArrayList<Boolean>();

                                for (Long id : programIds) {
                                    UserCheckin checkin = null;
                                    for (UserCheckin in : result) {
                                        // When several records share a program id, the last one
                                        // wins.
                                        if (in.ProgramId == id) {
                                            checkin = in;
                                        }
                                    }
                                    if (checkin != null) {
                                        userCheckinList.add(checkin.CheckedIn);
                                        // Removing the matched record means a program id listed
                                        // twice consumes a separate record each time.
                                        result.remove(checkin);
                                    } else {
                                        userCheckinList.add(false);
                                    }
                                }

                                if (userCheckinList.size() > 0) {

                                    // Check if a section is all checked
                                    boolean isBool = false;
                                    // A section counts as checked only if no program is unchecked.
                                    // Programs with no record count as unchecked.
                                    if (!userCheckinList.contains(false)) {
                                        isBool = true;
                                    }

                                    sectionChecked.remove(section);
                                    sectionChecked.put(section, isBool);

                                    // Check if a section already exist on the userCheckin list
                                    int pos = -1;

                                    // Labels are compared trimmed so an existing entry is found
                                    // and updated in place instead of being added twice.
                                    for (int i = 0; i < userCheckin.size(); i++) {
                                        if (userCheckin.get(i).first.toString().trim().equals(section)) {
                                            pos = i;
                                            break;
                                        }
                                    }

                                    // Check for section and set to true
                                    if (isSection) {
                                        for (int i = 0; i < seasons.get(index).getPrograms().size(); i++) {
                                            userCheckinList.set(i, isBool);
                                        }
                                    }

                                    if (pos != -1) {
                                        // Section name exists on the userCheckin list
                                        userCheckin.get(pos).second.clear();
                                        userCheckin.get(pos).second.addAll(userCheckinList);
                                    } else {
                                        // Section name does not exist
                                        userCheckin.add(new Pair(section.trim(), userCheckinList));
                                    }

                                    mSeriesProgramsView.refreshList();

                                }
                            }
                        }
                    });
                }
            }
        });
    }

}
