package com.talralin.android.mobile.ui.metadata.views;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.MetadataTestCase;
import com.talralin.android.mobile.utility.ViewHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramBlackViewTest extends MetadataTestCase
{
	private List<Long> trashed() throws Exception
	{
		return this.<List<Long>>await(cb -> client.getBlacklistedUnities(cb));
	}

	/** Taps the trash box, ticks the dialog's trash box and confirms. */
	private Dialog toggleTrash(MetadataActivity activity, Dialog previous)
	{
		activity.findViewById(R.id.program_block_id).performClick();
		Dialog dialog = nextDialog(previous);
		dialog.findViewById(R.id.metadate_trash_programs).performClick();
		dialog.findViewById(R.id.yes_button).performClick();
		return dialog;
	}

	@Test
	public void confirmedTrashTogglesTheSeriesOnTheBlacklist() throws Exception
	{
		ViewHelpers.setProgramBlack(false);
		MetadataActivity activity = open(4001, -1);
		waitForFormats(activity, "Harbor Lights");
		// The box turns at the tap; the app's trash state follows the stand-in's answer.
		Dialog first = toggleTrash(activity, null);
		idleUntil("trashed", () -> ViewHelpers.isProgramBlack());
		assertEquals(Arrays.asList(20L), trashed());
		waitForChecked(activity, R.id.program_block_id, true);

		// The second confirm takes it off again.
		toggleTrash(activity, first);
		idleUntil("taken out", () -> !ViewHelpers.isProgramBlack());
		assertEquals(Collections.emptyList(), trashed());
		waitForChecked(activity, R.id.program_block_id, false);
	}
}
