package com.talralin.android.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talralin.android.api.model.User;
import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.lineup.ProviderSelectionActivity;
import com.talralin.android.mobile.lineup.ProviderUtil;
import com.talralin.android.mobile.lineup.ProviderZipCodeActivity;
import com.talralin.android.mobile.ui.modal.LoadModal;
import com.talralin.android.mobile.utility.ViewHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends MobileTestCase
{
	private Login signIn(String name, String password)
	{
		Login login = show(Login.class, new Intent());
		type(login, R.id.username_val_login, name);
		type(login, R.id.password_val_login, password);
		click(login, R.id.login_button);
		return login;
	}

	@Test
	public void signingInTakesTheUsersLineupAndGoesToLoading()
	{
		Login login = signIn("demo", "demo1234");
		assertStarts(LoadModal.class);
		assertEquals(100, client.getLineupId());
		assertEquals(2, ViewHelpers.displayModal(login));
	}

	@Test
	public void aFailedSignInShowsTheServersMessage()
	{
		Login login = signIn("demo", "wrong");
		assertEquals("The user name or password is not right", alertMessage());
		assertEquals(View.VISIBLE, login.findViewById(R.id.content_view).getVisibility());
	}

	@Test
	public void aUserWithoutLineupGoesThroughTheProviderScreensToLoading() throws Exception
	{
		User user = client.autoRegisterWithPassword("secret99").execute();
		client.setLineupId(-1);
		Login login = signIn(user.Name, "secret99");
		Intent provider = assertStarts(ProviderZipCodeActivity.class);
		assertTrue(login.isFinishing());

		// Nobody waits for the provider screens' result: they go on to loading themselves.
		ProviderZipCodeActivity zip = show(ProviderZipCodeActivity.class, provider);
		type(zip, R.id.search_box, "12345");
		click(zip, R.id.zip_search_button);
		Intent selection = assertStarts(ProviderSelectionActivity.class);
		shadowOf(zip).receiveResult(selection, ProviderUtil.RESULT_CLOSE_ALL, null);
		assertStarts(LoadModal.class);
	}
}
