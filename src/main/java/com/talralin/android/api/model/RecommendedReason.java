/*
 * Holds a recommendation's reason message, stored under the same composite key as its
 * Recommendable row.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;

public class RecommendedReason {
    @DatabaseField(id=true)
    public String compositeKey;

    @DatabaseField
    public String Message;

    @DatabaseField
    public int TypeId;

    @DatabaseField
    public long ObjectId;
}
