package com.talralin.android.utility;

import android.view.KeyEvent;
import android.view.View;

/**
 * Maps key-down events to an InputKeyInterface: the D-pad moves, centre and enter select, and the
 * page keys page. Key-up events and other keys are not handled.
 */
public class InputKeyDeterminer implements View.OnKeyListener
{
	private final InputKeyInterface mInterface;

	public InputKeyDeterminer(InputKeyInterface inputKeyInterface)
	{
		mInterface = inputKeyInterface;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
	{
		return onKey(mInterface, keyEvent, view);
	}

	public static boolean onKey(InputKeyInterface target, KeyEvent keyEvent, View view)
	{
		if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
		{
			return false;
		}
		switch (keyEvent.getKeyCode())
		{
		case KeyEvent.KEYCODE_DPAD_UP:
			return target.onMoveUp(view);
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return target.onMoveDown(view);
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return target.onMoveLeft(view);
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return target.onMoveRight(view);
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return target.onSelect(view);
		case KeyEvent.KEYCODE_PAGE_UP:
			return target.onPageUp(view);
		case KeyEvent.KEYCODE_PAGE_DOWN:
			return target.onPageDown(view);
		default:
			return false;
		}
	}
}
