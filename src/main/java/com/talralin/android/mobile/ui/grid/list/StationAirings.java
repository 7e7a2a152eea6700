/*
 * Groups airings by station. The static from looks up each airing's station by StationId in a
 * station map, which the first overload takes from the client's cached stations. With all set,
 * each station in the map gets an entry even if it has no airings. Airings whose station is not in
 * the map are discarded. Each station's airings, and then the list of stations, are sorted by
 * their natural order, and both the primary key and the ordering come from the Station.
 */
package com.talralin.android.mobile.ui.grid.list;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.Station;
import com.talralin.android.utility.DataHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StationAirings implements PrimaryKey<StationAirings>
{
	public Station Station;
	public ArrayList<Airing> Airings = new ArrayList<Airing>();
	public long vicinityRefresh = 0;

    public static ArrayList<StationAirings> from(Collection<Airing> airings, boolean all)
    {
        TalraLinClient client = TalraLinClient.getInstance();
        Map<Long, Station> stations = client.getCachedStations(false);

        return from(stations, airings, all);
    }

    public static ArrayList<StationAirings> from(final Map<Long, Station> stations, Collection<Airing> airings, boolean all)
    {
        HashMap<Long, StationAirings> sa;
        if (all)
        {
            sa = DataHelpers.toHashMap(DataHelpers.select(stations.values(), new DataHelpers.Selector<StationAirings, Station>()
            {
                @Override
                public StationAirings get(Station u)
                {
                    StationAirings ret = new StationAirings();
                    ret.Station = u;
                    return ret;
                }
            }));
        }
        else
        {
            sa = new HashMap<Long, StationAirings>();
        }

        for (Airing airing : airings)
        {
            // An airing for an unknown station, say StationId 7 when the map has no station 7,
            // gets a throwaway entry that is never stored, so the airing is lost.
            StationAirings sars = sa.get(new Long(airing.StationId));
            if (sars == null)
            {
                sars = new StationAirings();
                sars.Station = stations.get(new Long(airing.StationId));
                if (sars.Station != null) {
                    sa.put(new Long(sars.Station.Id), sars);
                }
            }

            if (sars != null)
            {
                sars.Airings.add(airing);
            }
        }

        // Copies the map's values into a list that can be sorted.
        ArrayList<StationAirings> ret = DataHelpers.select(sa.values(), new DataHelpers.Selector<StationAirings, StationAirings>()
        {
            @Override
            public StationAirings get(StationAirings u) {
                return u;
            }
        });

        for (StationAirings sars : ret)
        {
            Collections.sort(sars.Airings);
        }

        Collections.sort(ret);
        return ret;
    }

	@Override
	public Long getPrimaryKey() {
		return Station.getPrimaryKey();
	}

	@Override
	public int compareTo(StationAirings another) {
		return Station.compareTo(another.Station);
	}
}
