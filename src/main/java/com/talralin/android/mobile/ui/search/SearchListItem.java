/*
 * Base for rows in the search list: keeps the section label and the wrapped item, and leaves the
 * title and image URL to the program and series subclasses.
 */
package com.talralin.android.mobile.ui.search;

import com.talralin.android.mobile.ui.metadata.seasonlist.SectionListItemInterface;

abstract class SearchListItem<T> implements SectionListItemInterface {
    private String mSection;
    protected T mItem;

    public SearchListItem(String section, T item) {
        mSection = section;
        mItem = item;
    }

    @Override
    public String getSection() {
        return mSection;
    }

    public T getItem() {
        return mItem;
    }

    abstract String getTitle();
    abstract String getImageUrl(int width, int height);
}
