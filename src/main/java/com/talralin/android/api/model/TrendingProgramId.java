/*
 * Caches one trending program id per row. A row stays fresh for 5 minutes after CachedTime, so one
 * cached at 10:00 expires at 10:05.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable
public class TrendingProgramId extends CachedObject {
    public TrendingProgramId() {

    }

    public TrendingProgramId(long id) {
        Id = id;
    }

    @DatabaseField(id = true)
    public long Id;

    @Override
    public Date getCachedExpireTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(CachedTime));
        calendar.add(Calendar.MINUTE, 5);

        return calendar.getTime();
    }
}
