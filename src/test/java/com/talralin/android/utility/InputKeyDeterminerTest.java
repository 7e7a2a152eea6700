package com.talralin.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputKeyDeterminerTest
{
	@Test
	public void mapsRemoteKeysToMovesSelectAndPages()
	{
		final List<String> calls = new ArrayList<String>();
		InputKeyInterface target = (InputKeyInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { InputKeyInterface.class }, (proxy, method, args) -> calls.add(method.getName()));
		View view = new View(RuntimeEnvironment.getApplication());
		InputKeyDeterminer determiner = new InputKeyDeterminer(target);
		int[] keys = { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,
			KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_PAGE_UP,
			KeyEvent.KEYCODE_PAGE_DOWN };
		for (int key : keys)
		{
			assertTrue(determiner.onKey(view, key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
			assertFalse("key up is not handled", determiner.onKey(view, key, new KeyEvent(KeyEvent.ACTION_UP, key)));
		}
		assertFalse(determiner.onKey(view, KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1)));
		assertEquals(List.of("onMoveUp", "onMoveDown", "onMoveLeft", "onMoveRight", "onSelect", "onSelect", "onPageUp",
			"onPageDown"), calls);
	}
}
