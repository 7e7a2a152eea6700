/*
 * Describes a program format type stored through ORMLite, and keeps one class-wide map of known
 * types keyed by id. Lookups go through getProgramFormatType, which fills the map from the
 * client's cached list first and, if the id is still missing, from a server call. getFromIdFlags
 * resolves a list of flags through that same lookup.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.api.model.persistance.Persistable;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProgramFormatType extends Persistable implements PrimaryKey<ProgramFormatType>
{
	private static String LOG_TAG = ProgramFormatType.class.getName();

	@DatabaseField(id=true)
	public Long Id;
	@DatabaseField
	public String Name;
	@DatabaseField
	public String Description;
	@DatabaseField
	public Long ParentId;
	@DatabaseField
	public int ImageId;
	@DatabaseField
	public String BackgroundHexColor;
	@DatabaseField
	public Boolean IncludeInSettings;

	public String getImageUrl(int width, int height)
	{
		return TalraLinClient.getImageUrl(ImageId, 0, width, height);
	}

	/**
	 * Stays null until a load returns a non-empty list, and is read or replaced only on the
	 * synchronized lookup path.
	 */
	private static Map<Long, ProgramFormatType> programFormatTypes;

	/**
	 * Returns null and logs when the id is still unknown after a server reload, so each lookup of
	 * an id the map lacks costs one network call.
	 */
	public static synchronized ProgramFormatType getProgramFormatType(long f)
	{
		ProgramFormatType t = null;

		if (programFormatTypes == null)
		{
			reloadProgramFormatTypes(true);
		}
		if (programFormatTypes == null || !programFormatTypes.containsKey(new Long(f)))
		{
			reloadProgramFormatTypes(false);
		}
		if (programFormatTypes != null && programFormatTypes.containsKey(new Long(f)))
		{
			t = programFormatTypes.get(new Long(f));
		}
		else
		{
			Logger.Log.e(LOG_TAG, "Unknown program format type: %d: ", f);
		}
		return t;
	}
	@SuppressWarnings("unchecked")
	private static void reloadProgramFormatTypes(boolean isCache)
	{
		if (isCache)
		{
			List<ProgramFormatType> t = TalraLinClient.getInstance().getCachedProgramFormatTypes();
			if (t != null && t.size() > 0)
			{
				programFormatTypes = DataHelpers.toHashMap(t);
				return;
			}
		}
		try
		{
			List<ProgramFormatType> t = TalraLinClient.getInstance().getProgramFormatTypes().execute();
			if (t != null && t.size() > 0)
				programFormatTypes = DataHelpers.toHashMap(t);
		}
		catch (Exception e)
		{
			Logger.Log.e(LOG_TAG, "Failed to getprogramformattypes: " + e.toString());
		}
	}
	@Override
	public int compareTo(ProgramFormatType other)
	{
		return this.Id.compareTo(other.Id);
	}
	@Override
	public Long getPrimaryKey()
	{
		return Id;
	}

	/**
	 * Keeps the order of the flags and adds null for ids that could not be resolved.
	 */
	public static List<ProgramFormatType> getFromIdFlags(List<IdFlag> flags)
	{
		List<ProgramFormatType> types = new ArrayList<ProgramFormatType>();
		for (IdFlag f : flags)
		{
			types.add(getProgramFormatType(f.Id));
		}
		return types;
	}
	/**
	 * False for the five listed device and recording formats, true for any other id.
	 */
	public boolean isOTT()
	{
		return !(Id == ProgramFormat.Type.TiVo.getValue() ||
				Id == ProgramFormat.Type.Dish.getValue() ||
				Id == ProgramFormat.Type.DirecTV.getValue() ||
				Id == ProgramFormat.Type.MyDVR.getValue() ||
				Id == ProgramFormat.Type.ScheduledFormat.getValue());
	}
	@Override
	public Date getCachedExpireTime()
	{
		// CachedTime is read as epoch milliseconds, so a type cached at 09:00 expires at 09:00 the
		// next day.
		Calendar cachedExpiredTime = Calendar.getInstance();
		cachedExpiredTime.setTime(new Date(CachedTime));
		cachedExpiredTime.add(Calendar.HOUR, 24); // 24 hours

		return cachedExpiredTime.getTime();
	}
}
