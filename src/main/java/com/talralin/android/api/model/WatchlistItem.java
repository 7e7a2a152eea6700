/*
 * Represents one watched series or program, with reminder and calendar settings, stored under a
 * "TypeId:UnityId" key. The constructors chain, and the key is recomputed after the identifying
 * fields are set.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.model.persistance.Persistable;
import com.j256.ormlite.field.DatabaseField;

import java.util.Calendar;
import java.util.Date;

public class WatchlistItem extends Persistable {
    public WatchlistItem() {
        prepareToPersist();
    }

    public WatchlistItem(Long id, int typeId) {
        this();

        UnityId = id;
        TypeId = typeId;
        // Recomputed here because this() built the key before UnityId and TypeId were assigned.
        // The longer constructor adds only settings, so the key it inherits stays correct.
        prepareToPersist();

    }

    public WatchlistItem(long id, int typeId, int reminderType, int minutesBeforeAiring, boolean publishToCalendar) {
        this(id, typeId);

        Reminder = reminderType;
        MinutesBefore = minutesBeforeAiring;
        PublishToIcal = publishToCalendar;
    }

    @DatabaseField(id = true)
    public String compositeKey;

    @DatabaseField
    public Long UnityId;

    @DatabaseField
    public int TypeId;

    @DatabaseField
    public int Reminder;

    @DatabaseField
    public int MinutesBefore;

    /**
     * Both initializers query the client singleton on every construction, including through the
     * no-arg constructor.
     */
    @DatabaseField
    public int UserId = com.talralin.android.api.TalraLinClient.getInstance().getUser().Id;

    @DatabaseField
    public int LineupId = com.talralin.android.api.TalraLinClient.getInstance().getLineupId();

    @DatabaseField
    public boolean PublishToIcal;

    @Override
    public void prepareToPersist() {
        // TypeId 500000004 and UnityId 42 give "500000004:42"; changing either field later
        // requires calling this method again.
        compositeKey = String.format("%d:%d", TypeId, UnityId);
    }

    @Override
    public Date getCachedExpireTime() {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(new Date(CachedTime));

        calendar.add(Calendar.MINUTE, 30);

        return calendar.getTime();
    }
}
