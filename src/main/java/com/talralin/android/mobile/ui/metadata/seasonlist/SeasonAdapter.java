/*
 * Backs a sectioned program list built from SeasonData. The adapter takes the season list once
 * from SeasonData.getAllData when it is created, and each position is a flat index counted section
 * by section across that list. Binding a row reads the program, its format and its check-in flag
 * at the same flat position from parallel SeasonData lists, so those lists must keep the same
 * per-season sizes and order. Checkbox clicks send check-ins or removals through TalraLinClient.
 * On success the season's flags are reloaded on the UI thread, and on failure the view linked
 * through SectionListLinker is refreshed.
 */
package com.talralin.android.mobile.ui.metadata.seasonlist;

import android.annotation.SuppressLint;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.adapter.SeasonListAdapter;
import com.talralin.android.mobile.ui.metadata.model.SeasonData;
import com.talralin.android.mobile.ui.metadata.views.SectionView;
import com.talralin.android.mobile.ui.metadata.views.SeriesProgramsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class SeasonAdapter extends SeasonListAdapter implements SectionListLinker.SectionAdapterListener {

    private static final String LOG_TAG = SeasonAdapter.class.getName();
    private MetadataActivity mMetadataActivity;
    /**
     * This runs at field initialization, before the constructor body, so SeasonData.seasons and
     * the view given to SeasonData.setSeriesProgramsView must already be set when an adapter is
     * created. getAllData also replaces SeasonData's shared format, check-in and section maps.
     */
    List<Pair<String, List<Program>>> all = SeasonData.getAllData();

    public SeasonAdapter(MetadataActivity metadataActivity) {
        mMetadataActivity = metadataActivity;
    }

    @Override
    public int getCount() {
        // Counts rows across all sections, and section headers take no positions of their own;
        // seasons of 3 and 4 programs give 7.
        int res = 0;

        for (int i = 0; i < all.size(); i++) {
            res += all.get(i).second.size();
        }

        return res;
    }

    @Override
    public Program getItem(int position) {
        // Keeps c as the first flat position of the current section. With sizes 3 and 4, position
        // 5 misses 0..2, c becomes 3, and the second season's program at index 2 is returned;
        // positions past the end give null.
        int c = 0;

        for (int i = 0; i < all.size(); i++) {
            if (position >= c && position < c + all.get(i).second.size()) {
                return all.get(i).second.get(position - c);
            }
            c += all.get(i).second.size();
        }

        return null;
    }

    /**
     * Does the same walk over SeasonData.programFormats. A slot stays null until that season's
     * format load has been posted back.
     */
    public ProgramFormat getProgramFormatItem(int position) {
        int c = 0;

        for (int i = 0; i < SeasonData.programFormats.size(); i++) {
            if (position >= c && position < c + SeasonData.programFormats.get(i).second.size()) {
                return SeasonData.programFormats.get(i).second.get(position - c);
            }
            c += SeasonData.programFormats.get(i).second.size();
        }

        return null;
    }

    /**
     * Does the same walk over SeasonData.userCheckin. getAllData seeds every slot with false, so a
     * season whose flags have not loaded reads as unchecked, and so does a position outside every
     * section.
     */
    public boolean getUserCheckinItem(int position) {
        int c = 0;

        for (int i = 0; i < SeasonData.userCheckin.size(); i++) {
            if (position >= c && position < c + SeasonData.userCheckin.get(i).second.size()) {
                return SeasonData.userCheckin.get(i).second.get(position - c);
            }
            c += SeasonData.userCheckin.get(i).second.size();
        }

        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void onNextPageRequested(int page) {
    }

    /**
     * The header container is shown only on rows that start a section, and it gets a single
     * SectionView the first time. Its checkbox shows the season's all-checked flag, and a click
     * checks in or removes every program of that season.
     */
    @Override
    protected void bindSectionHeader(View view, final int position, final boolean displaySectionHeader) {
        LinearLayout sectionLayout = (LinearLayout) view.findViewById(R.id.header_sectionview);

        if (displaySectionHeader) {
            sectionLayout.setVisibility(View.VISIBLE);
            // A recycled row already holds its SectionView.
            if (sectionLayout.getChildCount() == 0) {
                sectionLayout.addView(new SectionView(mMetadataActivity.getBaseContext()));
            }

            LinearLayout mLinearLayout = (LinearLayout) view.findViewById(R.id.header_sectionview);
            SectionView sectionView = (SectionView) mLinearLayout.getChildAt(0); //Get the added view.

            if (sectionView != null && (sectionView instanceof SectionView)) {
                sectionView.section.setText(getSections()[getSectionForPosition(position)]);
                sectionView.watched.setChecked(getSectionCheckIn(getSections()[getSectionForPosition(position)]));
                sectionView.watched.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The title is mapped back to an index into SeasonData.seasons through
                        // getIndex, which relies on the captured list and SeasonData.seasons
                        // sharing season order.
                        if(SeasonData.seasons.get(getIndex(getSections()[getSectionForPosition(position)])).getPrograms() != null){
                            modifyUserCheckins(getSections()[getSectionForPosition(position)], SeasonData.seasons.get(getIndex(getSections()[getSectionForPosition(position)])).getPrograms(), ((CheckBox) v).isChecked(), true);
                        }
                    }
                });
            }
        } else {
            sectionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the row layout only when the list passes no recycled view to reuse.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getAmazingView(final int position, View convertView, ViewGroup parent) {
        View res = convertView;

        if (convertView == null) {
            res = mMetadataActivity.getLayoutInflater().inflate(R.layout.metadata_program_list_item_view, null);
        }

        final Program program = getItem(position);
        ProgramFormat programFormat = getProgramFormatItem(position);

        TextView programName = (TextView) res.findViewById(R.id.programName);
        programName.setText(program.Title);

        TextView programFormatDisplayTime = (TextView) res.findViewById(R.id.programTime);
        programFormatDisplayTime.setText(getDisplayTimeWithDay(program));

        ImageView newImage = (ImageView) res.findViewById(R.id.newImageView);
        if (program != null)
            newImage.setVisibility((program.isNew()) ? View.VISIBLE : View.GONE);

        ImageView availableImage = (ImageView) res.findViewById(R.id.availableImageView);
        ImageView hdImage = (ImageView) res.findViewById(R.id.hdImageView);

        final CheckBox watchedSeries = (CheckBox) res.findViewById(R.id.watched_series_view);
        watchedSeries.setVisibility(View.VISIBLE);

        // Use the API data to obtain the check-in state.
        final boolean userCheckin = getUserCheckinItem(position);
        watchedSeries.setChecked(userCheckin);
        // The click acts on this row's program alone, with isSection false, so on success the
        // activity is also told about that program.
        watchedSeries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (program != null) {
                    List<Program> programList = new ArrayList<Program>();
                    programList.add(getItem(position));
                    modifyUserCheckins(getSections()[getSectionForPosition(position)], programList, ((CheckBox) v).isChecked(), false);
                }
            }
        });

        // Format badges are set only once the season's formats have loaded; while programFormat is
        // null these views are left as they are.
        if (programFormat != null)
            hdImage.setVisibility((programFormat.IsHd) ? View.VISIBLE : View.GONE);

        if (programFormat != null) {
            // A Tuner format hides the availability badge when it is scheduled and shows it
            // otherwise, and every other view type shows it.
            switch (programFormat.getViewType()) {
                case Tuner:
                    if (programFormat.getType() == ProgramFormat.Type.ScheduledFormat) {
                        availableImage.setVisibility(View.GONE);
                    } else {
                        availableImage.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    availableImage.setVisibility(View.VISIBLE);
                    break;
            }
        }

        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMetadataActivity.switchToProgramView(program.Id);
                SeriesProgramsView.mTrashPrograms = true;
            }
        });

        return res;

    }

    /**
     * Builds the subtitle from the episode number and the original air date, shifted forward
     * twelve hours before formatting. A DatePrecision of 0 prints month, day and year, and any
     * other value prints only the year. Episode 4 gives "Ep 4 : " followed by the date, "Ep 4"
     * when OriginalAirDate is 0, and "" when there is neither.
     */
    public String getDisplayTimeWithDay(Program program) {
        long start = program.OriginalAirDate + 43200000L;
        int datePrecision = program.DatePrecision;
        String displayTime;

        // Tests the raw OriginalAirDate rather than the shifted start, so a missing date is still
        // seen as 0.
        if (program.OriginalAirDate != 0) {
            Date origDate = new Date(start);
            String origAirDate;
            if (datePrecision == 0) {
                origAirDate = DateFormat.format("MMMM d, yyyy", origDate).toString();
            } else {
                origAirDate = DateFormat.format("yyyy", origDate).toString();
            }

            if (program.EpisodeNumber > 0) {
                displayTime = String.format("Ep %d : %s", program.EpisodeNumber, origAirDate);
            } else {
                displayTime = String.format("%s", origAirDate);
            }
        } else if (program.EpisodeNumber > 0) {
            displayTime = String.format("Ep %d", program.EpisodeNumber);
        } else {
            displayTime = "";
        }

        return displayTime;
    }

    /**
     * Sets the pinned header's title for the section that holds position. The checkbox is wired,
     * with the same whole-season behaviour as bindSectionHeader, only when the header is a
     * SectionView.
     */
    @Override
    public void configurePinnedHeader(View header, final int position, int alpha) {
        TextView lSectionHeader = (TextView) header.findViewById(R.id.header);
        lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
        if (header instanceof SectionView) {
            SectionView sectionView = (SectionView) header;
            sectionView.watched.setChecked(getSectionCheckIn(getSections()[getSectionForPosition(position)]));
            sectionView.watched.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(SeasonData.seasons.get(getIndex(getSections()[getSectionForPosition(position)])).getPrograms() != null){
                        modifyUserCheckins(getSections()[getSectionForPosition(position)], SeasonData.seasons.get(getIndex(getSections()[getSectionForPosition(position)])).getPrograms(), ((CheckBox) v).isChecked(), true);
                    }
                }
            });
        }
    }

    /**
     * A missing map or a missing entry reads as unchecked. An entry is written only when a
     * season's check-in load returns at least one flag.
     */
    private boolean getSectionCheckIn(String section) {
        boolean isSectionCheck = false;
        if (SeasonData.sectionChecked != null && SeasonData.sectionChecked.get(section) != null) {
            isSectionCheck = SeasonData.sectionChecked.get(section);
        }
        return isSectionCheck;
    }

    /**
     * Clamps the section into range, then returns its first flat position: section 1 with sizes 3
     * and 4 gives 3. With no sections the clamp yields -1 and the result is 0.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section < 0) {
            section = 0;
        }
        if (section >= all.size()) {
            section = all.size() - 1;
        }
        int c = 0;
        for (int i = 0; i < all.size(); i++) {
            if (section == i) {
                return c;
            }
            c += all.get(i).second.size();
        }
        return 0;
    }

    /**
     * Returns the index of the section holding position, or -1 when the position lies outside
     * every section.
     */
    @Override
    public int getSectionForPosition(int position) {
        int c = 0;

        for (int i = 0; i < all.size(); i++) {
            if (position >= c && position < c + all.get(i).second.size()) {
                return i;
            }
            c += all.get(i).second.size();
        }
        return -1;
    }

    @Override
    public String[] getSections() {
        String[] res = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            res[i] = all.get(i).first;
        }
        return res;
    }

    /**
     * Matches the trimmed title against the captured section titles and returns -1 when it is
     * absent.
     */
    private int getIndex(String format) {
        List<String> sections = Arrays.asList(getSections());
        if (sections.contains(format.trim())) {
            return sections.indexOf(format.trim());
        }
        return -1;
    }

    /**
     * Reloads the check-in flags of the season with a matching title; an unknown title does
     * nothing.
     */
    public void populateWatched(String format) {
        List<String> sections = Arrays.asList(getSections());
        if (sections.contains(format.trim())) {
            getUserCheckinRefresh(sections.indexOf(format.trim()));
        }
    }

    /**
     * Checking sends each program's series id and program id with event id -1 and passive false,
     * while unchecking sends only the program ids for removal. On a true result
     * SeasonData.getUserCheckins reloads the season with isSection passed on, so a header click
     * sets every flag to the season's all-checked value. A single-row change also passes
     * programs.get(0), its only program, to the activity. A false result only asks the linked view
     * to refresh.
     */
    private void modifyUserCheckins(final String section, final List<Program> programs, final boolean isChecked, final boolean isSection) {
        final List<Long> programIds = new ArrayList<Long>();

        final List<Long> seriesIds = new ArrayList<Long>();
        final List<Integer> eventIds = new ArrayList<Integer>();
        final List<Boolean> passives = new ArrayList<Boolean>();

        if (isChecked) {
            for (Program pro : programs) {
                programIds.add(pro.Id);
                seriesIds.add(pro.SeriesId);
                eventIds.add(-1);
                passives.add(false);
            }

            TalraLinClient.getInstance().userCheckins(seriesIds, programIds, eventIds, passives).beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    if (result) {
                        // Update the watch status.
                        mMetadataActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SeasonData.getUserCheckins(section, getIndex(section), isSection);
                                if (!isSection) {
                                    mMetadataActivity.updateUserCheckin(programs.get(0));
                                }
                            }
                        });
                    } else {
                        if (SectionListLinker.sectionListlistener != null) {
                            SectionListLinker.sectionListlistener.seriesProgramsView.refreshList();
                        }
                    }
                }
            });
        } else {
            for (Program pro : programs) {
                programIds.add(pro.Id);
            }

            TalraLinClient.getInstance().removeUserCheckins(programIds).beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    if (result) {
                        // Update the watch status.
                        mMetadataActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SeasonData.getUserCheckins(section, getIndex(section), isSection);
                                if (!isSection) {
                                    mMetadataActivity.updateUserCheckin(programs.get(0));
                                }
                            }
                        });
                    } else {
                        if (SectionListLinker.sectionListlistener != null) {
                            SectionListLinker.sectionListlistener.seriesProgramsView.refreshList();
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the title in SeasonData's "Season %d" format so that the reload matches that season's
     * entry; an index past the end only logs.
     */
    public void getUserCheckinRefresh(int index) {
        final List<Long> programIds = new ArrayList<Long>();
        if (index < SeasonData.seasons.size()) {
            for (Program pro : SeasonData.seasons.get(index).getPrograms()) {
                programIds.add(pro.Id);
            }
            SeasonData.getUserCheckins(String.format("Season %d", SeasonData.seasons.get(index).Number), index, false);
        } else {
            Logger.Log.v(LOG_TAG, "getUserCheckinRefresh: ERROR index %d greater than seasons %d", index, SeasonData.seasons.size());
        }
    }

    /**
     * Forwards to the SeriesProgramsView held by the most recently constructed SectionListLinker,
     * and does nothing if none exists yet.
     */
    @Override
    public void refreshList() {
        if (SectionListLinker.sectionListlistener != null) {
            SectionListLinker.sectionListlistener.seriesProgramsView.refreshList();
        }
    }
}
