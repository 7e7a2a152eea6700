/*
 * Stores one program-to-tag link per row, keyed by a "programId:tagId" string, and offers batch
 * persistence plus a lookup that groups tag ids by program. Both static helpers log and swallow
 * SQLException. Callers therefore get no error signal, only an empty or partial result.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.model.persistance.DatabaseHelper;
import com.talralin.android.api.model.persistance.Persistable;
import com.talralin.remote.Logger;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagTypeMapping extends Persistable {
    private static String LOG_TAG = TagTypeMapping.class.getName();

    /**
     * Computes the key right away, so the new instance can be persisted without calling
     * prepareToPersist separately.
     */
    public TagTypeMapping(long programId, long tagId){
        ProgramId = programId;
        TagId = tagId;
        prepareToPersist();
    }

    public TagTypeMapping(){

    }

    @DatabaseField(id = true)
    public String compositeKey;

    @DatabaseField(index = true)
    long ProgramId;

    @DatabaseField
    public long TagId;

    @Override
    public void prepareToPersist() {
        // ProgramId 7 and TagId 3 give "7:3", so persisting the same pair again targets the same
        // id.
        this.compositeKey = Long.toString(this.ProgramId) + ":" + Long.toString(this.TagId);
    }

    public static void persist(List<TagTypeMapping> tagTypeMappings) {
        try {
            DatabaseHelper.get().upsertAllLong(DatabaseHelper.get().getTagTypeMappingDao(), tagTypeMappings);
        }
        catch (SQLException e) {
            Logger.Log.e(LOG_TAG, "Failed to persist tagtypemappings: " + e.toString());
        }
    }

    public static Map<Long, List<Long>> getTagsForProgramIds(List<Long> programIds) {

        Map<Long, List<Long>> tagsMap = new HashMap<Long, List<Long>>();

        try {
            // Waits for writes still pending on this DAO, so the query does not run ahead of them.
            DatabaseHelper.waitForPendingWrites(DatabaseHelper.get().getTagTypeMappingDao());
            QueryBuilder<TagTypeMapping, Long> qb = DatabaseHelper.get().getTagTypeMappingDao().queryBuilder();
            Where<TagTypeMapping, Long> where = qb.where();
            where.in("ProgramId", programIds);
            qb.setWhere(where);
            PreparedQuery<TagTypeMapping> query = where.prepare();
            List<TagTypeMapping> typeMappings = DatabaseHelper.get().getTagTypeMappingDao().query(query);
            // Rows (7,3), (7,5) and (9,3) yield {7: [3, 5], 9: [3]}; a requested program with no
            // rows gets no key at all.
            for(TagTypeMapping tgm : typeMappings) {
                Long pidObj = new Long(tgm.ProgramId);
                if(!tagsMap.containsKey(pidObj)) {
                    tagsMap.put(pidObj, new ArrayList<Long>());
                }

                tagsMap.get(pidObj).add(new Long(tgm.TagId));
            }
        } catch (SQLException e) {
            Logger.Log.e(LOG_TAG, "Failed to query for tag type mappings for programs: " + e.toString());
        }

        return tagsMap;
    }

    @Override
    public Date getCachedExpireTime() {
        return new Date();
    }
}
