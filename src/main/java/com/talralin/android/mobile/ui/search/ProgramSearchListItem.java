/*
 * Wraps a Program search hit for the results list: its title gets the series name in front when a
 * Series is attached, and its image URL comes from the program itself.
 */
package com.talralin.android.mobile.ui.search;

import com.talralin.android.api.model.Program;

public class ProgramSearchListItem extends SearchListItem<Program> {
    public ProgramSearchListItem(String section, Program item) {
        super(section, item);
    }

    String getTitle() {
        String title = "";
        if (null != mItem) {
            title = mItem.Title;
            if (null != mItem.Series) {
                // Example: series "News" and title "Late" give "News : Late".
                title = String.format("%s : %s", mItem.Series.Name, mItem.Title);
            }
        }
        return title;
    }

    String getImageUrl(int width, int height) {
        String url = "";
        if (null != mItem) {
            long seriesId = mItem.SeriesId;
            url = mItem.getImageUrl(width, height);
        }
        return url;
    }
}
