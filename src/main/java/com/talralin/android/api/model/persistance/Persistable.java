package com.talralin.android.api.model.persistance;

import com.talralin.android.api.model.CachedObject;

/**
 * A cached model object stored in the local database. prepareToPersist sets what the row needs
 * (such as a composite key) before it is written.
 */
public abstract class Persistable extends CachedObject
{
	public void prepareToPersist()
	{
	}
}
