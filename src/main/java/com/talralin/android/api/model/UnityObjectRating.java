/*
 * Caches the user's own rating and the recommended rating for one object, keyed by NativeId with
 * TypeId stored alongside. A row stays fresh for 30 minutes after CachedTime.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable
public class UnityObjectRating extends CachedObject {
    @DatabaseField(id=true)
    public long NativeId;

    @DatabaseField
    public int TypeId;

    /**
     * Read from the client singleton's current user on every construction. The user must therefore
     * be available whenever an instance is created.
     */
    @DatabaseField
    public int UserId = com.talralin.android.api.TalraLinClient.getInstance().getUser().Id;

    @DatabaseField
    public double UserRating;

    @DatabaseField
    public double RecommendedRating;

    @Override
    public Date getCachedExpireTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(CachedTime));

        calendar.add(Calendar.MINUTE, 30);
        return calendar.getTime();
    }
}
