/*
 * Callback for scroll changes, receiving the scrolled view and its new and previous x and y.
 */
package com.talralin.android.mobile.ui.grid.list;

import android.view.View;

public interface ScrollViewListener {

    void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);

}
