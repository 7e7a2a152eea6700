/*
 * Holds a persisted TV series record, plus the logic that resolves series ids into full objects.
 * populate and populateAndPersist take series from the client cache, fetch any missing ones from
 * the API, attach season numbers read from the SeriesSeason table, and upsert only the newly
 * fetched series. getImageUrl chooses landscape or portrait image ids by the requested aspect and
 * falls back to the other orientation. A cached entry expires 24 hours after its CachedTime.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.api.model.persistance.DatabaseHelper;
import com.talralin.android.api.model.persistance.Persistable;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@DatabaseTable
public class Series extends Persistable implements PrimaryKey<Series> {
	private static String LOG_TAG = Series.class.getName();

	@DatabaseField(id = true)
	public long Id;
	
	@DatabaseField
	public long TMSId;
	
	@DatabaseField
	public String Name;
	@DatabaseField
	public String Description;
	
	@DatabaseField
	@JsonIgnore
	public String ImageUrl;

	/**
	 * Not a database column; it is filled only by populateAndPersist from SeriesSeason rows.
	 */
	public List<Integer> SeasonNums;

	@DatabaseField
	@JsonIgnore
	public String HiResCoverImageUrl;

	@DatabaseField
	@JsonIgnore
	public String LoResCoverImageUrl;

	@DatabaseField
	@JsonIgnore
	public String HiResImageUrl;;

	@DatabaseField
	public String BtvUrlComponent;

	@DatabaseField
	public String NetflixId;
	
	@DatabaseField(index = true)
	public Boolean Favorite;
	
	@DatabaseField
	public int LandscapeLogoImageId;

	@DatabaseField
	public int LandscapeCoverImageId;
	
	@DatabaseField
	public int PortraitLogoImageId;

	@DatabaseField
	public int PortraitCoverImageId;

	@DatabaseField
	public int LandscapeEnsembleImageId;

	public String getImageUrl(int width, int height) {
		int id;

		// A width greater than the height selects landscape; square or tall sizes select portrait.
		// For example, 300x200 uses the landscape id, and if that id is -1 it uses the portrait
		// id. A final id of 0 or below gives null rather than a URL.
		if (width > height) {
			id = getLandscapeImageId();
			id = id == -1 ? getPortraitImageId() : id;
		} else {
			id = getPortraitImageId();
			id = id == -1 ? getLandscapeImageId() : id; 
		}

		return id > 0 ? TalraLinClient.getImageUrl(id, 0, width, height) : null;
	}

	/**
	 * Returns PortraitCoverImageId unless it is -1, then PortraitLogoImageId, which may itself be
	 * -1.
	 */
	private int getPortraitImageId() {
		int ret = -1;

		if (ret == -1) {
			ret = PortraitCoverImageId;
		}

		if (ret == -1) {
			ret = PortraitLogoImageId;
		}

		return ret;
	}

	private int getLandscapeImageId() {
		// Landscape preference runs ensemble, then cover, then logo, with -1 meaning absent; a 0
		// passes through unchanged, and getImageUrl then returns null.
		int ret = LandscapeEnsembleImageId; 
		
		if (ret == -1) {
			ret = LandscapeCoverImageId;
		}

		if (ret == -1) {
			ret = LandscapeLogoImageId;
		}
		
		return ret;
	}

	public static Series populate(Long id) {
		List<Series> series = Series.populateAndPersist(DataHelpers.toList(new Long[] {id}));

		// Null when the id was neither cached nor fetched, including when the fetch failed.
		return (series != null && series.size() > 0) ? series.get(0) : null;
	}

	@Override
	public Long getPrimaryKey() {
		return Id;
	}

	@Override
	public int compareTo(Series another) {
		return (new Long(this.Id)).compareTo(another.Id);
	}

	/**
	 * Result order is cached series in request order, then fetched series in response order; ids
	 * found nowhere are simply absent.
	 */
	public static List<Series> populateAndPersist(List<Long> seriesIds) {
		List<Long> missingSeries = new ArrayList<Long>();
		List<Series> series = new ArrayList<Series>();
		List<Series> seriesToAdd = null;
		
		HashMap<Long, Series> seriesMap = TalraLinClient.getInstance().getCachedSeries(seriesIds);
		
		for (Long id : seriesIds) {
			if (seriesMap.containsKey(id)) {
				series.add(seriesMap.get(id));
			} else {
				missingSeries.add(id);
			}
		}

		// A failed fetch is only logged, so cached series are still returned and seriesToAdd stays
		// null.
		if (missingSeries.size() > 0) {
			try {
				seriesToAdd = TalraLinClient.getInstance().getSeries(missingSeries).execute();
				for(Series s : seriesToAdd) {
					series.add(s);
				}
			} catch(Exception e) {
				Logger.Log.e(LOG_TAG, "Failed to get series: " + e.toString());
			}
		}

		HashMap<Long, List<Integer>> seriesSeasonHash = null;

		try {
			// Waits for queued SeriesSeason writes so the query below sees rows that are still
			// pending.
			DatabaseHelper.waitForPendingWrites(DatabaseHelper.get().getSeriesSeasonDao());

			QueryBuilder<SeriesSeason, Long> queryBuilder = DatabaseHelper.get().getSeriesSeasonDao().queryBuilder();

			Where<SeriesSeason, Long> whereBuilder = queryBuilder.where();

			// Queries seasons for every requested id, not only the ones found.
			whereBuilder.in("SeriesId", seriesIds);

			List<SeriesSeason> seriesSeasons = DatabaseHelper.get().getSeriesSeasonDao().query(whereBuilder.prepare());

			seriesSeasonHash = new HashMap<Long, List<Integer>>();

			for (SeriesSeason seriesSeason : seriesSeasons) {
				if (!seriesSeasonHash.containsKey(seriesSeason.SeriesId)) {
					seriesSeasonHash.put(seriesSeason.SeriesId, new ArrayList<Integer>());
				}

				seriesSeasonHash.get(seriesSeason.SeriesId).add(seriesSeason.SeasonNumber);
			}
		} catch (SQLException e) {
			Logger.Log.e(LOG_TAG, "Failed to query for series: " + e.toString());
		}

		// If the season query failed, SeasonNums is left untouched; series without season rows
		// also keep their previous value.
		if (seriesSeasonHash != null) {
			// map the season lists to each series
			for (Series s : series) {
				if (seriesSeasonHash.containsKey(s.Id)) {
					s.SeasonNums = seriesSeasonHash.get(s.Id);
				}
			}
		}

		// Only freshly fetched series are upserted; cached ones are not rewritten.
		if (seriesToAdd != null) {
			try {
				DatabaseHelper.get().upsertAll(DatabaseHelper.get().getSeriesDao(), seriesToAdd);
			} catch (SQLException e) {
				Logger.Log.e(LOG_TAG, "Failed to persist series: " + e.toString());
			}
		}

		return series; 
	}
	
	@Override
	public Date getCachedExpireTime() {
		Calendar cachedExpiredTime = Calendar.getInstance();
		
		cachedExpiredTime.setTime(new Date(this.CachedTime));
		// 24 hours after CachedTime.
		cachedExpiredTime.add(Calendar.HOUR, 24);
		
		return cachedExpiredTime.getTime();
	}
}
