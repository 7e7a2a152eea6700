package com.talralin.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.talralin.android.mobile.lineup.ProviderUtil;
import com.talralin.android.mobile.lineup.ProviderZipCodeActivity;
import com.talralin.android.mobile.ui.introexperience.GetStartedView;
import com.talralin.android.mobile.ui.modal.LoadModal;
import com.talralin.android.mobile.ui.modal.WebModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends MobileTestCase
{
	private Main launch(Intent intent)
	{
		return show(Main.class, intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private void signInState(int state)
	{
		app.getSharedPreferences("btvloginmodal", 0).edit().putInt("key", state).commit();
	}

	@Test
	public void firstRunShowsTheIntroPageWhoseNextOpensGetStarted()
	{
		Main main = launch(new Intent());
		Intent intro = assertStarts(WebModal.class);
		assertEquals(0, intro.getIntExtra("ID", -1));

		WebModal modal = show(WebModal.class, intro);
		click(modal, R.id.next_button);
		assertStarts(GetStartedView.class);
		// Main shows nothing, so Back from the screens after it must not come back to it.
		shadowOf(main).receiveResult(intro, shadowOf(modal).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aHiddenIntroPageGoesStraightToGetStarted()
	{
		// "Don't show this again" is kept through the context the application gives the modals.
		WebModal modal = show(WebModal.class, new Intent().putExtra("ID", 0));
		((CheckBox) modal.findViewById(R.id.check_button)).setChecked(true);

		launch(new Intent());
		assertStarts(GetStartedView.class);
	}

	@Test
	public void routesBySignInStateAndLineup()
	{
		signInState(2);
		client.setLineupId(-1);
		launch(new Intent());
		assertStarts(ProviderZipCodeActivity.class);

		client.setLineupId(100);
		launch(new Intent().putExtra("seriesId", 7L));
		assertStarts(LoadModal.class);
		assertEquals(7, Main.getLaunchSeriesId());
		assertEquals(-1, Main.getLaunchProgramId());
	}

	@Test
	public void aChosenLineupGoesOnToLoading()
	{
		signInState(1);
		Main main = launch(new Intent());
		Intent provider = assertStarts(ProviderZipCodeActivity.class);

		shadowOf(main).receiveResult(provider, ProviderUtil.RESULT_CLOSE_ALL, null);
		assertStarts(LoadModal.class);
		assertTrue(main.isFinishing());
	}
}
