/*
 * Holds a station category with its id and name, plus a static id-to-type map that all callers
 * share. A lookup loads the map from the client cache on first use, reloads it from the API when
 * the id is unknown, and returns null if the id is still missing.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.api.model.persistance.Persistable;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StationCategoryType extends Persistable implements PrimaryKey<StationCategoryType> {
	
	/**
	 * Null until the first successful load; each reload replaces the whole map.
	 */
	private static Map<Long, StationCategoryType> stationCategoryTypes;
	private static String LOG_TAG = StationCategoryType.class.getName();
	
	@DatabaseField(id = true)
	public Long Id;

	@DatabaseField
	public String Name;

	/**
	 * Synchronized so that loads and map replacement do not interleave across threads. For
	 * example, with id 5 absent from the cached map, one API call is made, and if its response
	 * also lacks 5, an error is logged and null is returned.
	 */
	public static synchronized StationCategoryType getStationCateogryFormatType(long id) {
		StationCategoryType type;
		
		if (stationCategoryTypes == null) {
			reloadStationCateogryFormatTypes(true);
		}
		
		if (stationCategoryTypes == null || !stationCategoryTypes.containsKey(new Long(id))) {
			reloadStationCateogryFormatTypes(false);
		}

		if (stationCategoryTypes != null && stationCategoryTypes.containsKey(new Long(id))) {
			type = stationCategoryTypes.get(new Long(id));
		} else {
			Logger.Log.e(LOG_TAG, "Unknown station category type: %d: ", id);
			type = null;
		}

		return type;
	}
	
	private static void reloadStationCateogryFormatTypes(boolean useCache) {
		if (useCache) {
			List<StationCategoryType> cached = TalraLinClient.getInstance().getCachedStationCategoriesWithTarget();

			// An empty or null cache falls through to the API call.
			if (cached != null && cached.size() > 0) {
				stationCategoryTypes = DataHelpers.toHashMap(cached);
				return;
			}
		}

		try {
			List<StationCategoryType> types = TalraLinClient.getInstance().getStationCategoriesWithTarget().execute();
			
			// An empty or null response keeps the previous map; exceptions are only logged.
			if (types != null && types.size() > 0) {
				stationCategoryTypes = DataHelpers.toHashMap(types);
			} 
		} catch(Exception e) {
			Logger.Log.e(LOG_TAG, "Failed to stationcategorytypes: " + e.toString());
		}
	}
	
	@Override
	public int compareTo(StationCategoryType t) {		
		return Id.compareTo(t.Id);
	}
	
	@Override
	public Long getPrimaryKey() {
		return Id;
	}
	
	public static List<StationCategoryType> getFromStationCategoryIdFlags(List<StationCategoriesIdFlag> idFlags) {
		List<StationCategoryType> types = new ArrayList<StationCategoryType>();
		
		// Produces one entry per flag in input order, with null for unknown ids; each unknown id
		// can trigger its own API request.
		for(StationCategoriesIdFlag i : idFlags) {
			types.add(StationCategoryType.getStationCateogryFormatType(i.Id));
		}
		
		return types;
	}

	@Override
	public Date getCachedExpireTime() {
		return new Date();
	}
}
