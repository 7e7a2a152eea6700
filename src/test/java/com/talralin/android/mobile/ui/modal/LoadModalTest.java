package com.talralin.android.mobile.ui.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.lineup.ProviderUtil;
import com.talralin.android.mobile.ui.MainViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadModalTest extends MobileTestCase
{
	@Test
	public void loadsTheStationsThenOpensTheMainScreen() throws Exception
	{
		signIn();
		LoadModal modal = show(LoadModal.class, new Intent());
		assertStarts(MainViewActivity.class);
		assertFalse(client.getCachedStations(false).isEmpty());
		assertTrue(modal.isFinishing());
		assertEquals(ProviderUtil.RESULT_CLOSE_ALL, shadowOf(modal).getResultCode());
	}
}
