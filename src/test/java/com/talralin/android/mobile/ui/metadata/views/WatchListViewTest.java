package com.talralin.android.mobile.ui.metadata.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.talralin.android.api.model.Subscriptions;
import com.talralin.android.api.model.UnityTypes;
import com.talralin.android.api.model.WatchlistItem;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.MetadataTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchListViewTest extends MetadataTestCase
{
	/** The stand-in's watch list item for this series or program, or null. */
	private WatchlistItem item(long unityId)
	{
		try
		{
			return this.<Subscriptions>await(cb -> client.getWatchlistItems(cb)).WatchlistItems.get(unityId);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void watchListBoxSubscribesTheProgramsSeries() throws Exception
	{
		MetadataActivity activity = open(4001, -1);
		waitForFormats(activity, "Harbor Lights");
		activity.findViewById(R.id.watchListCheckbox).performClick();
		idleUntil("the subscription", () -> item(20) != null);
		assertEquals(UnityTypes.Series.getValue(), item(20).TypeId);

		activity.findViewById(R.id.watchListCheckbox).performClick();
		idleUntil("the subscription removed", () -> item(20) == null);
	}

	@Test
	public void alertSettingsChangeTheReminderAndShowIt() throws Exception
	{
		client.addWatchlistItem(20, UnityTypes.Series, 1, 10, false).execute();
		MetadataActivity activity = open(4001, -1);
		waitForFormats(activity, "Harbor Lights");
		waitForText(activity, R.id.watchlist_text, "Alerts for new airings");
		activity.findViewById(R.id.watchlist_text).performClick();
		Dialog dialog = nextDialog(null);
		// "Unwatched Airings", "Within 30 min", and the calendar.
		((Spinner) dialog.findViewById(R.id.airing_type)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.airing_notification_time)).setSelection(2);
		dialog.findViewById(R.id.publishToCalendar).performClick();
		dialog.findViewById(R.id.yes_button).performClick();
		assertFalse(dialog.isShowing());

		waitForText(activity, R.id.watchlist_text, "Alerts for unwatched airings");
		WatchlistItem item = item(20);
		assertEquals(3, item.Reminder);
		assertEquals(30, item.MinutesBefore);
		assertTrue(item.PublishToIcal);

		// Reopened, the dialog shows what was saved.
		activity.findViewById(R.id.watchlist_text).performClick();
		Dialog again = nextDialog(dialog);
		idleUntil("the saved settings", () -> ((CheckBox) again.findViewById(R.id.publishToCalendar)).isChecked());
		assertEquals("Unwatched Airings", ((Spinner) again.findViewById(R.id.airing_type)).getSelectedItem().toString());
		assertEquals("Within 30 min", ((Spinner) again.findViewById(R.id.airing_notification_time)).getSelectedItem().toString());
	}

	@Test
	public void aFilmsAlertIsSavedForTheProgram() throws Exception
	{
		MetadataActivity activity = open(3001, -1);
		// The layout already reads "Alerts are off"; the link works once the watch list is shown.
		idleUntil("the alert link", () -> activity.findViewById(R.id.watchlist_text).hasOnClickListeners());
		activity.findViewById(R.id.watchlist_text).performClick();
		Dialog dialog = nextDialog(null);
		((Spinner) dialog.findViewById(R.id.airing_type)).setSelection(1);
		dialog.findViewById(R.id.yes_button).performClick();
		idleUntil("the film's alert", () -> item(3001) != null);
		assertEquals(UnityTypes.Program.getValue(), item(3001).TypeId);
	}
}
