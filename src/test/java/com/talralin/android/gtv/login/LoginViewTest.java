package com.talralin.android.gtv.login;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.talralin.android.gtv.GtvTestCase;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.ui.xlarge.Dashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginViewTest extends GtvTestCase
{
	@Test
	public void aRefusedSignInShowsTheServersMessageAndARightOneOpensTheDashboard() throws Exception
	{
		LoginView login = start(LoginView.class, new Intent(app, LoginView.class));
		// Select on the name moves to the password; select on the password presses Login.
		((EditText) login.findViewById(R.id.gtv_username)).setText("demo");
		key(login, KEYCODE_DPAD_CENTER);
		((EditText) login.findViewById(R.id.gtv_password)).setText("wrong");
		key(login, KEYCODE_DPAD_CENTER);
		settle(() -> {
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			return !(shown instanceof ProgressDialog) && shown != null
				&& "The user name or password is not right".equals(String.valueOf(shadowOf(shown).getMessage()));
		});

		((EditText) login.findViewById(R.id.gtv_password)).setText("demo1234");
		key(login, KEYCODE_DPAD_CENTER);
		follow(Dashboard.class);
		assertEquals(100, client.getLineupId());
	}
}
