/*
 * Callback through which HorizontalLayout asks its owner to load a child.
 */
package com.talralin.android.mobile.utils;

import android.view.View;

public interface HorizontalListener {
	void onViewLoadIfVisible(View v);
}
