/*
 * Keeps static, process-wide state that maps each station category id to its stations, each with a
 * boolean, plus a per-category boolean loaded from user preferences. loadLineUpPreference fills
 * the category map, and stationCategoriesIds then builds the station map, using those category
 * values where they exist. setChannelsBlackListView must be called before the update methods,
 * because they report changes to that view. A station-level change is written into every category
 * the station belongs to, and each touched category is re-evaluated. A category-level change
 * overwrites all of its stations and is forwarded as one list.
 */
package com.talralin.android.mobile.ui.settings.channel.model;

import com.talralin.android.api.model.Station;
import com.talralin.android.api.model.StationCategoriesIdFlag;
import com.talralin.android.mobile.ui.settings.channel.ChannelsBlackListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ChannelData {
    private static ChannelsBlackListView mChannelsBlackListView;
    
    /**
     * Maps category id to a station-to-boolean map; stationCategoriesIds rebuilds it from scratch,
     * so earlier per-station edits are lost on each rebuild.
     */
    public static HashMap<Long, HashMap<Station, Boolean >> stationCategoriesList = null;
    
    /**
     * Maps category id to a boolean stored as the inverse of the preference Flag; an entry here
     * overrides each station's own value in stationCategoriesIds.
     */
    public static HashMap<Long, Boolean> stationCategories = null;
    
    public static void stationCategoriesIds(List<Station> channelList) {
        
        stationCategoriesList = new HashMap<Long, HashMap<Station, Boolean >>();
        

        for(Station station : channelList) 
        {
            
            // Stations with no category ids are left out of the map entirely.
            if (station.CategoryIds != null && station.CategoryIds.size() > 0) 
            {
                for(Long id : station.CategoryIds) 
                {
                    HashMap<Station, Boolean > stationList = stationCategoriesList.get(id);
                    
                    // The first station seen for a category creates that category's map; both
                    // branches then apply the same value rule.
                    if(stationList == null) 
                    {
                        stationList = new HashMap<Station, Boolean >();
                        
                        // The category value wins over the station's own; otherwise the station
                        // defaults to the inverse of Visible, e.g. Visible false stores true.
                        if(stationCategories != null && stationCategories.get(id) != null) 
                        {
                            stationList.put(station,stationCategories.get(id));
                        } 
                        else 
                        {
                            stationList.put(station, !station.Visible);
                        }    
                        stationCategoriesList.put(id, stationList);
                    }
                    else 
                    {
                        if(stationCategories != null && stationCategories.get(id) != null) 
                        {
                            stationList.put(station,stationCategories.get(id));
                        } 
                        else 
                        {
                            stationList.put(station, !station.Visible);
                        }
                    }
                }                
            }
            
        }
        
    }
    
    /**
     * Replaces the map even for null or empty input, leaving it empty; each entry stores !Flag, so
     * Flag true becomes false.
     */
    public static void loadLineUpPreference(List<StationCategoriesIdFlag> userPref) {
        stationCategories = new HashMap<Long, Boolean>();
        
        if(userPref != null && userPref.size()>0) 
        {
            for (StationCategoriesIdFlag ids : userPref) 
            {
                stationCategories.put(ids.Id, !ids.Flag);
            }
        }
    }
    
    /**
     * Needs loadLineUpPreference to have run first, since the map is not created here.
     */
    public static void updateLineUpPreference(long key, boolean value) {
        stationCategories.remove(key);
        stationCategories.put(key, value);
    }
    
    /**
     * Requires stationCategoriesIds and setChannelsBlackListView to have run. Categories without a
     * map are skipped; a station without categories bypasses the maps and goes to the view on its
     * own.
     */
    public static void updateStationHashMap(Station station, boolean value) {
        if(station.CategoryIds != null && station.CategoryIds.size() > 0) 
        {
            for (Long id : station.CategoryIds)
            {
                HashMap<Station, Boolean > stationList = stationCategoriesList.get(id);
                
                if(stationList != null) 
                {
                    stationList.remove(station);
                    stationList.put(station, value);
                    
                    refreshStation(id);
                }
            }
        } 
        else 
        {
            List<Station> sList = new ArrayList<Station>();
            sList.add(station);
            
            mChannelsBlackListView.updateChannelsPreference(sList, value);
        }
        
    }
    
    /**
     * Reports a category as false if any of its stations holds false, and as true only when all
     * do. For example, values true, false, true collapse to the set {true, false}, giving false;
     * an empty category reports nothing.
     */
    private static void refreshStation(Long key) 
    {
        HashMap<Station, Boolean > stationList = stationCategoriesList.get(key);
        
        HashSet<Boolean> checkTrue = new HashSet<Boolean>();
        
        for (Map.Entry<Station, Boolean> entry: stationList.entrySet())
        {
            Station idKey = entry.getKey();
            Boolean value = entry.getValue();
            
            checkTrue.add(value);
            
            
        }
        if(checkTrue.size() > 0) 
        {
            if(checkTrue.contains(false)) 
            {
                mChannelsBlackListView.updateStationCategoriesPreference(key, false);
            }
            else
            {
                mChannelsBlackListView.updateStationCategoriesPreference(key, true);
            }
            
        }
    }
    
    /**
     * An unknown category still calls the view, with an empty list, and leaves stationCategories
     * unchanged. A known one records the flag, sets every station in it to that flag and sends
     * them all.
     */
    public static void updateChannelsPreference(long key,boolean flag) {
        
        HashMap<Station, Boolean > stationList = stationCategoriesList.get(key);
        List<Station> stations = new ArrayList<Station>();
        if(stationList != null) 
        {
            updateLineUpPreference(key, flag);
            
            for (Map.Entry<Station, Boolean> entry: stationList.entrySet())
            {
                Station station = entry.getKey();
                entry.setValue(flag);
                stations.add(station);
            }
            
        } 
        mChannelsBlackListView.updateChannelsPreference(stations, flag);
        
    }
       
    public static void setChannelsBlackListView(ChannelsBlackListView channelsBlackListView) {
        mChannelsBlackListView = channelsBlackListView;
    }
}
