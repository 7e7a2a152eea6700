package com.talralin.android.mobile.ui.settings;

/**
 * Owner of a settings list: keeps whether each row, known by its id, is selected.
 */
public interface SettingListItemDelegate {
	void listItemSelected(long id, boolean selected);

	boolean listItemIsSelected(long id);
}
