package com.talralin.android.gtv.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.github.droidfu.Manifest;
import com.talralin.android.gtv.GtvTestCase;
import com.talralin.android.gtv.Main;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.ui.modal.WebModal;
import com.talralin.android.gtv.ui.xlarge.Dashboard;
import com.talralin.android.gtv.ui.xlarge.MetaDataActivity;
import com.talralin.android.mobile.notifications.C2DMReceiver;
import com.talralin.android.notifications.MessageSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest extends GtvTestCase
{
	@Test
	public void aReminderOpensTheShowInTheAppOrStartsTheAppWithIt() throws Exception
	{
		signIn();
		// A push while no screen shows: on a TV, the TV app's Main starts with both ids and the dashboard then opens the series.
		shadowOf(app.getPackageManager()).setSystemFeature("com.google.android.tv", true);
		app.sendBroadcast(new Intent(C2DMReceiver.RECEIVE).addCategory(app.getPackageName()).putExtra("seriesId", "20"), Manifest.permission.C2D_MESSAGE);
		follow(Main.class);
		follow(WebModal.class).findViewById(R.id.next_button).performClick();
		follow(Dashboard.class);
		final MetaDataActivity series = follow(MetaDataActivity.class);
		settle(() -> "Harbor Lights".equals(((TextView) series.findViewById(R.id.gtv_metaTitle)).getText().toString()));

		// In the app, the dashboard opens the show.
		MessageSync.postMessage(new Intent().putExtra("programId", 3001L).putExtra("seriesId", 20L));
		Intent detail = nextIntent();
		assertEquals(MetaDataActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(3001L, detail.getLongExtra("programId", 0));
		assertEquals(-1L, detail.getLongExtra("seriesId", -1));
	}
}
