package com.talralin.android.mobile.ui.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.TalraLinApplication;
import com.talralin.android.mobile.lineup.ProviderUtil;
import com.talralin.android.mobile.ui.MainViewActivity;
import com.talralin.android.mobile.ui.socialnetwork.facebook.SessionEvents;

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

	@Test
	public void loadingAgainWhenSignedInToFacebookOpensTheMainScreenOnce() throws Exception
	{
		signIn();
		((TalraLinApplication) app).setFacebook(true);
		show(LoadModal.class, new Intent());
		assertStarts(MainViewActivity.class);
		show(LoadModal.class, new Intent());
		assertStarts(MainViewActivity.class);
		// A later Facebook sign-in elsewhere opens no main screen from these modals.
		SessionEvents.onLoginSuccess();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
