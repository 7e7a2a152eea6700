package com.talralin.android.gtv.lineup;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.gtv.GtvTestCase;
import com.talralin.android.gtv.Main;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.ui.xlarge.Dashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineupTest extends GtvTestCase
{
	/** A new viewer enters the zip code; the TV's channels pick the lineup. */
	private ProviderSelectedActivity detect() throws Exception
	{
		start(Main.class, new Intent(Intent.ACTION_MAIN));
		ProviderZipCodeActivity zip = follow(ProviderZipCodeActivity.class);
		((EditText) zip.findViewById(R.id.gtv_zipcode)).setText("12345");
		((ViewGroup) zip.findViewById(R.id.gtv_zipbutton_id)).getChildAt(0).performClick();
		follow(ProviderSelectionActivity.class);
		ProviderSelectedActivity selected = follow(ProviderSelectedActivity.class);
		assertEquals("Riverside Cable - Springfield", ((TextView) selected.findViewById(R.id.gtv_provider_selected_text)).getText());
		return selected;
	}

	@Test
	public void theDetectedLineupIsConfirmed() throws Exception
	{
		key(detect(), KEYCODE_DPAD_CENTER);
		follow(Dashboard.class);
		// Main started the client again.
		TalraLinClient client = TalraLinClient.getInstance();
		assertEquals(100, client.getLineupId());
		assertEquals(100, (int) client.getLineupIdForUser().execute());
	}

	@Test
	public void aLineupTheServerCouldNotStoreIsNotTaken() throws Exception
	{
		ProviderSelectedActivity selected = detect();
		int before = TalraLinClient.getInstance().getLineupId();
		backend.stop();
		key(selected, KEYCODE_DPAD_CENTER);
		follow(Dashboard.class);
		assertEquals(before, TalraLinClient.getInstance().getLineupId());
	}

	@Test
	public void aRejectedMatchListsTheLineupsAndTheZipCodeCanChange() throws Exception
	{
		detect().findViewById(R.id.gtv_provider_not_mine).performClick();
		ProviderSelectionActivity list = follow(ProviderSelectionActivity.class);
		settle(() -> ((android.widget.ListView) list.findViewById(R.id.gtv_list)).getCount() == 2);
		key(list, KEYCODE_DPAD_DOWN);
		key(list, KEYCODE_DPAD_CENTER);
		ProviderSelectedActivity selected = follow(ProviderSelectedActivity.class);
		assertEquals("Orbit Satellite", ((TextView) selected.findViewById(R.id.gtv_provider_selected_text)).getText());
		assertFalse(selected.findViewById(R.id.gtv_provider_not_mine).isShown());

		selected.findViewById(R.id.gtv_provider_change_zip).performClick();
		ProviderZipCodeActivity zip = follow(ProviderZipCodeActivity.class);
		assertEquals("12345", ((EditText) zip.findViewById(R.id.gtv_zipcode)).getText().toString());
	}
}
