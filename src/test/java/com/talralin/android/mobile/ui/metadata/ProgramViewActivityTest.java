package com.talralin.android.mobile.ui.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.RecommendedReason;
import com.talralin.android.api.model.UnityTypes;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.mobile.utils.OnNowCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramViewActivityTest extends MetadataTestCase
{
	@Test
	public void programScreenShowsTheProgram()
	{
		MetadataActivity activity = open(4001, -1);
		assertEquals("Harbor Lights", text(activity, R.id.header_title));
		waitForText(activity, R.id.season_episode_info, "Season 1 : Episode 1");
		waitForText(activity, R.id.program_description, "\"Harbor Lights: The Storm\" 60 min.");
		// The tune-in area: a chip per live airing (the next five) and per offer.
		ViewGroup chips = waitForFormats(activity, "Harbor Lights");
		assertEquals(6, chips.getChildCount());
		List<String> chipTexts = new ArrayList<String>();
		for (int i = 0; i < chips.getChildCount(); i++)
		{
			View chip = chips.getChildAt(i);
			chipTexts.add(((TextView) chip.findViewById(R.id.dayTextView)).getText() + " / "
					+ ((TextView) chip.findViewById(R.id.timeTextView)).getText());
		}
		assertTrue(chipTexts.toString(), chipTexts.contains("iTunes / Buy"));
		assertEquals("Alerts are off", text(activity, R.id.watchlist_text));
	}

	@Test
	public void aNewProgramShowsTheNewBadge()
	{
		MetadataActivity activity = open(4103, -1);
		idleUntil("the NEW badge", () -> activity.findViewById(R.id.program_new_image).getVisibility() == View.VISIBLE);
	}

	private static Recommendable onNow(long programId)
	{
		Recommendable item = new Recommendable();
		item.TypeId = UnityTypes.Program.getValue();
		item.NativeId = programId;
		item.Reason = new RecommendedReason();
		item.Reason.Message = "Popular now";
		return item;
	}

	@Test
	public void horizontalMoveStepsToTheNextOnNowItem() throws Exception
	{
		OnNowCache.setRecommandables(Arrays.asList(onNow(3001), onNow(3002)));
		ViewHelpers.setAiringclick(false);
		ViewHelpers.showMetaDataView(host, OnNowCache.getRecommandables().get(0));
		ProgramViewActivity activity = show(ProgramViewActivity.class, nextStarted());
		waitForText(activity, R.id.header_title, "The Long Road");
		assertEquals(0, OnNowCache.getPosition());

		// Moves are at most one per half second.
		Thread.sleep(600);
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 200, 100, 0));
		waitForText(activity, R.id.header_title, "Paper Moons");
		assertEquals(1, OnNowCache.getPosition());
		ViewHelpers.setAiringclick(true);
	}
}
