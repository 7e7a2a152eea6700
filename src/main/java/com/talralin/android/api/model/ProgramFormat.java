/*
 * Models one way a program can be watched (by tuning a station, from a DVR, or at a URL), stored
 * as an ORMLite row and turned into display text and time-window checks. populateAndPersist takes
 * a list of program ids and removes those already held in the client's format cache or covered by
 * an unexpired ApiCallCache entry. It fetches the rest from the API, groups every format by
 * program id and upserts only the newly fetched ones. prepareToPersist derives the row key and
 * EndTime, so setQueryStartTime must be called before a row is saved. The display methods find the
 * format's station in the client's cached station map, and two of them fetch stations over the
 * network when that cache is empty.
 */
package com.talralin.android.api.model;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.comparator.ProgramFormatComparator;
import com.talralin.android.api.model.persistance.DatabaseHelper;
import com.talralin.android.api.model.persistance.Persistable;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;
import com.talralin.android.utility.DateHelpers;
import com.talralin.android.utility.TextHelpers;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramFormat extends Persistable {

    private static String LOG_TAG = ProgramFormat.class.getName();

    /**
     * Each constant carries the integer id that appears in TypeId; getType maps an id back to a
     * constant.
     */
    public enum Type {
        iTunes(500000007),
        Amazon(500000005),
        Dish(51),
        Netflix(53),
        ScheduledFormat(52),
        TiVo(54),
        YouTube(500000006),
        Unknown(-1),
        MyDVR(900000005),
        DirecTV(57);


        private int value;

        private Type(int value) {
            this.value = value;
        }
        public int getValue() {
        	return value;
        }

    }

    /**
     * HD's value 7 is compared with StationCategoriesIdFlag.Id in filterByType and passed to the
     * StationCategoryType lookup in getStationCategoryType. The constructor takes an int, but the
     * value is held and returned as a long.
     */
    public static enum StationCategoriesType {
        HD(7);

        private long value;
        private StationCategoriesType(int value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * Only ids listed in the switch map to a constant; any other TypeId, such as 0 on a fresh
     * object, returns Unknown.
     */
    public Type getType() {

        Type formatType = Type.Unknown;
        switch (TypeId){

            case 500000007:
                formatType = Type.iTunes;
                break;
            case 500000005:
                formatType = Type.Amazon;
                break;
            case 51:
                formatType = Type.Dish;
                break;
            case 53:
                formatType = Type.Netflix;
                break;
            case 52:
                formatType = Type.ScheduledFormat;
                break;
            case 54:
                formatType = Type.TiVo;
                break;
            case 500000006:
                formatType = Type.YouTube;
                break;
            default:
                // form type is unknown
                formatType = Type.Unknown;
                break;
        }
        return formatType;
    }

    /**
     * getViewType picks the constant from whichever id field is set, and every display and time
     * method branches on it.
     */
    public static enum ViewType {
        Tuner(0), DVR(1), URL(2);

        private int value;
        private ViewType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    @DatabaseField(index = true)
    public long ProgramId;
    /**
     * AirTime is in epoch milliseconds, as the new Date(AirTime) calls below read it.
     */
    @DatabaseField(index = true)
    public long AirTime;
    /**
     * EndTime is derived in prepareToPersist from AirTime and DurationMinutes and is stored so
     * queries can filter on it.
     */
    @DatabaseField(index = true)
    public long EndTime;
    /**
     * Set to the construction time by the constructor.
     */
    @DatabaseField(index = true)
    public Date creationTime;
    @DatabaseField
    public long StationId;
    @DatabaseField
    public long AvailableFrom;
    @DatabaseField
    public long AvailableUntil;
    @DatabaseField
    public String BadgeUrl;
    @DatabaseField
    public String Data;
    @DatabaseField
    public int DurationMinutes;
    @DatabaseField
    public int EventId;
    @DatabaseField
    public long ExpirationTime;
    @DatabaseField
    public boolean IsStreamable;
    @DatabaseField
    public String IPhoneUrl;
    @DatabaseField
    public String IPadUrl;
    @DatabaseField
    public boolean IsPrime;
    @DatabaseField
    public boolean IsRental;
    @DatabaseField
    public boolean IsTivoEnabled;
    @DatabaseField
    public boolean IsTrident;
    @DatabaseField
    public String NativeId;
    @DatabaseField
    public String Price;
    @DatabaseField
    public String RatingString;
    @DatabaseField
    public long RecordedTime;
    @DatabaseField
    public String SubscriptionName;
    @DatabaseField
    public String Token;
    /**
     * TypeId drives both getType and the ProgramFormatType lookup in getProgramFormatType.
     */
    @DatabaseField
    public int TypeId;
    @DatabaseField
    public int UserId;
    @DatabaseField
    public int LineupId;
    @DatabaseField
    public String ProgramFormatUrl;
    @DatabaseField
    public String DvrId;
    @DatabaseField
    public String GoogleTvUrl;
    @DatabaseField
    public String ProgramTmsId;
    @DatabaseField
    public boolean IsHd;
    @DatabaseField
    public boolean IsSeasonPass;
    /**
     * This is the row id built in prepareToPersist, so two formats with equal start, ProgramId,
     * TypeId, NativeId and HD flag share one row id.
     */
    @DatabaseField(id = true)
    public String compositeKey;

    /**
     * Both lookups are cached lazily on first use and are not persisted.
     */
    private StationCategoryType stationType;
    private ProgramFormatType type;
    /**
     * This is the query start time used as the key prefix. It is not persisted and stays 0 unless
     * setQueryStartTime is called.
     */
    private long start;

    /**
     * TalraLinClient must already have a user, since getUser().Id is read here. LineupId and UserId
     * come from the current session.
     */
    public ProgramFormat() {
        // Lineup and user are copied from the client singleton at construction time, so a later
        // change of session does not alter this instance.
        this.LineupId = TalraLinClient.getInstance().getLineupId();
        this.UserId = TalraLinClient.getInstance().getUser().Id;
        this.creationTime = new Date();
    }

    /**
     * Call this before prepareToPersist, since compositeKey begins with this value.
     */
    public void setQueryStartTime(long start) {
        this.start = start;
    }

    @Override
    public void prepareToPersist() {
        // The parts are joined with no separator. For example, start 1000, ProgramId 42, TypeId
        // 53, NativeId "abc" and IsHd true give "10004253abchd", and a null NativeId appends
        // "null".
        compositeKey = new StringBuilder().
            append(Long.toString(start)).
            append(Long.toString(ProgramId)).
            append(Integer.toString(TypeId)).
            append(NativeId).
            append(IsHd ? "hd": "standard")
            .toString();
        // Stored end time so it can be queried on
        this.EndTime = this.AirTime + (DurationMinutes * 60000L);
    }

    @Override
    public String toString() {
        // The default shows no channel, includes the time and omits the rating.
        return toString(false);
    }

    public String toString(boolean showChannel) {
        return toString(showChannel, true, false);
    }

    /**
     * A null result from the lookup is not stored, so it is retried on each call.
     */
    public ProgramFormatType getProgramFormatType() {
        if (type == null) {
            type = ProgramFormatType.getProgramFormatType(this.TypeId);
        }
        return type;
    }
    /**
     * Only HD formats get a category; for non-HD formats this returns null on every call.
     */
    public StationCategoryType getStationCategoryType() {
        if (stationType == null) {
            if (this.IsHd) {
                stationType = StationCategoryType.getStationCateogryFormatType(ProgramFormat.StationCategoriesType.HD.getValue());
            }
        }
        return stationType;
    }

    /**
     * ProgramTmsId takes priority over DvrId, and a format with both empty is treated as a URL.
     */
    public ViewType getViewType() {
        if (!TextHelpers.isNullOrEmpty(ProgramTmsId)) {
            return ViewType.Tuner;
        } else if (!TextHelpers.isNullOrEmpty(DvrId)) {
            return ViewType.DVR;
        } else {
            return ViewType.URL;
        }
    }

    public String toString(boolean showChannel, boolean showTimeWithChannel) {
        return toString(showChannel, showTimeWithChannel, false);
    }
    /**
     * The text is built per view type. A Tuner format whose station cannot be found returns "", a
     * DVR returns the type name, and a URL returns the type name, the price or subscription, and
     * an optional rating.
     */
    public String toString(boolean showChannel, boolean showTimeWithChannel, boolean showRating) {

        String txt = "";
        String channelInfo = "";
        String timeInfo = "";
        String rating = null;
        if (showRating && !TextUtils.isEmpty(this.RatingString)) {
            rating = this.RatingString;
        }
        switch(getViewType()) {
            case Tuner:
                Station station = null;

                // If the station cache is empty, the stations are fetched synchronously. On
                // failure the error is logged and the map stays empty, so the text stays "".
                Map<Long, Station> stationMap = TalraLinClient.getInstance().getCachedStations(false);
                if (stationMap.size() == 0) {
                    try {
                        List<Station>result = TalraLinClient.getInstance().
                        getStationsForUser().
                        execute();
                        stationMap = DataHelpers.toHashMap(result);
                    } catch (Exception e) {
                        Logger.Log.e(LOG_TAG, "Failed to get stations: " + e.toString());
                    }
                }
                if (stationMap != null && stationMap.containsKey(this.StationId)) {
                    station = stationMap.get(this.StationId);
                }
                if (station != null) {
                    // The channel shown is the station's first entry in Channels.
                    channelInfo = String.format("Ch %s", station.Channels.get(0).Number);
                    // A watchable format shows the minutes left; otherwise it shows the start
                    // time, using "h a" on the hour (8:00 PM gives "8 PM") and "h:mm a" otherwise
                    // (8:30 PM gives "8:30 PM").
                    if (isWatchable()) {
                        timeInfo = String.format("%d min left", timeLeftMin());
                    } else {
                        // We're not tuneable so show the time the program starts
                        Date dt = new Date(AirTime);
                        if (dt.getMinutes() == 0)
                        {
                            timeInfo = DateFormat.format("h a", dt).toString();
                        } else {
                            timeInfo = DateFormat.format("h:mm a", dt).toString();
                        }
                    }

                    // channelInfo was just set, so only showChannel decides the layout: "ShortName
                    // : Ch 5", plus " : time" when showTimeWithChannel is true, or otherwise
                    // "ShortName : time".
                    if (showChannel && !TextUtils.isEmpty(channelInfo)) {
                        txt = String.format("%s : %s", station.ShortName, channelInfo);
                        if (showTimeWithChannel) {
                            txt = String.format("%s : %s", txt, timeInfo);
                        }
                    } else {
                        txt = String.format("%s : %s", station.ShortName, timeInfo);
                    }

                }
                break;
            case DVR:
                txt = this.getProgramFormatType().Name;
                break;
            default:
                // Without a Price the format is labelled "free". For example, Price "$3.99",
                // IsRental true and SubscriptionName "Gold" give "rent for $3.99 w/ Gold", wrapped
                // as "Name (logo)" with ": rating" appended when a rating was requested.
                String purchaseOrRent = "free";
                if (!TextUtils.isEmpty(Price)) {
                    if (IsRental) {
                        purchaseOrRent = String.format("rent for %s", Price.toLowerCase());
                    } else  {
                        purchaseOrRent = String.format("buy for %s", Price.toLowerCase());
                    }
                }
                String logo = "";
                if (!TextUtils.isEmpty(SubscriptionName)) {
                    logo = String.format("%s w/ %s", purchaseOrRent, SubscriptionName);
                } else {
                    logo = purchaseOrRent;
                }
                if (rating != null) {
                    txt = String.format("%s (%s): %s", this.getProgramFormatType().Name, logo, rating);
                } else {
                    txt = String.format("%s (%s)", this.getProgramFormatType().Name, logo);
                }
                break;
        }

        return txt;

    }

    /**
     * Builds longer text than toString. A Tuner format gets a time phrase and, when its station
     * and channel are known, "Ch number ShortName"; a DVR gets the type name and a URL gets "On
     * Name". Most Tuner strings end with a trailing space.
     */
    public String toDetailString() {
        String txt;
        SimpleDateFormat sdf;
        String stationShortName = null;
        String channelNumber = null;
        switch(getViewType()) {
            case Tuner:
                Station station = null;

                // The station lookup and its network fallback follow the same pattern as toString.
                Map<Long, Station> stationMap = TalraLinClient.getInstance().getCachedStations(false);
                if (stationMap.size() == 0) {
                    try {
                        List<Station>result = TalraLinClient.getInstance().
                        getStationsForUser().
                        execute();
                        stationMap = DataHelpers.toHashMap(result);
                    } catch (Exception e) {
                        Logger.Log.e("", "Failed to get stations: " + e.toString());
                    }
                }
                if (stationMap != null && stationMap.containsKey(this.StationId)) {
                    station = stationMap.get(this.StationId);
                }
                if (station != null) {
                    // Station name and channel are taken only when the station has at least one
                    // channel; otherwise the text leaves out the channel part.
                    if (station.Channels.size() > 0) {
                        stationShortName = station.ShortName;
                        channelNumber = station.Channels.get(0).Number;
                        // A single leading zero is dropped, so "05" becomes "5" but "005" becomes
                        // "05".
                        if (channelNumber.charAt(0) == '0') {
                            channelNumber = channelNumber.substring(1);
                        }
                    }
                }
                // A watchable format shows the minutes left, for example "22 min left : Ch 5 ABC
                // ".
                if (isWatchable()) {
                    if (!TextUtils.isEmpty(stationShortName) && !TextUtils.isEmpty(channelNumber)) {
                        txt = String.format("%d min left : Ch %s %s ", timeLeftMin(), channelNumber, stationShortName);
                    } else {
                        txt = String.format("%d min left", timeLeftMin());
                    }
                } else {
                    // The start time is prefixed with "Today,", "Tomorrow," or the short weekday
                    // name from the "EE" pattern, using the device's default locale and time zone.
                    Date dt = new Date(AirTime);
                    if (dt.getMinutes() == 0) {
                        sdf = new SimpleDateFormat("h a");
                    } else {
                        sdf = new SimpleDateFormat("h:mm a");
                    }
                    if (!TextUtils.isEmpty(stationShortName) && !TextUtils.isEmpty(channelNumber)) {
                        if(DateHelpers.isToday(dt)) {
                            txt = String.format("Today, %s : Ch %s %s ", sdf.format(dt), channelNumber, stationShortName);

                        } else if(DateHelpers.isTomorrow(dt)) {
                            txt = String.format("Tomorrow, %s : Ch %s %s ", sdf.format(dt), channelNumber, stationShortName);
                        } else {
                            SimpleDateFormat dayFormat = new SimpleDateFormat("EE");
                            txt = String.format("%s %s : Ch %s %s ", dayFormat.format(dt), sdf.format(dt), channelNumber, stationShortName);
                        }
                    } else {
                        if (DateHelpers.isToday(dt)) {
                            txt = String.format("Today, %s ", sdf.format(dt));
                        } else if(DateHelpers.isTomorrow(dt)) {
                            txt = String.format("Tomorrow, %s ", sdf.format(dt));
                        } else {
                            SimpleDateFormat dayFormat = new SimpleDateFormat("EE");
                            txt = String.format("%s %s ", dayFormat.format(dt), sdf.format(dt));
                        }
                    }
                }
                break;
            case DVR:
                txt = this.getProgramFormatType().Name;
                break;
            default:
                // URL formats read as "On" followed by the type name.
                txt = String.format("On %s", this.getProgramFormatType().Name);
                break;
        }

        return txt;
    }

    /**
     * Unlike the other text methods, this has no network fallback: a Tuner format whose station is
     * not cached returns "".
     */
    public String toShortString() {
        String txt = "";
        switch(getViewType()) {
            case Tuner:
                Station station = null;

                Map<Long, Station> stationMap = TalraLinClient.getInstance().getCachedStations(false);
                if (stationMap != null && stationMap.containsKey(this.StationId)) {
                    station = stationMap.get(this.StationId);
                }
                if (station != null) {
                    txt = station.ShortName;
                }
                break;
            case DVR:
                txt = this.getProgramFormatType().Name;
                break;
            default:
                txt = this.getProgramFormatType().Name;
                break;
        }

        return txt;
    }
    /**
     * The image comes from the format type's ImageId, not from this format's own BadgeUrl.
     */
    public String getBadgeImageUrl(int width, int height) {
        return TalraLinClient.getImageUrl(getProgramFormatType().ImageId, 0, width, height);
    }

    /**
     * A Tuner format counts as tuneable from 5 minutes (300000 ms) before AirTime until 2 minutes
     * after the scheduled end. For example, a 30 minute show at 20:00 is tuneable from 19:55
     * through 20:32. DVR and URL formats are always tuneable.
     */
    public boolean isTuneable() {
        switch(getViewType()) {
            case Tuner:
                Date startTime  = new Date(AirTime);
                Date endTime  = new Date(AirTime + ((DurationMinutes + 2) * 60 * 1000));
                Date now = new Date();
                // Check to see if we're tuneable now.  The end time adds 2 minutes for some padding
                if (!now.after(endTime) && (!now.before(startTime) || ((startTime.getTime() - now.getTime()) <= 300000))) {
                    return true; // if it's airing now or starts within 5 minutes
                }
                return false;


            case DVR:
                return true;

            case URL:
                return true;

            default:
                return false;
        }
    }

    /**
     * This uses the same padded end as isTuneable but has no early window, so a 20:00 show of 30
     * minutes is watchable from 20:00 through 20:32. DVR and URL formats are always watchable.
     */
    public boolean isWatchable() {
        switch(getViewType()) {
            case Tuner:
                Date startTime  = new Date(AirTime);
                Date endTime  = new Date(AirTime + ((DurationMinutes + 2) * 60 * 1000));
                Date now = new Date();
                // Check to see if we're watchable now.  The end time adds 2 minutes for some padding
                if (!now.after(endTime) && !now.before(startTime)) {
                    return true;
                }
                return false;


            case DVR:
                return true;

            case URL:
                return true;

            default:
                return false;
        }
    }

    /**
     * A Tuner format qualifies while it is watchable or if it starts later than now, so it stops
     * qualifying once the 2 minute padding after its end has passed.
     */
    public boolean isCurrentOrFuture() {
        switch(getViewType()) {
            case Tuner:
                Date dt  = new Date(AirTime);

                Date now = new Date();
                if (isWatchable() || dt.after(now)) {
                    return true;
                }
                return false;


            case DVR:
                return true;

            case URL:
                return true;

            default:
                return false;
        }
    }

    @Override
    public Date getCachedExpireTime() {
        Calendar clndr = Calendar.getInstance();
        clndr.setTime(new Date(CachedTime));

        clndr.add(Calendar.MINUTE, 15);
        return clndr.getTime();
    }

    /**
     * This counts minutes to the padded end, truncated by integer division, and is capped at
     * DurationMinutes. For a 30 minute show at 20:00, 20:10 gives 22, 20:01 gives 31 and is capped
     * to 30, and after 20:32 the result is negative.
     */
    public int timeLeftMin() {
        Date now = new Date();
        Date endTime  = new Date(AirTime + ((DurationMinutes + 2) * 60 * 1000));
        int time = (int)((endTime.getTime() - now.getTime()) / 60000);

        // Just to be safe if it's over total time, revert to total time
        if (time > DurationMinutes) {
            time = DurationMinutes;
        }
        return time;
    }
    /**
     * Filters the given list in place in two passes. The first pass removes HD formats when the
     * lineup preferences hold the HD category with Flag false. The second pass removes formats
     * whose type is in filterList with IncludeInSettings false; types absent from filterList are
     * kept.
     */
    public static void filterByType(List<ProgramFormat> programFormatList, List<ProgramFormatType> filterList) {
        StationCategoriesIdFlag actualCat = null;
        List <StationCategoriesIdFlag> stationCategroies = TalraLinClient.getInstance().getCachedLineUpPreferences();
        for(StationCategoriesIdFlag cat : stationCategroies) {
            // Only the first HD entry with Flag false is used.
            if (cat.Id == ProgramFormat.StationCategoriesType.HD.getValue() && cat.Flag == false) {
                actualCat = cat;
                break;
            }
        }
        if (actualCat != null) {
            for(int ii = 0; ii < programFormatList.size(); ii++) {
                if (programFormatList.get(ii).getStationCategoryType() != null && actualCat.Id == programFormatList.get(ii).getStationCategoryType().Id) {
                    // Decrementing ii after the removal makes the loop re-read the element that
                    // shifted into this index.
                    programFormatList.remove(ii);
                    ii--;
                }
            }
        }
        // The HD pass above still runs when filterList is null or empty.
        if (filterList == null || filterList.size() == 0) {
            // nothing to filter
            return;
        }

        // Types are looked up by their Id, matching type.Id from each format.
        HashMap<Long, ProgramFormatType> ht = DataHelpers.toHashMap(filterList);
        for(int ii = 0; ii < programFormatList.size(); ii++) {
            ProgramFormatType type = programFormatList.get(ii).getProgramFormatType();
            StationCategoryType categoryType = programFormatList.get(ii).getStationCategoryType();
            if (type != null) {
                if (ht.containsKey(type.Id) && !ht.get(type.Id).IncludeInSettings) {
                    programFormatList.remove(ii);
                    ii--;
                }
            } else {
                continue;
            }
        }

    }

    /**
     * Drops Tuner formats whose StationId is missing from the station cache, but only when that
     * cache is non-empty. It then sorts the same list in place with ProgramFormatComparator and
     * returns it; null input is logged and returned as null.
     */
    public static List<ProgramFormat> filterForInvalidStations(List<ProgramFormat> programFormatList) {
        if (programFormatList != null) {
            Map<Long, Station> stations = TalraLinClient.getInstance().getCachedStations(false);
            if (stations != null && stations.size() > 0) {
                List <ProgramFormat> formatsToRemove = new ArrayList<ProgramFormat>();
                for (ProgramFormat format : programFormatList) {
                    if (format.getViewType() == ViewType.Tuner) {
                        if (!stations.containsKey(new Long(format.StationId))) {
                            Logger.Log.v("pf", "Filtering out format due to missing station: %d", format.StationId);
                            // Removals are collected and applied after the loop, because removing
                            // from the list during a for-each would throw
                            // ConcurrentModificationException.
                            formatsToRemove.add(format);
                        }
                    }
                }
                if (formatsToRemove.size() > 0) {
                    programFormatList.removeAll(formatsToRemove);
                }
            }
            ProgramFormatComparator comparator = new ProgramFormatComparator();
            Collections.sort(programFormatList, comparator);
        } else {
            Logger.Log.v(LOG_TAG, "No program formats to filter");
        }
        return programFormatList;
    }

    /**
     * For example, user 7, lineup 3, program 42 and start 1000 give "programFormats-7-3-42-1000".
     * This method reads such entries in populateAndPersist but writes none.
     */
    public static String getProgramFormatApiCallCacheKey(Long programId, long start) {
        int userId = TalraLinClient.getInstance().getUser().Id;
        int lineUpId = TalraLinClient.getInstance().getLineupId();
        return String.format("programFormats-%d-%d-%d-%d", userId, lineUpId,  programId, start);
    }

    /**
     * Returns a map from program id to formats, holding cached and newly fetched entries. Ids that
     * were neither cached nor returned by the API are absent. Only the fetched formats are written
     * to the database.
     */
    public static HashMap<Long, List<ProgramFormat>> populateAndPersist(List<Long> programIds, long start) {
        // Use a copy so that the caller doesn't get mutated
        List<Long> programIdToProcess = new ArrayList<Long>();
        programIdToProcess.addAll(programIds);

        // Get existing program formats if there are any
        HashMap<Long, List<ProgramFormat>> programFormatMap =
            TalraLinClient.getInstance().getCachedProgramFormats(programIdToProcess);
        // Remove any ids that are cached in one form or another
        int userId = TalraLinClient.getInstance().getUser().Id;
        int lineUpId = TalraLinClient.getInstance().getLineupId();

        try {
            Dao<ApiCallCache, String> cacheCallDao = DatabaseHelper.get().getApiCallCacheDao();
            ApiCallCache apiCallCache;
            // An id is dropped when its formats are already in the map or when an ApiCallCache
            // entry for it exists and has not expired.
            for (int ii = 0; ii < programIdToProcess.size(); ii++) {
                try {
                    DatabaseHelper.waitForPendingWrites(cacheCallDao);
                    Long id = programIdToProcess.get(ii);
                    // Check to see if we actually made a call for program format for this
                    String key = getProgramFormatApiCallCacheKey(id, start);
                    apiCallCache = cacheCallDao.queryForId(key);

                    if (programFormatMap.containsKey(new Long(id)) ||
                        (apiCallCache != null && !TalraLinClient.hasCacheExpired(apiCallCache))) {
                        // If we got it from the cache or there was a cache, remove it from
                        // the list
                        programIdToProcess.remove(ii);
                        ii--; // decrement to accommodate removal
                    }
                } catch (SQLException e) {
                    // If the cache query fails for one id, that id is skipped only if its formats
                    // are already cached; otherwise it is still fetched.
                    Logger.Log.e(LOG_TAG, "Failed to check if program format for %d is in Api Cache " + e,
                            programIdToProcess.get(ii));
                    // don't remove if there's no cache unless it's already in our local cache
                    if (programFormatMap.containsKey(new Long(programIdToProcess.get(ii)))) {
                        programIdToProcess.remove(ii);
                        ii--; // decrement to accommodate removal
                    }
                }
            }
        } catch (SQLException e) {
            // If the cache DAO cannot be obtained at all, only the in-memory format map decides
            // which ids are skipped.
            Logger.Log.e(LOG_TAG, "Failed to get Api Cache DAO so processing without benefit of API cache " + e);
            // For any case where we don't have the cache then remove it if there is a record from cache
            for (int ii = 0; ii < programIdToProcess.size(); ii++) {
                Long id = programIdToProcess.get(ii);
                if (programFormatMap.containsKey(new Long(id))) {
                    programIdToProcess.remove(ii);
                    ii--; // decrement to accommodate removal
                }
            }
        }


        List<ProgramFormat> programFormatList = new ArrayList<ProgramFormat>();
        if (programIdToProcess.size() > 0) {

            // Get uncached
            try {
                // Only ids left after the cache checks are requested, in a single call.
                List<ProgramFormatsInfo>programFormatsInfoList = TalraLinClient.getInstance().
                    getProgramFormats(programIdToProcess, start).execute();

                for (ProgramFormatsInfo info : programFormatsInfoList) {
                    // Every program in the response gets a map entry, even when Formats is null,
                    // so it maps to an empty list. If the call throws, the map keeps only the
                    // entries added before the failure.
                    if (!programFormatMap.containsKey(new Long(info.ProgramId))) {
                        programFormatMap.put(new Long(info.ProgramId), new ArrayList<ProgramFormat>());
                    }
                    if (info.Formats != null) {
                        for(ProgramFormat format : info.Formats) {
                            programFormatList.add(format);
                            programFormatMap.get(new Long(info.ProgramId)).add(format);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.Log.e(LOG_TAG, "Failed to populate ProgramFormats: " + e.toString());
            }
        }

        if (programFormatList.size() > 0) {
            try {
                // Formats that came from the cache are not rewritten; only those fetched here are
                // upserted.
                DatabaseHelper.get().upsertAll(DatabaseHelper.get().getProgramFormatDao(), programFormatList);
            } catch (SQLException e) {
                Logger.Log.e(LOG_TAG, "Failed to persist program formats: " + e.toString());
            }
        }
        return programFormatMap;
    }
}
