package com.talralin.android.mobile.ui.socialnetwork.facebook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.facebook.android.Facebook;
import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.login.Login;
import com.talralin.android.mobile.login.Register;
import com.talralin.android.mobile.ui.MainViewActivity;
import com.talralin.android.mobile.ui.modal.LoadModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookConnectorTest extends MobileTestCase
{
	private boolean signedIn()
	{
		return SessionStore.restore(new Facebook("any"), app);
	}

	@Test
	public void theLoginBoxSignsInToFacebookWhileLoading()
	{
		Login login = show(Login.class, new Intent());
		assertTrue(((CheckBox) login.findViewById(R.id.fb_login_id)).isChecked());
		type(login, R.id.username_val_login, "demo");
		type(login, R.id.password_val_login, "demo1234");
		click(login, R.id.login_button);
		LoadModal modal = show(LoadModal.class, assertStarts(LoadModal.class));
		assertStarts(MainViewActivity.class);
		assertTrue(signedIn());
		assertTrue(modal.isFinishing());
	}

	@Test
	public void registeringWithTheBoxSignsInToFacebook() throws Exception
	{
		client.autoRegisterWithPassword("generated1").execute();
		client.setLineupId(100);
		Register register = show(Register.class, new Intent());
		assertFalse(signedIn());
		type(register, R.id.username_val, "newviewer");
		type(register, R.id.email_val, "viewer@example.com");
		type(register, R.id.password_val, "pass1234");
		type(register, R.id.confirm_val, "pass1234");
		click(register, R.id.register_button);
		idleUntil("registration", () -> register.isFinishing());
		assertTrue(signedIn());
	}
}
