/*
 * Describes a tag type row stored through ORMLite and keeps one static, Long-keyed map of tag
 * types for the whole process. The map is built lazily on the first request from the client's
 * cached list. If that list is empty it falls back to a network fetch, and the map is then reused.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.PrimaryKey;
import com.talralin.android.api.model.persistance.Persistable;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;
import com.j256.ormlite.field.DatabaseField;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TagType extends Persistable implements PrimaryKey<TagType> {
    private static String LOG_TAG = TagType.class.getName();

    @DatabaseField(id = true)
    public Long Id;

    @DatabaseField
    public String Description;

    @DatabaseField
    public int Tier;

    @Override
    public void prepareToPersist() {

    }

    private static Map<Long, TagType> tagTypeMap;
    /**
     * Synchronized so that concurrent first callers build the map only once. After toHashMap
     * returns a non-null map, later calls skip both the cache and the network. A failed fetch is
     * logged, and the cached list is used as it was returned.
     */
    public synchronized static Map<Long, TagType> getCachedTagTypeMap() {
        if(tagTypeMap == null) {
            List<TagType> tagTypes = com.talralin.android.api.TalraLinClient.getInstance().getCachedTagTypes();
            if(tagTypes == null || tagTypes.size() == 0) {
                try {
                    tagTypes = com.talralin.android.api.TalraLinClient.getInstance().getTagTypes().execute();
                } catch(Exception e) {
                    Logger.Log.e(LOG_TAG, "Failed to get tag types: " + e.toString());
                }
            }

            tagTypeMap = DataHelpers.toHashMap(tagTypes);
        }

        return tagTypeMap;
    }

    @Override
    public Long getPrimaryKey() {
        return Id;
    }

    @Override
    public int compareTo(TagType another) {
        return Id.compareTo(another.Id);
    }

    /**
     * Expires 12 hours after CachedTime, read as epoch milliseconds; for example, a row cached at
     * 08:00 expires at 20:00.
     */
    @Override
    public Date getCachedExpireTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(CachedTime));
        calendar.add(Calendar.HOUR, 12);
        return calendar.getTime();
    }
}
