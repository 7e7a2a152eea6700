/*
 * Lets a list item report the title of its section.
 */
package com.talralin.android.mobile.ui.metadata.seasonlist;

public interface SectionListItemInterface {
    String getSection();
}
