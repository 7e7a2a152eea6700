package com.talralin.android.ui.grid;

/**
 * Told when a grid's favourite stations change, so a grid showing the same stations can redraw.
 */
public interface GridListener
{
	void onFavoritesChanged();

	/**
	 * The favourites changed; time is the start time the listener's grid should show.
	 */
	void onFavoritesChanged(Long time);
}
