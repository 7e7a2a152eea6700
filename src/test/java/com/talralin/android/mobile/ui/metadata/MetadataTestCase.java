package com.talralin.android.mobile.ui.metadata;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talralin.android.api.model.UserCheckin;
import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.utility.ViewHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program and series screens as the lists open them, through ViewHelpers.showMetaDataView,
 * signed in as the stand-in's demo user.
 */
public abstract class MetadataTestCase extends MobileTestCase
{
	protected Activity host;

	@Before
	public void signInAndHost() throws Exception
	{
		signIn();
		host = Robolectric.setupActivity(Activity.class);
	}

	/** Opens the program (or, with -1, the series) and waits for its header. */
	protected MetadataActivity open(long programId, long seriesId)
	{
		ViewHelpers.showMetaDataView(host, programId, seriesId);
		Class<? extends MetadataActivity> type = programId != -1 ? ProgramViewActivity.class : SeriesViewActivity.class;
		MetadataActivity activity = show(type, assertStarts(type));
		waitForText(activity, R.id.header_title);
		return activity;
	}

	protected static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until the view exists and shows some text, and returns the text. */
	protected static String waitForText(final Activity activity, final int id)
	{
		idleUntil("text in view " + id, () -> activity.findViewById(id) != null && text(activity, id).length() > 0);
		return text(activity, id);
	}

	protected static void waitForText(final Activity activity, final int id, final String expected)
	{
		idleUntil("'" + expected + "' in view " + id, () -> activity.findViewById(id) != null && expected.equals(text(activity, id)));
	}

	protected static void waitForChecked(final Activity activity, final int id, final boolean checked)
	{
		idleUntil("box " + id + " checked " + checked, () -> ((CompoundButton) activity.findViewById(id)).isChecked() == checked);
	}

	/**
	 * Waits until the program screen has been rebuilt with both its series (the header shows the
	 * series name) and its formats (the description ends with the duration), and returns the row
	 * of format chips.
	 */
	protected static ViewGroup waitForFormats(final Activity activity, String seriesName)
	{
		waitForText(activity, R.id.header_title, seriesName);
		idleUntil("the formats", () -> text(activity, R.id.program_description).endsWith(" min.")
				&& text(activity, R.id.header_title).equals(seriesName));
		return (ViewGroup) activity.findViewById(R.id.programFormatsLayout);
	}

	/** The ids among these that the stand-in has the demo user checked in to. */
	protected List<Long> checkedIn(Long... programIds)
	{
		List<Long> ids = new ArrayList<Long>();
		try
		{
			for (UserCheckin checkin : this.<List<UserCheckin>>await(cb -> client.getUserCheckins(Arrays.asList(programIds), cb)))
			{
				ids.add(checkin.ProgramId);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		return ids;
	}

	/** The dialog shown last, waiting for a new one. */
	protected static Dialog nextDialog(final Dialog previous)
	{
		idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}
}
