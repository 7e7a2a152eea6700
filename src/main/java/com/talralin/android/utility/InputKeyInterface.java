package com.talralin.android.utility;

import android.view.View;

/**
 * Receives the D-pad, select and page keys that InputKeyDeterminer maps. Each method returns
 * whether the key was handled; the view is the one that had the key.
 */
public interface InputKeyInterface
{
	boolean onSelect(View view);

	boolean onRequestFocus(View view);

	boolean onMoveUp(View view);

	boolean onMoveDown(View view);

	boolean onMoveLeft(View view);

	boolean onMoveRight(View view);

	boolean onPageUp(View view);

	boolean onPageDown(View view);
}
