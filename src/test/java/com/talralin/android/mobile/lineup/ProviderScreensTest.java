package com.talralin.android.mobile.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderScreensTest extends MobileTestCase
{
	@Test
	public void choosingAProviderByZipCodeSavesTheLineup() throws Exception
	{
		client.autoRegisterWithPassword("generated2").execute();
		ProviderZipCodeActivity zip = show(ProviderZipCodeActivity.class, new Intent());
		type(zip, R.id.search_box, "1234");
		assertFalse(zip.findViewById(R.id.zip_search_button).isEnabled());
		type(zip, R.id.search_box, "12345");
		click(zip, R.id.zip_search_button);

		ProviderSelectionActivity selection = show(ProviderSelectionActivity.class, assertStarts(ProviderSelectionActivity.class));
		ListView list = (ListView) selection.findViewById(R.id.search_list);
		shadowOf(list).populateItems();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			labels.add(((TextView) list.getChildAt(i).findViewById(R.id.description)).getText().toString());
		}
		assertEquals(Arrays.asList("Orbit Satellite - Satellite (National)", "Riverside Cable - Cable (Springfield)"), labels);
		shadowOf(list).performItemClick(1);
		click(selection, R.id.provider_next);

		ProviderSelectedActivity selected = show(ProviderSelectedActivity.class, assertStarts(ProviderSelectedActivity.class));
		assertEquals("Riverside Cable - Cable (Springfield)",
				((TextView) selected.findViewById(R.id.provider_selected_text)).getText().toString());
		click(selected, R.id.finsided_button);
		assertEquals(100, client.getLineupId());
		assertTrue(selected.isFinishing());
		assertEquals(ProviderUtil.RESULT_CLOSE_ALL, shadowOf(selected).getResultCode());
		idleUntil("the lineup on the server", () -> {
			try
			{
				return client.getLineupIdForUser().execute() == 100;
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}

	@Test
	public void aZipCodeWhoseLineupsCannotBeFetchedClosesTheLoadingScreen() throws Exception
	{
		ProviderZipCodeActivity zip = show(ProviderZipCodeActivity.class, new Intent());
		backend.stop();
		type(zip, R.id.search_box, "12345");
		click(zip, R.id.zip_search_button);
		assertTrue(zip.findViewById(R.id.splashTextView).isShown());
		idleUntil("the loading screen to close", () -> !zip.findViewById(R.id.splashTextView).isShown());
	}
}
