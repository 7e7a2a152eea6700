package com.talralin.android.gtv.ui.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.talralin.android.gtv.GtvTestCase;
import com.talralin.android.gtv.Main;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.ui.xlarge.Dashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebModalTest extends GtvTestCase
{
	@Test
	public void theWelcomePageStaysWhileDontShowAgainIsCleared() throws Exception
	{
		signIn();
		start(Main.class, new Intent(Intent.ACTION_MAIN));
		WebModal welcome = follow(WebModal.class);
		((CheckBox) welcome.findViewById(R.id.check_button)).setChecked(false);
		welcome.findViewById(R.id.next_button).performClick();
		follow(Dashboard.class);

		start(Main.class, new Intent(Intent.ACTION_MAIN));
		follow(WebModal.class);
	}

	@Test
	public void theOtherPagesOnlyClose() throws Exception
	{
		WebModal page = start(WebModal.class, new Intent(app, WebModal.class).putExtra("ID", 3));
		Button close = (Button) page.findViewById(R.id.next_button);
		assertEquals("Close", close.getText().toString());
		close.performClick();
		assertTrue(page.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
