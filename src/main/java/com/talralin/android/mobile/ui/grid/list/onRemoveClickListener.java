/*
 * Callback with one no-argument method that implementers fill in to react to a remove click.
 */
package com.talralin.android.mobile.ui.grid.list;

public interface onRemoveClickListener {
	public void onRemoveClick();
}
