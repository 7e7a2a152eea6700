package com.talralin.android.mobile.ui.settings.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.settings.SettingsTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramBlackListActivityTest extends SettingsTestCase
{
	/** Each row's name, with " trashed" while its button is selected. */
	private static List<String> rows(ListView list, int count)
	{
		row(list, count - 1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = row(list, i);
			rows.add(((TextView) row.findViewById(R.id.setting_item_name)).getText()
					+ (row.findViewById(R.id.setting_item_enabled).isSelected() ? " trashed" : ""));
		}
		return rows;
	}

	private List<Long> trashed() throws Exception
	{
		return this.<List<Long>>await(client::getBlacklistedUnities);
	}

	private static void leaveRestoring(ProgramBlackListActivity screen)
	{
		screen.onBackPressed();
		answer(R.id.yes_button);
		idleUntil("the screen to close", screen::isFinishing);
	}

	@Test
	public void trashedSeriesAndProgramsAreListedAndRestored() throws Exception
	{
		signIn();
		client.blacklistUnity(20L).execute();
		client.blacklistUnity(3001L).execute();
		ProgramBlackListActivity screen = openSetting(R.id.settings_trashed_programs, ProgramBlackListActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.program_blacklist_list);
		assertEquals(Arrays.asList("Harbor Lights trashed", "The Long Road trashed"), rows(list, 2));

		row(list, 1).findViewById(R.id.setting_item_enabled).performClick();
		assertEquals("The Long Road", rows(list, 2).get(1));
		leaveRestoring(screen);
		assertEquals(Arrays.asList(20L), trashed());

		screen = show(ProgramBlackListActivity.class, new Intent());
		list = (ListView) screen.findViewById(R.id.program_blacklist_list);
		assertEquals(Arrays.asList("Harbor Lights trashed"), rows(list, 1));
		screen.findViewById(R.id.program_blacklist_reset_button).performClick();
		answer(R.id.yes_button);
		leaveRestoring(screen);
		assertTrue(trashed().isEmpty());
	}
}
