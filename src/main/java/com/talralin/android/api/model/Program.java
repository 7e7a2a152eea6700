/*
 * Persisted program record stored through ORMLite and filled from JSON, with lazily built tag
 * types, episode numbers and an image fallback chain. populateAndPersist is the batch path: it
 * takes programs from the client cache, fetches the rest in one request, attaches tags, copies
 * EpisodeInfo into the stored season and episode columns, and then upserts only the fetched
 * programs. The single-id populate and the list populate both go through it. Cache entries expire
 * 24 hours after CachedTime.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.api.model.persistance.DatabaseHelper;
import com.talralin.android.api.model.persistance.Persistable;
import com.talralin.android.utility.DataHelpers;
import com.talralin.android.utility.DateHelpers;
import com.talralin.android.utility.TextHelpers;
import com.talralin.remote.Logger;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonIgnore;

@DatabaseTable
public class Program extends Persistable implements PrimaryKey<Program>{
    private static String LOG_TAG = Program.class.getName();

	/**
	 * Ascending by Id.
	 */
	@Override
	public int compareTo(Program other) {
		Long thisId = new Long(this.Id);
		return thisId.compareTo(other.Id);
	}

	@DatabaseField(id = true)
	public long Id;
	@DatabaseField
	public String Description;
	@DatabaseField
	public String Title;
	@DatabaseField
	public long OriginalAirDate;
	@DatabaseField
	public long SeriesId;
	@DatabaseField
	public int ImageId;
    /**
     * Series, TagIds, Tags and EpisodeInfo have no DatabaseField and are not stored; after loading
     * from the table only persisted counterparts such as SeasonNumber and EpisodeNumber remain.
     */
    public Series Series;
	@DatabaseField
	public int CategoryId;
    public Long[] TagIds;
    @DatabaseField
    public String NetflixId;
    
    public Map<Long,TagType> Tags;
    
    public EpisodeInfo EpisodeInfo;
	@DatabaseField
	public int DatePrecision;
	
	/**
	 * -1 means unknown; populateAndPersist overwrites it from EpisodeInfo when that is present.
	 */
	@DatabaseField
	public int EpisodeNumber = -1;
	
	@DatabaseField
	public int SeasonNumber = -1;
	
	@DatabaseField
	@JsonIgnore
    public String ImageUrl;
	
	@DatabaseField
	@JsonIgnore
    public String HiResImageUrl;
	
	@DatabaseField(index = true)
	public Boolean Favorite;
	
	
	/**
	 * Overridden with an empty body, so loading does nothing for programs.
	 */
	@Override
	public void load() throws SQLException{
		
	}
	
	public String getSeriesName()
	{
		return Series == null ? null : Series.Name;
	}

	
    /**
     * Prefers a non-empty series image; otherwise it uses ImageId unless that is exactly -1, then
     * the stored ImageUrl, then a generic image for CategoryId. ImageId defaults to 0, so a
     * program that never had it set still takes the ImageId branch.
     */
    public String getImageUrl(int width, int height){
    	String imageUrl;
    	if (Series != null)
    	{
    	   imageUrl = Series.getImageUrl(width, height);
    	   if (!TextHelpers.isNullOrEmpty(imageUrl))
    		   return imageUrl;
    	}
    		
    	if (-1 != ImageId)
    		imageUrl = TalraLinClient.getImageUrl(ImageId, 0, width, height);
    	else if (!TextHelpers.isNullOrEmpty(ImageUrl))
    		imageUrl = ImageUrl;
    	else
    		imageUrl = TalraLinClient.getInstance().getProgramTypeImage(ProgramType.ProgramTypes.convert(new Long(CategoryId)), width, height);
    	return imageUrl;		
    }
    
    /**
     * OriginalAirDate is shifted by the default zone's raw offset before the comparison: with an
     * offset of -5 hours, the date moves 5 hours later. The program counts as new when that
     * shifted date is not before the value DateHelpers.setTimeToMidnight gives for now; a zero or
     * negative OriginalAirDate is never new.
     */
    public boolean isNew(){
		if (OriginalAirDate > 0)
    	{
			TimeZone tz = TimeZone.getDefault();
			Date airDate = new Date(OriginalAirDate - tz.getRawOffset());
    		Date todayDate = DateHelpers.setTimeToMidnight(new Date());
    		
    		if (todayDate.compareTo(airDate) <= 0)
    			return true;
    	}
		return false;
    }
    
    /**
     * Single-id form; returns the first program produced, or null when neither the cache nor the
     * fetch yields it.
     */
    public static Program populate(Long programId) {
        List<Program> l = populateAndPersist(DataHelpers.toList(new Long[] {programId}), false);
        if(l != null && l.size() > 0)
            return l.get(0);

        return null;
    }

    public static List<Program> populate(List<Long> programIds) {
        return populateAndPersist(programIds, true);
    }
    
    /**
     * Cached programs are added in request order and fetched ones are appended after them, so ids
     * [1, 2, 3] with 2 uncached come back as [1, 3, 2]. A cached id repeated in the input appears
     * repeatedly in the result.
     */
    public static List<Program> populateAndPersist(List<Long> programIds, boolean getRatings) {
        List<Long> missingPrograms = new ArrayList<Long>();
        List<Program> programs = new ArrayList<Program>();
        HashMap<Long, Program> programMap = TalraLinClient.getInstance().getCachedPrograms(programIds);
        for(Long programId : programIds) {
            if(programMap.containsKey(programId))
                programs.add(programMap.get(programId));
            else
                missingPrograms.add(programId);
        }
        
        List<Program> programsToAdd = null;
        if(missingPrograms.size() > 0)
        {
	        try {
	        	// A failed fetch is logged and leaves programsToAdd null, so only cached programs
	        	// are returned and nothing is persisted.
	        	programsToAdd = TalraLinClient.getInstance().getPrograms(missingPrograms).execute();
	            for(Program program : programsToAdd) {
	                programs.add(program);
	            }
	        } catch(Exception e) {
	            Logger.Log.e(LOG_TAG, "Failed to getPrograms: " + e.toString());
	        }
        }
        
		// Tags are looked up for all requested ids and added to both cached and fetched programs.
		Map<Long,List<Long>> tagMappings = TagTypeMapping.getTagsForProgramIds(programIds);
		
		for (Program p : programs)
		{
			if (tagMappings.containsKey(new Long(p.Id)))
			{
				for (Long l : tagMappings.get(new Long(p.Id)))
					p.addTag(l.longValue());
			}					
		}		
		
		for (Program p : programs)
			if (p.EpisodeInfo != null){
				p.SeasonNumber = p.EpisodeInfo.SeasonNum;
				p.EpisodeNumber = p.EpisodeInfo.EpisodeNum;
			}
		
		// Only freshly fetched programs are upserted; cached ones are not rewritten.
		if (programsToAdd != null){
	        try {
				DatabaseHelper.get().upsertAll(DatabaseHelper.get().getProgramDao(), programsToAdd);
			} catch (SQLException e) {
				Logger.Log.e(LOG_TAG, "Failed to persist programs: " + e.toString());
			}
		}

        return programs;
    }
    
	@Override
	public Long getPrimaryKey() {
		return this.Id;
	}
	
    /**
     * Same tag logic as in Airing: the key is stored even if the cached TagType lookup finds
     * nothing, and containsTag reads TagIds only while Tags is null.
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
    
    public boolean containsTag(long id){
    	if (Tags == null && TagIds != null)
    		addTags(TagIds);
    	if (Tags == null)
    		return false;
    	return Tags.containsKey(new Long(id));
    }

    /**
     * Program cache entries stay valid for 24 hours after CachedTime.
     */
    @Override
	public Date getCachedExpireTime() {
        Calendar cachedExpiredTime = Calendar.getInstance();
        cachedExpiredTime.setTime(new Date(this.CachedTime));
        cachedExpiredTime.add(Calendar.HOUR, 24);
        return cachedExpiredTime.getTime();
	}

}
