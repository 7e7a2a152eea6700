/*
 * Represents one recommended program or series for the current user and lineup, caches it in a
 * local ORMLite table, and batch-fills its program, series, station formats and reason. The
 * populateAndPersist entry points stamp each item with the queried air-time window and derive its
 * composite key from id and window. They then fetch missing programs, formats and series in bulk,
 * attach stored reasons by key, drop items that cannot be shown, and upsert what remains. The
 * filter method narrows an already populated list in place by tag and format type. The value -1
 * for either air-time bound means no window, which turns off format lookup and station filtering.
 */
package com.talralin.android.api.model;

import android.text.format.DateUtils;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.api.model.comparator.ProgramFormatComparator;
import com.talralin.android.api.model.persistance.DatabaseHelper;
import com.talralin.android.api.model.persistance.Persistable;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;
import com.talralin.android.utility.TextHelpers;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are keyed by compositeKey; program, series, Reason and Formats are not columns and are
 * filled by load or the populate methods.
 */
public class Recommendable extends Persistable implements PrimaryKey<Recommendable> {
    /**
     * Upper bound of the air-time window this row was fetched for; deleteExpiredCachedData removes
     * rows whose value is more than a day old.
     */
    @DatabaseField(index = true)
    private long newestAirtime;
    @DatabaseField(index = true)
    private long oldestAirtime;

    /**
     * Built by prepareToPersist from NativeId and the window, so the same item fetched for two
     * windows is stored as two rows; it is also the key under which its RecommendedReason is
     * saved.
     */
    @DatabaseField(id=true)
    public String compositeKey;
    /**
     * Not a column; saved in its own table under compositeKey and reattached by key in
     * populateAndPersist.
     */
    public RecommendedReason Reason;
    @DatabaseField(index = true)
    public double Rating;
    /**
     * Id of the program or series itself; TypeId says which, and getProgramId and getSeriesId use
     * it only when positive.
     */
    @DatabaseField
    public long NativeId;
    @DatabaseField
    public int TypeId;

    /**
     * Zero or less means unknown; getSeriesId fills it from NativeId for series items, and
     * addProgramsAndSeriesToRecommendables fills it from the program.
     */
    @DatabaseField
    public long SeriesId;
    public Series series;
    public Program program;

    /**
     * Set to the wall-clock time of each prepareToPersist call.
     */
    @DatabaseField(index = true)
    public long queryTime;


    private static String LOG_TAG = Recommendable.class.getName();

    public List<ProgramFormat> Formats;
    /**
     * Set only by populateAndPersist, for items that kept a program and, when a window was given,
     * at least one valid format.
     */
    public boolean isPopulated = false;

    @DatabaseField(index = true)
    public int UserId;

    @DatabaseField(index = true)
    public int LineupId;

    /**
     * Reads the current user and lineup from the client singleton, so getUser() must not return
     * null whenever an instance is created, including when ORMLite builds one from a row; stored
     * column values then overwrite these.
     */
    public Recommendable() {
        super();

        UserId = TalraLinClient.getInstance().getUser().Id;
        LineupId = TalraLinClient.getInstance().getLineupId();
    }

    public long getOldestAirTime() {
        return oldestAirtime;
    }

    public long getNewestAirTime() {
        return newestAirtime;
    }

    /**
     * Prefers the attached program's Id. Without a program, NativeId counts only for program-type
     * items with a positive id, and everything else gives -1, so a series item with no program has
     * no program id.
     */
    public long getProgramId() {
        return (null != program ?
            program.Id : 0 < NativeId && TypeId == UnityTypes.Program.getValue() ? NativeId : -1);
    }

    /**
     * Checks in order a positive SeriesId, then the NativeId of a series-type item (cached into
     * SeriesId for later calls), then the attached program's SeriesId, and gives -1 if none
     * applies. The program branch may return 0 or less when that program has no series.
     */
    public long getSeriesId() {
        long ret;
        if (0 < SeriesId) {
            ret = SeriesId;
        } else if (0 < NativeId && TypeId == UnityTypes.Series.getValue()) {
            ret = SeriesId = NativeId;
        } else {
            ret = null != program ? program.SeriesId : -1;
        }

        return ret;
    }

