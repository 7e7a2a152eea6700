/*
 * Caches one blacklisted unity id per row together with a user id. A row stays fresh for 30
 * minutes after CachedTime, so one cached at 10:00 expires at 10:30.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable
public class UnityBlacklist extends CachedObject {
    public UnityBlacklist() {
        // Only this constructor fills UserId, taking it from the client singleton's current user.
        UserId = TalraLinClient.getInstance().getUser().Id;
    }

    public UnityBlacklist(long id) {
        UnityId = id;
    }

    @DatabaseField(id=true)
    public long UnityId;

    @DatabaseField
    public long UserId;

    @Override
    public Date getCachedExpireTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(CachedTime));
        calendar.add(Calendar.MINUTE, 30);

        return calendar.getTime();
    }
}
