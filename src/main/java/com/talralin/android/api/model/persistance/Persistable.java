package com.talralin.android.api.model.persistance;

import com.talralin.android.api.model.CachedObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;

/**
 * A cached model object stored in the local database. prepareToPersist sets what the row needs
 * (such as a composite key) before it is written; load fills what a stored row leaves out.
 */
public abstract class Persistable extends CachedObject
{
	public void prepareToPersist()
	{
	}

	public void load() throws SQLException
	{
	}

	/**
	 * The stored row of the given class with the given id, or null when there is none.
	 */
	protected static <T> T get(Class<T> cls, long id) throws SQLException
	{
		Dao<T, Long> dao = DaoManager.createDao(DatabaseHelper.get().getConnectionSource(), cls);
		return dao.queryForId(id);
	}
}
