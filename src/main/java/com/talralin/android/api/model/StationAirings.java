/*
 * Groups airings by station from the client's cached stations. from builds one group per station
 * and sorts both the airings and the groups. getFromAirings filters those groups by favorite
 * stations and the client's tag filter, then removes empty groups. Groups order by their station's
 * first channel number.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StationAirings implements PrimaryKey<StationAirings> {

	private static String LOG_TAG = StationAirings.class.getName();
	
	public Station Station;
	public ArrayList<Airing> Airings = new ArrayList<Airing>();
	/**
	 * Static, so it is shared by all callers and overwritten by each tag-filtered getFromAirings
	 * call.
	 */
	public static TagType filterTag;
	public long vicinityRefresh = 0;

	/**
	 * Given a list of airings, build a list of the airings found for a given station
	 * 
	 * @param airings, list of airings
	 * @param all, keep stations with no airings
	 * @return the station airings, sorted
	 */
	public static ArrayList<StationAirings> from(Collection<Airing> airings, boolean all) {
		TreeMap<Long, Station> stations = TalraLinClient.getInstance().getCachedStations(false);
		TreeMap<Long, StationAirings> sa = null;

		// With all set, every cached station is seeded with an empty group, so stations without
		// airings stay in the result.
		if (all) {
			sa = DataHelpers.toSortedMap(DataHelpers.select(stations.values(), new DataHelpers.Selector<StationAirings, Station>() {
				@Override
				public StationAirings get(Station u) {
					StationAirings ret = new StationAirings();
					ret.Station = u;
					return ret;
				}
			}));
		} else {
			// Otherwise groups are created only when an airing for that station arrives.
			sa = DataHelpers.toSortedMap(null);
		}

		for (Airing airing : airings) {
			StationAirings sars = sa.get(new Long(airing.StationId));

			// When the station is not in the cache, a group is created but never stored, so that
			// airing is dropped.
			if (sars == null) {
				sars = new StationAirings();
				sars.Station = stations.get(new Long(airing.StationId));

				if (sars.Station != null) {
					sa.put(new Long(sars.Station.Id), sars);
				}
			}

			if (sars != null) {
				sars.Airings.add(airing);
			}
		}

		// The identity selector copies the map's groups into a list.
		ArrayList<StationAirings> ret = DataHelpers.select(sa.values(), new DataHelpers.Selector<StationAirings, StationAirings>() {
			@Override
			public StationAirings get(StationAirings u) {
				return u;
			}
		});

		for(StationAirings sars : ret) {
			Collections.sort(sars.Airings);
		}

		Collections.sort(ret);		
		return ret;
	}

	@Override
	public Long getPrimaryKey() {
		// Station must be set.
		return Station.getPrimaryKey();
	}

	@Override
	public int compareTo(StationAirings another) {
		return this.Station.compareTo(another.Station);
	}
	
	/**
	 * Starts from groups for every cached station, then removes stations and airings that fail the
	 * filters.
	 */
	public static List<StationAirings> getFromAirings(List<Airing> airings, boolean filterOnFavorites, boolean filterOnTag) {
		List<StationAirings> stationAirings = StationAirings.from(airings, true);

		HashMap<Long, Station> favoritesHash = TalraLinClient.getInstance().getCachedFavoriteStations();

        if (filterOnFavorites) {
        	Map<Long, Station> cachedStations =  TalraLinClient.getInstance().getCachedStations(false); 
        	
        	for (int i = 0; i < stationAirings.size(); i++) {
        		// A station is removed if it is missing from the cache, or if it is neither
        		// flagged as a favorite nor in the favorites map; i-- keeps the index on the
        		// element that shifted into place.
        		Station s = cachedStations.get(stationAirings.get(i).Station.Id);
        		
        		if (s == null ||
        				(!s.getIsFavorite() && (favoritesHash == null || !favoritesHash.containsKey(new Long(s.Id))))) {
        			stationAirings.remove(i);
        			i--;
        		}
        	}
        }
        
        for (int i = 0; i < stationAirings.size(); i++) {
        	StationAirings s = stationAirings.get(i);

        	if (filterOnTag) {
        		// The filter is read again for each station; when it is null, no airings are
        		// removed by tag.
        		filterTag = TalraLinClient.getInstance().getFilter();
        		
        		if (filterTag != null) {
        			for (int j = 0; j < s.Airings.size(); j++) {
        				Airing a = s.Airings.get(j);
            
        				if (!a.containsTag(filterTag.Id)) {
        					s.Airings.remove(j);
        					j--;
        				}
        			}
        		}
        	}

        	// Removes empty groups, including those seeded with no airings.
        	if (s.Airings == null || s.Airings.size() == 0) {
        		stationAirings.remove(i);
        		i--;
        	} else {
        		Collections.sort(s.Airings);
        	}
        }

        Collections.sort(stationAirings);

		return stationAirings;
	}

	private void addAiring(Airing a) {
		Airings.add(a);
	}
}
