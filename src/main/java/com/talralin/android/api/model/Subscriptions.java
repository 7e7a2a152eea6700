/*
 * Builds a user's subscription view from watchlist items. It indexes the items by UnityId, splits
 * their ids into series and program lists by TypeId, then loads each list through the Series and
 * Program model helpers. A load that throws is logged and replaced by an empty list, so a failure
 * in one kind does not block the other.
 */
package com.talralin.android.api.model;

import com.talralin.android.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Subscriptions {
    private static String LOG_TAG = Subscriptions.class.getName();

    public Subscriptions() {
        Series = new ArrayList<Series>();
        Programs = new ArrayList<Program>();
    }

    /**
     * Duplicate UnityIds keep only the last item in the map, but the second loop still adds every
     * occurrence to the id lists.
     */
    public Subscriptions(List<WatchlistItem> watchlistItems) {
        WatchlistItems = new HashMap<Long, WatchlistItem>();
        for(WatchlistItem wli : watchlistItems) {
            WatchlistItems.put(wli.UnityId, wli);
        }

        List<Long> programIds = new ArrayList<Long>();
        List<Long> seriesIds = new ArrayList<Long>();
        for(WatchlistItem watchlistEntry : watchlistItems) {
            // Items whose TypeId matches neither enum value are logged and left out of both lists.
            if(watchlistEntry.TypeId == UnityTypes.Series.getValue()) {
                seriesIds.add(watchlistEntry.UnityId);
            } else if(watchlistEntry.TypeId == UnityTypes.Program.getValue()) {
                programIds.add(watchlistEntry.UnityId);
            } else {
                Logger.Log.e(LOG_TAG, "Failed to find unity type: %d", watchlistEntry.TypeId);
            }
        }

        try {
            // The package-qualified name is needed because the field Series hides the class Series
            // in this expression.
            Series = com.talralin.android.api.model.Series.populateAndPersist(seriesIds);
        } catch (Exception e) {
            Logger.Log.e(LOG_TAG, "Failed to get series subscriptions: " + e.toString());
            Series = new ArrayList<Series>();
        }

        try {
           Programs = com.talralin.android.api.model.Program.populate(programIds);
        } catch (Exception e) {
            Logger.Log.e(LOG_TAG, "Failed to get programSubscriptions: " + e.toString());
            Programs = new ArrayList<Program>();
        }
    }

    public List<Series> Series;
    public List<Program> Programs;
    public HashMap<Long, WatchlistItem> WatchlistItems;
}