    @Override
    public void prepareToPersist() {
        // The key is NativeId and oldestAirtime run together, then a dash and newestAirtime; for
        // example, NativeId 42 with a window of 1000 to 2000 gives "421000-2000". Air times must
        // be set before this runs, or the key uses the old window.
        this.compositeKey = Long.toString(this.NativeId) +
            Long.toString(this.oldestAirtime) +
            "-" +
            Long.toString(this.newestAirtime);
        this.queryTime = System.currentTimeMillis();

        // Keeps the reason's key in step so it joins back to this row after both are upserted.
        if (null != this.Reason) {
            this.Reason.compositeKey = this.compositeKey;
        }
    }

    @Override
    public String toString() {
        // Lists the station ids of the formats, or null when formats were never loaded; with no
        // program the name shows as [].
        StringBuilder builder = new StringBuilder();
        if (null == Formats) {
            builder.append("null");
        }
        else
        {
            for (ProgramFormat pf : Formats) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(pf.StationId);
            }
        }

        return String.format("Recommendable Type=%d, ProgramName=%s, Formats=[%s]", TypeId, getProgram() != null ? getProgram().Title : "[]", builder.toString());
    }

    @Override
    public void load() {
        try {
            if (-1 != this.getProgramId()) {
                if (null == program) {
                    program = TalraLinClient.getInstance().getCachedProgram(this.getProgramId());
                }

                DatabaseHelper.waitForPendingWrites(DatabaseHelper.get().getProgramFormatDao());
                QueryBuilder<ProgramFormat, Long> queryBuilder = DatabaseHelper.get().getProgramFormatDao().queryBuilder();
                Where<ProgramFormat, Long> whereBuilder = queryBuilder.where();
                whereBuilder.eq("ProgramId", this.getProgramId());
                queryBuilder.setWhere(whereBuilder);

                List<ProgramFormat> formatList = DatabaseHelper.get().getProgramFormatDao().query(queryBuilder.prepare());
                setProgramFormats(formatList);
            }

            // Series is replaced from the cache here even if one was already attached.
            if (-1 != this.getSeriesId()) {
                series = TalraLinClient.getInstance().getCachedSeries(this.getSeriesId());
            }
        } catch (SQLException e) {
            Logger.Log.e(LOG_TAG, "Failed to load recommendable");
        }
    }

    public Series getSeries() {
        return series;
    }

    public List<ProgramFormat> getProgramFormats() {
        return Formats;
    }

    /**
     * Sorts the given list in place with ProgramFormatComparator before storing it, so the
     * caller's list is reordered; null is stored as is.
     */
    private void setProgramFormats(List<ProgramFormat> value) {
        if (null != value) {
            ProgramFormatComparator comparator = new ProgramFormatComparator();
            Collections.sort(value, comparator);
        }

        this.Formats = value;
    }

    private void setAirTimes(long start,  long stop) {
        this.oldestAirtime = start;
        this.newestAirtime = stop;
    }

    public Program getProgram() {
        return program;
    }

    /**
     * Loads the series from the database on first need when only its id is known, then uses the
     * series image and falls back to the program image when that is null or empty. Returns null if
     * neither has one; a failed series lookup is logged and the program fallback still applies.
     */
    public String getImageUrl(int itemWidth, int itemHeight) {
        if (null == series && getSeriesId() > 0) {
            try {
                series = (Series) get(Series.class, getSeriesId());
            } catch (SQLException e) {
                Logger.Log.e(LOG_TAG, "Failed to find series with id %d", getSeriesId());
            }
        }

        String imageUrl = null;
        if (null != series) {
            imageUrl = series.getImageUrl(itemWidth, itemHeight);
        }
        if ((null != getProgram() && TextHelpers.isNullOrEmpty(imageUrl))) {
            imageUrl = getProgram().getImageUrl(itemWidth, itemHeight);
        }
        return imageUrl;
    }

    /**
     * Convenience form that stamps every item with the given window.
     */
    public static void populateAndPersist(List<Recommendable> recommendables, long oldestAirtime, long newestAirtime) {
        populateAndPersist(recommendables, oldestAirtime, newestAirtime, true);
    }

    /*
     * Persist objects without populating programs, series or formats
     */
    public static void persist(List<Recommendable> recommendables, long oldestAirtime, long newestAirtime, boolean updateAirtime) {
    	// Unlike populateAndPersist, nothing is fetched or filtered and every item is upserted.
    	// Items and reasons are saved in separate tries, so a failure in one still lets the other
    	// run.
    	final List<RecommendedReason> reasonsToPersist = new ArrayList<RecommendedReason>();

        for (Recommendable item : recommendables) 
        {
        	// With updateAirtime false each item keeps its own window and so its existing key.
        	if (updateAirtime) {
        		item.setAirTimes(oldestAirtime, newestAirtime);
        	}
        	
            item.prepareToPersist();
            
            if (item.Reason != null) {
            	reasonsToPersist.add(item.Reason);
            }
        }

        try {
            DatabaseHelper.get().upsertAllLong(DatabaseHelper.get().getRecommendableDao(), recommendables);
        } catch (SQLException e) {
            Logger.Log.e(LOG_TAG, "Failed to cache recommendables: " + e);
        }
        
        try {
            DatabaseHelper.get().upsertAllString(DatabaseHelper.get().getRecommendedReasonDao(), reasonsToPersist);
        } catch (SQLException e) {
            Logger.Log.e(LOG_TAG, "Failed to cache recommendables: " + e);
        }       
    }   

    /**
     * When the list size equals count, the whole list is used and skip is ignored; otherwise only
     * the slice from skip up to skip+count, capped at the list size, is processed. For example,
     * size 10, skip 4, count 3 covers indices 4 to 6. The slice is a subList view, so items
     * dropped during population are removed from the caller's list too; skip must not exceed the
     * size.
     */
    public static void populateAndPersist(List<Recommendable> recommendables, int skip, int count,
                                          long oldestAirTime, long newestAirtime, boolean updateTimes) {
        if (recommendables.size() == count) {
            populateAndPersist(recommendables, oldestAirTime, newestAirtime, updateTimes);
        } else {
            List<Recommendable> recommendableList = recommendables.subList(skip,
                Math.min(recommendables.size(), skip + count));
            populateAndPersist(recommendableList, oldestAirTime, newestAirtime, updateTimes);
        }
    }

    /**
     * Narrows rec in place; with no tag and no format types nothing is done. Programs are filled
     * in first because both filters need them.
     */
    public static void filter(List<Recommendable> rec, TagType tagType, List<ProgramFormatType> formatTypeList, long airDateMSSince1970) {
        if (null == tagType && (null == formatTypeList || 0 == formatTypeList.size())) {
            return;
        }

        // Only items lacking a program are queried, in one batch.
        List<Long> programIds = new ArrayList<Long>();
        for (Recommendable item : rec) {
            if (null == item.program) {
                programIds.add(item.getProgramId());
            }
        }

        if (0 < programIds.size()) {
            HashMap<Long, Program> programMap = DataHelpers.toHashMap(Program.populate(programIds));
            for (Recommendable item : rec) {
                if (programMap.containsKey(new Long(item.getProgramId()))){
                    item.program = programMap.get(new Long(item.getProgramId()));
                }
            }
        }

        if (null != tagType) {
            // The index is stepped back after each removal so the element shifted into slot i is
            // still checked; items without a program are removed as well.
            for (int i = 0; i < rec.size(); ++i) {
                final Recommendable item = rec.get(i);
                if (null == item.program || !item.program.containsTag(tagType.Id)) {
                    rec.remove(i);
                    i--;
                }
            }
        }

        // Runs whenever formatTypeList is non-null, even if it is empty, and fetches formats only
        // for items that have a program but no formats yet, with airDateMSSince1970 as the start
        // time.
        if (null != formatTypeList) {
            List<Long> programIdsForFormats = new ArrayList<Long>();
            for (Recommendable item : rec) {
                if (null == item.Formats && null != item.program) {
                    programIdsForFormats.add(item.program.Id);
                }
            }
            final HashMap<Long, List<ProgramFormat>> formatMap = ProgramFormat.populateAndPersist(programIdsForFormats, airDateMSSince1970);
            for (int i = 0; i < rec.size(); ++i) {
                final Recommendable item = rec.get(i);

                if (null == item.Formats && null != item.program && formatMap.containsKey(new Long(item.program.Id))) {
                    item.Formats = formatMap.get(new Long(item.program.Id));
                }

                if (null != item.Formats) {
                    ProgramFormat.filterByType(item.Formats, formatTypeList);
                }

                // Items left with no formats after the type filter, or with none at all, are
                // dropped.
                if (null == item.Formats || 0 == item.Formats.size()) {
                    rec.remove(i);
                    --i;
                }
            }
        }
    }

    /**
     * Works in two passes around batch lookups. The first pass stamps windows, builds keys and
     * queues what is missing, then programs and formats are fetched for all queued ids at once and
     * attached. Series are fetched only for those still missing, and a final pass attaches reasons
     * and drops unusable items before saving.
     */
    public static void populateAndPersist(List<Recommendable> recommendables, long oldestAirtime, long newestAirtime, boolean updateAirtimes) {
        List<Long> programIds = new ArrayList<Long>();
        List<Long> seriesIds = new ArrayList<Long>();
        List<Long> programsForFormatsIds = new ArrayList<Long>();
        List<ProgramFormat> formats = new ArrayList<ProgramFormat>();

        List<String> reasonIdsToUse = new ArrayList<String>();

        List<RecommendedReason> reasonsToPersist = new ArrayList<RecommendedReason>();

        for (Recommendable item : recommendables) {
            // The window is set before prepareToPersist because the key is built from it.
            if (updateAirtimes) {
                item.setAirTimes(oldestAirtime, newestAirtime);
            }
        	
            item.prepareToPersist();

            // Items arriving without a reason look up a stored one by key; items that have one get
            // it saved.
            if (null == item.Reason) {
                reasonIdsToUse.add(item.compositeKey);
            }
            else
            {
                reasonsToPersist.add(item.Reason);
            }

        	//queue the program to look for
            if (null == item.program && -1 != item.getProgramId()) {
                programIds.add(item.getProgramId());
            }

            if (null == item.series && -1 != item.getSeriesId()) {
                seriesIds.add(new Long(item.getSeriesId()));
            }

            // Formats are fetched only with a full window; formats already present are stamped
            // with the window start and prepared instead.
            if (null == item.getProgramFormats() || 0 == item.getProgramFormats().size()) {
                //queue up formats to get
                if (-1 != oldestAirtime && -1 != newestAirtime) {
                    programsForFormatsIds.add(new Long(item.getProgramId()));
                }
            } else {
                //prepare the formats we found
                for (ProgramFormat format : item.getProgramFormats()) {
                    format.setQueryStartTime(oldestAirtime);
                    format.prepareToPersist();
                    formats.add(format);
                }
            }
        }

        final HashMap<Long, Program> programMap = DataHelpers.toHashMap(Program.populateAndPersist(programIds, false));

        final HashMap<Long, List<ProgramFormat>> formatMap = ProgramFormat.populateAndPersist(programsForFormatsIds, oldestAirtime);

        // Starts empty; the first attach pass fills it from series embedded in fetched programs,
        // so only series that no program carried are fetched afterwards.
        HashMap<Long, Series> seriesMap = new HashMap<Long, Series>();

        List<Long> missingPrograms = new ArrayList<Long>();
        List<Long> missingSeries = new ArrayList<Long>();
        List<Long> missingFormats = new ArrayList<Long>();

        addProgramsAndSeriesToRecommendables(recommendables, programMap, seriesMap, formatMap, missingPrograms, missingSeries, missingFormats, oldestAirtime, newestAirtime);

        if (0 != missingPrograms.size()) {
            Logger.Log.v(LOG_TAG, "Found %d missing programs", missingPrograms.size());
        }

        if (0 != missingSeries.size()) {
            // The second pass reuses the same program and format maps, so only series are newly
            // attached; the cleared list then holds series still not found.
            seriesMap = DataHelpers.toHashMap(Series.populateAndPersist(missingSeries));
            missingSeries.clear();
            addProgramsAndSeriesToRecommendables(recommendables, programMap, seriesMap, formatMap, missingPrograms, missingSeries, missingFormats, oldestAirtime, newestAirtime);

            if (0 != missingSeries.size()) {
                Logger.Log.v(LOG_TAG, "Found %d missing series", missingSeries.size());
            }
        }

        if (0 != missingFormats.size() && -1 != oldestAirtime && -1 != newestAirtime) {
            Logger.Log.v(LOG_TAG, "Found %d missing program formats", missingFormats.size());
        }

        Map<String, RecommendedReason> reasons = new HashMap<String, RecommendedReason>();

        // One IN query covers all keys without a reason; if several rows share a key, the first
        // returned is kept. A SQLException is logged and those items stay without a reason.
        if (0 != reasonIdsToUse.size()) {
            try {

                QueryBuilder<RecommendedReason, String> queryBuilder = DatabaseHelper.get().getRecommendedReasonDao().queryBuilder();
                Where<RecommendedReason, String> whereBuilder = queryBuilder.where();
                whereBuilder.in("compositeKey", reasonIdsToUse);

                queryBuilder.setWhere(whereBuilder);

                List<RecommendedReason> results = queryBuilder.query();

                for (RecommendedReason item : results) {
                    if (!reasons.containsKey(item.compositeKey)) {
                        reasons.put(item.compositeKey, item);
                    }
                }
            } catch (SQLException e) {
                Logger.Log.logException(LOG_TAG, e);
            }
        }

        // The index steps back after each removal so no item is skipped.
        for (int i = 0; i < recommendables.size(); i++) {
            Recommendable item = recommendables.get(i);

            if (null == item.Reason && reasons.containsKey(item.compositeKey)) {
                item.Reason = reasons.get(item.compositeKey);
            }

            // Items with no program but a positive program id are dropped; items without any
            // program id, such as series with no program, stay but are not marked populated.
            if (null == item.program) {
                //no program found?
                if (0 < item.getProgramId()) {
                    Logger.Log.v(LOG_TAG, "Filtering out Recommendable %s due to missing program %s", item.compositeKey, item.series);

                    recommendables.remove(i);
                    i--;
                }
            } else {
                // With a window, invalid stations are filtered out and items with no formats left
                // are dropped; without one the program alone is enough.
                if (-1 != oldestAirtime && -1 != newestAirtime) {
                    item.setProgramFormats(ProgramFormat.filterForInvalidStations(item.Formats));

                    if (null == item.Formats || 0 == item.Formats.size()) {
                        recommendables.remove(i);
                        i--;
                    } else {
                        item.isPopulated = true;
                    }
                } else {
                    item.isPopulated = true;
                }
            }
        }

        try {
            // Reasons are saved from the list gathered in the first pass, so reasons of dropped
            // items are still stored, while only surviving items are upserted below.
            DatabaseHelper.get().upsertAllString(DatabaseHelper.get().getRecommendedReasonDao(), reasonsToPersist);
        } catch (SQLException e) {
            Logger.Log.logException(LOG_TAG, e);
        }

        try {
            DatabaseHelper.get().upsertAllLong(DatabaseHelper.get().getRecommendableDao(), recommendables);
        } catch (SQLException e) {
            Logger.Log.e(LOG_TAG, "Failed to cache recommendables: " + e);
        }

    }

    /**
     * For each item, attaches a program from programMap, a series from seriesMap and formats from
     * formatMap, and records ids with no map entry in the missing lists; only positive ids count
     * as missing. The lists are appended to, not cleared, so a second call adds to them again.
     */
    private static void addProgramsAndSeriesToRecommendables(List<Recommendable> recommendables, HashMap<Long, Program> programMap,
                                                             HashMap<Long, Series> seriesMap, HashMap<Long, List<ProgramFormat>> formatMap,
                                                             List<Long> missingPrograms, List<Long> missingSeries, List<Long> missingFormats, long oldestAirtime, long newestAirtime) {
        for (Recommendable item : recommendables) {
            if (null == item.program) {
                if (programMap.containsKey(item.getProgramId())) {
                    item.program = programMap.get(new Long(item.getProgramId()));
                    // Series embedded in a program are added to seriesMap, the first one per
                    // SeriesId wins, so later items of the same series find it without a fetch.
                    if (null != item.program.Series && !seriesMap.containsKey(new Long(item.program.SeriesId))) {
                        seriesMap.put(new Long(item.program.SeriesId), item.program.Series);
                    }
                    // This may set series to null when the program only has a SeriesId; the series
                    // check below then looks that id up in seriesMap.
                    if ((null == item.series && (null != item.program.Series || 0 < item.program.SeriesId))) {
                        item.series = item.program.Series;
                        item.SeriesId = item.program.SeriesId;
                    }
                } else {
                    if (0 < item.getProgramId()) {
                        missingPrograms.add(item.getProgramId());
                    }
                }

            }

            if (null == item.series) {
                if (seriesMap.containsKey(new Long(item.getSeriesId()))) {
                    item.series = seriesMap.get(item.getSeriesId());
                } else {
                    if (0 < item.getSeriesId()) {
                        missingSeries.add(item.getSeriesId());
                    }
                }
            }

            // empty formats are only looked up when an air time range is given; missing formats always are
            if (null == item.getProgramFormats()
                    || (0 == item.getProgramFormats().size() && -1 != oldestAirtime && -1 != newestAirtime)) {
                if (formatMap.containsKey(item.getProgramId())) {
                    item.setProgramFormats(formatMap.get(item.getProgramId()));
                } else {
                    if (0 < item.getProgramId()) {
                        missingFormats.add(item.getProgramId());
                    }
                }
            }
        }
    }

    @Override
    public Long getPrimaryKey() {
        return NativeId;
    }

    /**
     * Deletes rows whose window ended more than 24 hours before now; for example, at noon any row
     * with newestAirtime before noon the previous day goes. Failures are logged and printed.
     */
    public static void deleteExpiredCachedData() {
        try {

            DeleteBuilder<Recommendable, Long> deleteBuilder = DatabaseHelper.get().getRecommendableDao().deleteBuilder();
            Where<Recommendable, Long> whereBuilder = deleteBuilder.where();

            whereBuilder.lt("newestAirtime", System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS));

            deleteBuilder.setWhere(whereBuilder);

            DatabaseHelper.get().getRecommendableDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Logger.Log.e(LOG_TAG, "Failed to delete old recommendables: " + e);
            e.printStackTrace();
        }
    }

    /*
     * Compare by composite key
     */
    @Override
    public int compareTo(Recommendable other) {
        // Both keys must have been set by prepareToPersist first, since a null key here throws.
        return this.compositeKey.compareTo(other.compositeKey);
    }

    @Override
    public Date getCachedExpireTime() {
        // Cached rows count as stale 30 minutes after the inherited CachedTime.
        final Calendar ret = Calendar.getInstance();
        ret.setTime(new Date(CachedTime));
        ret.add(Calendar.MINUTE, 30);

        return ret.getTime();
    }
}
