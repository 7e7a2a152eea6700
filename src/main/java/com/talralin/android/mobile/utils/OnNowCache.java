/*
 * Static holder for the last list AiringItem.refresh accepted and the scroll position moveToFirst
 * reads; every strip shares it, with no locking of its own.
 */
package com.talralin.android.mobile.utils;

import com.talralin.android.api.model.Recommendable;

import java.util.List;

public class OnNowCache {
	public static List<Recommendable> recommandables;

	public static List<Recommendable> getRecommandables() {
		return recommandables;
	}

	public static void setRecommandables(List<Recommendable> recommandables) {
		OnNowCache.recommandables = recommandables;
	}
	
	static int isPosition;
	public static int getPosition() {
		return isPosition;
	}
	public static void setPosition(int position) {
		isPosition = position;
	}
}
