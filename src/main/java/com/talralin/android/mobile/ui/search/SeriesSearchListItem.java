/*
 * Wraps a Series search hit: the title is the series name, and the image URL is the series' own,
 * falling back to the client's generic series image when that is null or empty.
 */
package com.talralin.android.mobile.ui.search;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.ProgramType;
import com.talralin.android.api.model.Series;
import com.talralin.android.utility.TextHelpers;

public class SeriesSearchListItem extends SearchListItem<Series> {
    public SeriesSearchListItem(String section, Series item) {
        super(section, item);
    }

    String getTitle() {
        // A null series gives an empty title.
        return (null != mItem) ? mItem.Name : "";
    }

    String getImageUrl(int width, int height) {
        String url = "";
        if (null != mItem) {
            url = mItem.getImageUrl(width, height);
            if (TextHelpers.isNullOrEmpty(url)) {
                url = TalraLinClient.getInstance().getProgramTypeImage(
                        ProgramType.ProgramTypes.Series, width, height);
            }
        }
        return url;
    }
}
