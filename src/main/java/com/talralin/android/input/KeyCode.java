package com.talralin.android.input;

import android.view.KeyEvent;

/**
 * The TV remote's keys that jump between dashboard tabs, with Android's key numbers. The plain
 * colour names carry the same numbers as the programmable colour keys.
 */
public enum KeyCode
{
	KEYCODE_1(KeyEvent.KEYCODE_1),
	KEYCODE_2(KeyEvent.KEYCODE_2),
	KEYCODE_3(KeyEvent.KEYCODE_3),
	KEYCODE_4(KeyEvent.KEYCODE_4),
	KEYCODE_PROG_RED(KeyEvent.KEYCODE_PROG_RED),
	KEYCODE_PROG_GREEN(KeyEvent.KEYCODE_PROG_GREEN),
	KEYCODE_PROG_YELLOW(KeyEvent.KEYCODE_PROG_YELLOW),
	KEYCODE_PROG_BLUE(KeyEvent.KEYCODE_PROG_BLUE),
	KEYCODE_RED(KeyEvent.KEYCODE_PROG_RED),
	KEYCODE_GREEN(KeyEvent.KEYCODE_PROG_GREEN),
	KEYCODE_YELLOW(KeyEvent.KEYCODE_PROG_YELLOW),
	KEYCODE_BLUE(KeyEvent.KEYCODE_PROG_BLUE);

	private final int number;

	private KeyCode(int number)
	{
		this.number = number;
	}

	public int getNumber()
	{
		return number;
	}
}
