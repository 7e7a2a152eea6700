package com.talralin.android.ui.grid;

/**
 * Told when the user's favourite stations change, so a grid can reload its rows.
 */
public interface GridListener {
	void onFavoritesChanged();

	/**
	 * The grid is to be rebuilt from the given start time.
	 */
	void onFavoritesChanged(Long time);
}
