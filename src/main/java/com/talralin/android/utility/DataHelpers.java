package com.talralin.android.utility;

import com.talralin.android.api.PrimaryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Collection helpers for the model classes, keyed by their primary keys.
 */
public class DataHelpers
{
	/**
	 * Maps one value to another, as select applies it.
	 */
	public interface Selector<T, U>
	{
		T get(U u);
	}

	/**
	 * Keys each item by its primary key; a later item with the same key replaces an earlier one.
	 * A null collection gives null.
	 */
	public static <T extends PrimaryKey<T>> HashMap<Long, T> toHashMap(Collection<T> items)
	{
		if (items == null)
		{
			return null;
		}
		HashMap<Long, T> map = new HashMap<Long, T>();
		for (T item : items)
		{
			map.put(item.getPrimaryKey(), item);
		}
		return map;
	}

	/**
	 * Like toHashMap, sorted by key; a null collection gives an empty map.
	 */
	public static <T extends PrimaryKey<T>> TreeMap<Long, T> toSortedMap(Collection<T> items)
	{
		TreeMap<Long, T> map = new TreeMap<Long, T>();
		if (items != null)
		{
			for (T item : items)
			{
				map.put(item.getPrimaryKey(), item);
			}
		}
		return map;
	}

	/**
	 * The selector's result for each item, in the collection's order.
	 */
	public static <T, U> ArrayList<T> select(Collection<U> items, Selector<T, U> selector)
	{
		ArrayList<T> ret = new ArrayList<T>();
		for (U item : items)
		{
			ret.add(selector.get(item));
		}
		return ret;
	}

	public static <T> List<T> toList(T[] items)
	{
		return new ArrayList<T>(Arrays.asList(items));
	}
}
