/*
 * Persisted record of one broadcast airing, stored through ORMLite and filled from JSON, that
 * links to its Station and Program objects and to tag types. The static populate attaches
 * stations, programs and tags to a batch of airings, first from the client's caches and then with
 * one request for the programs not cached. getProgram and containsTag fill the same fields lazily
 * for airings used on their own, and filter trims a list in place by tag.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonIgnore;

@DatabaseTable
public class Airing implements PrimaryKey<Airing>{
    private static String LOG_TAG = Airing.class.getName();

	/**
	 * Orders airings by AirTime, earliest first.
	 */
	@Override
	public int compareTo(Airing another) {
		return new Long(this.AirTime).compareTo(another.AirTime);
	}
	
	@DatabaseField(index = true)
	public int Duration;
	@DatabaseField
	public int CurrentActiveUsers;
	@DatabaseField(index = true)
	public long AirTime;
	@DatabaseField(id = true)
	public long EventId;
	@DatabaseField
	public String ProgramTitle;
	
	@DatabaseField
	public String SeriesName;
	@DatabaseField
	public long SeriesId;
	
	@DatabaseField(index = true)
	public long StationId;	
	@DatabaseField
	public long ProgramId;
	@DatabaseField
	public long LastToken;
	@DatabaseField(index = true)
	public float RecommendationScore;
	
	/**
	 * Station, Program, TagIds and Tags carry no DatabaseField, so they are not stored in the
	 * table and must be filled again after loading.
	 */
	public Station Station;
	public Program Program;
	public Long[] TagIds;
	public Map<Long,TagType> Tags;
	/**
	 * Evaluated on every construction, including by the ORM or the JSON mapper, so the client must
	 * already hold a user whenever an Airing is created.
	 */
	@DatabaseField
	public int UserId = TalraLinClient.getInstance().getUser().Id;
	
	@DatabaseField(index=true)
	public long EndTime;
	
	@DatabaseField
	public int CategoryId;
	
	
	@DatabaseField
	public String ProgramTmsId;
	
	
	@JsonIgnore
	@DatabaseField
	public String ImageUrl;
	
	@JsonIgnore
	@DatabaseField
	public String HiResImageUrl;
	
	@JsonIgnore
	@DatabaseField
	public String HiResCoverImageUrl;
	
	@JsonIgnore
	@DatabaseField
	public String LoResCoverImageUrl;

    public void setProgram(Program value){
    	this.Program = value;
    }	
    
    /**
     * Stores the tag id with the TagType found for it in the cached tag map; the key is added even
     * when that lookup finds nothing.
     */
    public void addTag(long id){
    	if (Tags == null)
        	Tags = new HashMap<Long,TagType>();
    	Tags.put(new Long(id), TagType.getCachedTagTypeMap().get(new Long(id)));
    }
    
    private void addTags(Long[] ids){
    	for (Long l : ids)
    		addTag(l);
    }
    
    /**
     * Tags is built from TagIds only while Tags is still null; once populate or addTag has created
     * the map, TagIds is no longer consulted.
     */
    public boolean containsTag(long id){
    	if (Tags == null && TagIds != null)
    		addTags(TagIds);
    	if (Tags == null)
    		return false;
    	return Tags.containsKey(new Long(id));
    }
    
    /**
     * Loads the program from the client cache on first use; a failure leaves Program null, so the
     * lookup is retried on the next call.
     */
    public Program getProgram(){
    	if (Program == null)
    	{
    	    TalraLinClient client = TalraLinClient.getInstance();
    	    try{
        	    Program = client.getCachedProgram(this.ProgramId);
    	    }
    	    catch(Exception e){
                Logger.Log.e(LOG_TAG, "Failed to getProgram for Airing: " + e);
                Program = null;
    	    }
    	}
    	return Program;
    }

    @Override
	public Long getPrimaryKey() {
		return this.EventId;
	}
    
    /**
     * Falls back from the program's image to the station's image, then to a generic image chosen
     * by CategoryId.
     */
    public String getImageUrl(int width, int height){
    	if(getProgram() != null){
    		return getProgram().getImageUrl(width, height);
    	}
    	else if(Station != null)
    		return Station.getImageUrl(width, height);
    	else
    		return TalraLinClient.getInstance().getProgramTypeImage(ProgramType.ProgramTypes.convert(new Long(CategoryId)), width, height);
    }
    
    /**
     * Removes, in place, each airing that lacks the filter tag; a null filter leaves the list
     * unchanged. The index steps back after a removal so that the element shifted into that slot
     * is still checked: with [A, B] and A untagged, i=0 removes A, i becomes -1, and the next pass
     * at 0 checks B.
     */
    public static void filter(List<Airing> airings, TagType filter){
    	if (filter != null)
    	for (int i = 0 ; i < airings.size() ; i++)
    	{
    		Airing a = airings.get(i);
    		if (!a.containsTag(filter.Id)){
    			airings.remove(i--);
    		}
    	}    
    }
    
    /**
     * Fills Station, Program and Tags for every airing in the list, in place.
     */
    public static void populate(List<Airing> result){
		List<Long> programIds = new ArrayList<Long>();
		

		// Stations come only from the cache; an airing whose StationId is not cached keeps a null
		// Station.
		TreeMap<Long, Station> cachedStations = TalraLinClient.getInstance().getCachedStations(false);
		for (Airing a : result)
		{
			programIds.add(new Long(a.ProgramId));
			a.Station = cachedStations.get(a.StationId);
		}
		
        List<Long> missingProgramIds = new ArrayList<Long>();
        // Program ids not found in the cache are gathered so they can be fetched together in one
        // request.
        HashMap<Long, Program> cachedPrograms = TalraLinClient.getInstance().getCachedPrograms(programIds);
        for(Airing airing : result) {
            if(cachedPrograms.containsKey(airing.ProgramId)) {
                airing.setProgram(cachedPrograms.get(airing.ProgramId)); 
            } else {
                missingProgramIds.add(airing.ProgramId);
            }
        }
        
        List<Program> missingPrograms = null;
        
        HashMap<Long, Program> missingProgramsHash = null;
        // If the fetch fails, the error is logged and those airings keep a null Program;
        // getProgram may still find them later in the cache.
        if(missingProgramIds.size() > 0) {
            try {
    			missingPrograms = TalraLinClient.getInstance().getPrograms(missingProgramIds, false).execute();
                missingProgramsHash = DataHelpers.toHashMap(missingPrograms);
            } catch(Exception e) {
                Logger.Log.e(LOG_TAG, "Failed to get missing programs for airings: " + e.toString() );
            }
        }
		
		// Tag mappings are requested for every program id, cached or fetched, and added to each
		// airing's existing Tags.
		Map<Long,List<Long>> tagMappings = TagTypeMapping.getTagsForProgramIds(programIds);
		
		for (Airing a : result)
		{
			if (tagMappings.containsKey(new Long(a.ProgramId)))
			{
				for (Long l : tagMappings.get(new Long(a.ProgramId)))
					a.addTag(l.longValue());
			}			
			
			//If the airing's program wasn't set, use this data
            if(a.Program == null) {
    		    if(missingProgramsHash != null && missingProgramsHash.containsKey(new Long(a.ProgramId)))
    		        a.Program = missingProgramsHash.get(new Long(a.ProgramId));
            }
		}

    }

}
