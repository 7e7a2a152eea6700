package com.talralin.android.mobile.ui.settings.playablesources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.android.api.model.IdFlag;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.settings.SettingsTestCase;
import com.talralin.android.utility.BtvUtils;
import com.talralin.mobile.remote.directv.DirecTVDevice;
import com.talralin.remote.RemoteDeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playable sources against the stand-in's format types shown in settings: DISH DVR, Netflix,
 * Amazon, YouTube, iTunes, TiVo DVR and DirecTV DVR, all on for a new user. A selected row is a source switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayableSourcesActivityTest extends SettingsTestCase
{
	private static final int NETFLIX = 1;

	private static ListView sources(PlayableSourcesActivity screen)
	{
		ListView list = (ListView) screen.findViewById(R.id.playable_source_list);
		row(list, 4);
		return list;
	}

	/** Each row's name, with " off" while its button is selected. */
	private static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = row(list, i);
			rows.add(((TextView) row.findViewById(R.id.setting_item_name)).getText()
					+ (row.findViewById(R.id.setting_item_enabled).isSelected() ? " off" : ""));
		}
		return rows;
	}

	private static void toggle(ListView list, int position)
	{
		row(list, position).findViewById(R.id.setting_item_enabled).performClick();
	}

	private boolean on(long formatTypeId) throws Exception
	{
		for (IdFlag flag : this.<List<IdFlag>>await(client::getProgramFormatPreferences))
		{
			if (flag.Id == formatTypeId)
			{
				return flag.Flag;
			}
		}
		throw new AssertionError("no format type " + formatTypeId);
	}

	private static void leave(PlayableSourcesActivity screen, int answer)
	{
		screen.onBackPressed();
		answer(answer);
		idleUntil("the screen to close", screen::isFinishing);
	}

	@Test
	public void aSourceSwitchedOffIsSavedAndShownOffOnReopening() throws Exception
	{
		PlayableSourcesActivity screen = openSetting(R.id.settings_playable_sources, PlayableSourcesActivity.class);
		ListView list = sources(screen);
		assertEquals(Arrays.asList("DISH DVR", "Netflix", "Amazon", "YouTube", "iTunes", "TiVo DVR", "DirecTV DVR"), rows(list));
		toggle(list, NETFLIX);
		leave(screen, R.id.yes_button);
		assertFalse(on(53));
		assertEquals("Netflix off", rows(sources(show(PlayableSourcesActivity.class, new Intent()))).get(NETFLIX));
	}

	@Test
	public void twoTogglesCancelOutResetSwitchesAllOnAndCancelSendsNothing() throws Exception
	{
		signIn();
		client.setProgramFormatPreferences(Arrays.asList(53L), Arrays.asList(false), null);
		PlayableSourcesActivity screen = show(PlayableSourcesActivity.class, new Intent());
		ListView list = sources(screen);
		toggle(list, 0);
		toggle(list, 0);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());

		screen = show(PlayableSourcesActivity.class, new Intent());
		list = sources(screen);
		assertEquals("Netflix off", rows(list).get(NETFLIX));
		screen.findViewById(R.id.playable_sources_reset_button).performClick();
		answer(R.id.yes_button);
		assertEquals("Netflix", rows(list).get(NETFLIX));
		leave(screen, R.id.cancel_button);
		assertFalse(on(53));
	}

	@Test
	public void switchingOnAnOttSourceWarnsWhileTheActiveDeviceDisablesThem() throws Exception
	{
		signIn();
		client.setProgramFormatPreferences(Arrays.asList(53L), Arrays.asList(false), null);
		RemoteDeviceManager manager = BtvUtils.getRemoteManager(app);
		manager.set_activeDevice(new DirecTVDevice(app, "127.0.0.1", "Box", 8080)
		{
			@Override
			public boolean disablesOTTFormats()
			{
				return true;
			}
		});
		ListView list = sources(show(PlayableSourcesActivity.class, new Intent()));
		toggle(list, NETFLIX);
		answer(R.id.cancel_button);
		assertEquals("Netflix off", rows(list).get(NETFLIX));

		// With the warning hidden for good, the answer given is taken: the device's remote ends.
		app.getSharedPreferences("btvdialog", 0).edit().putBoolean("hide-modal-7", true).commit();
		toggle(list, NETFLIX);
		assertNull(manager.get_activeDevice());
		assertFalse(client.remotesEnabled());
		toggle(list, NETFLIX);
		assertEquals("Netflix", rows(list).get(NETFLIX));
	}
}
