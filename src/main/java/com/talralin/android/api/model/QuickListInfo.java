/*
 * Stores a quick list id for the current user together with the position the server listed it at.
 * The row is cached and expires 12 hours after CachedTime.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.logging.Logger;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class QuickListInfo extends CachedObject implements PrimaryKey<QuickListInfo>
{
	@DatabaseField(id = true)
	public long Id;
	@DatabaseField
	public int UserId = TalraLinClient.getInstance().getUser().Id;
	/**
	 * Indexed for ordering; -1 means no position was assigned.
	 */
	@DatabaseField(index = true)
	public int ServerOrderId = -1;

	@Override
	public Long getPrimaryKey()
	{
		return Id;
	}
	/**
	 * Positions follow the input order from zero, so ids [42, 7] become (42, 0) and (7, 1), and an
	 * empty list gives an empty result.
	 */
	public static List<QuickListInfo> getQuickListInfos(List<Long> idList)
	{
		List<QuickListInfo> list = new ArrayList<QuickListInfo>();
		int i = 0;
		for (Long id : idList)
		{
			QuickListInfo q = new QuickListInfo();
			q.Id = id;
			q.ServerOrderId = i++;
			Logger.Log.v("QuickListInfo", "QuickList item %d %d", q.ServerOrderId, q.Id);
			list.add(q);
		}
		return list;
	}

	@Override
	public int compareTo(QuickListInfo other)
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
