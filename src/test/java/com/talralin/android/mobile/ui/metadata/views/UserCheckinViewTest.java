package com.talralin.android.mobile.ui.metadata.views;


import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.MetadataTestCase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserCheckinViewTest extends MetadataTestCase
{
	@Test
	public void watchedBoxChecksInAndOutAndShowsTheStoredState() throws Exception
	{
		MetadataActivity activity = open(4001, -1);
		waitForFormats(activity, "Harbor Lights");
		activity.findViewById(R.id.userCheckedInCheckbox).performClick();
		idleUntil("the check-in", () -> checkedIn(4001L).size() == 1);

		// Opened again, the screen shows the stored state; unchecking removes the check-in.
		MetadataActivity again = open(4001, -1);
		waitForFormats(again, "Harbor Lights");
		waitForChecked(again, R.id.userCheckedInCheckbox, true);
		again.findViewById(R.id.userCheckedInCheckbox).performClick();
		idleUntil("the check-in removed", () -> checkedIn(4001L).isEmpty());
		waitForChecked(again, R.id.userCheckedInCheckbox, false);
	}
}
