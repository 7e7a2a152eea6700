/*
 * Stores a quick list's display settings for the current user. Before storage it links its child
 * objects to the list, the user and the lineup. Cached copies expire 12 hours after CachedTime.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.api.model.persistance.Persistable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class QuickList extends Persistable implements PrimaryKey<QuickList>
{
	@DatabaseField(id = true)
	public long Id;
	@DatabaseField
	public String Name;
	@DatabaseField
	public boolean DisplayButton;
	@DatabaseField
	public String Url;
	@DatabaseField
	public boolean DisplayImage;
	@DatabaseField
	public boolean DisplayProgram;
	@DatabaseField
	public String Title;
	@DatabaseField(index = true)
	public int ServerOrderId;
	/**
	 * Read from the logged-in user when the object is built, so creating one needs a current user.
	 */
	@DatabaseField
	public int UserId = TalraLinClient.getInstance().getUser().Id;

	
	/**
	 * Not a column; prepareToPersist copies the ids into each element instead.
	 */
	private List<GenericUnityObject> UnityObjects;
	@Override
	public void prepareToPersist()
	{
		if(UnityObjects != null)
		{
			int lineupId = TalraLinClient.getInstance().getLineupId();
			for (GenericUnityObject s : UnityObjects)
			{
				s.QuickListId = Id;
				s.UserId = UserId;
				s.LineupId = lineupId;
			}
		}
	}
	@Override
	public Long getPrimaryKey()
	{
		return Id;
	}
	@Override
	public int compareTo(QuickList other)
	{
		return new Long(this.Id).compareTo(other.Id);
	}
	@Override
	public Date getCachedExpireTime()
	{
		Calendar cachedExpiredTime = Calendar.getInstance();
		cachedExpiredTime.setTime(new Date(CachedTime));
		cachedExpiredTime.add(Calendar.HOUR, 12); // 12 hours

		return cachedExpiredTime.getTime();
	}
}
