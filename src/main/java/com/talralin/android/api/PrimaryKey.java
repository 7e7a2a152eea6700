package com.talralin.android.api;

/**
 * A model object keyed by a numeric id, as the cache and DataHelpers key it.
 */
public interface PrimaryKey<T> extends Comparable<T>
{
	Long getPrimaryKey();
}
