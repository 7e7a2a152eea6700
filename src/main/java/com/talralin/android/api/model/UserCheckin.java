/*
 * Caches whether the current user has checked in to a program, with one row per ProgramId. A row
 * stays fresh for 30 minutes after CachedTime.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable
public class UserCheckin extends CachedObject {
    /**
     * Creating an instance with a program id always marks it as checked in; the no-arg form leaves
     * CheckedIn false.
     */
    public UserCheckin(long programId) {
        this();

        ProgramId = programId;
        CheckedIn = true;
    }

    public UserCheckin() {

    }

    @DatabaseField(id = true)
    public long ProgramId;

    @DatabaseField
    public boolean CheckedIn;

    @DatabaseField
    public long UserId = com.talralin.android.api.TalraLinClient.getInstance().getUser().Id;

    @Override
    public Date getCachedExpireTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(CachedTime));
        calendar.add(Calendar.MINUTE, 30);

        return calendar.getTime();
    }
}
