package com.talralin.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.TagTypeMapping;
import com.talralin.android.api.model.UserDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on: cached reads, what web results leave in the cache, and how failures
 * reach the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest extends BackendTestCase
{
	@Test
	public void cachedReadsNeedNoBackendAndAFailedCallReportsAnException() throws Exception
	{
		signIn();
		await(client::getAndRefreshStations);
		long start = halfHourNow();
		Program.populate(Arrays.asList(3001L));
		client.getProgramFormats(3001L, start).execute();
		backend.stop();

		assertEquals(5, client.getCachedStations(false).size());
		assertEquals("The Long Road", client.getCachedProgram(3001).Title);
		assertNotNull(client.getCachedProgramFormats(3001L, start, 10));
		assertEquals("The Long Road", Program.populate(3001L).Title);
		try
		{
			await(client::getAndRefreshStations);
		}
		catch (IOException expected)
		{
			assertEquals(5, client.getCachedStations(false).size());
			return;
		}
		throw new AssertionError("the call should fail");
	}

	@Test
	public void fetchedProgramsAndSeriesLeaveTagsAndSeasonsOnce() throws Exception
	{
		signIn();
		client.getPrograms(Arrays.asList(3001L)).execute();
		client.getPrograms(Arrays.asList(3001L, 4001L)).execute();
		assertEquals(Arrays.asList(2L, 4L), TagTypeMapping.getTagsForProgramIds(Arrays.asList(3001L)).get(3001L));
		assertTrue(Program.populate(Arrays.asList(3001L)).get(0).containsTag(4));

		Series.populateAndPersist(Arrays.asList(20L));
		List<Series> cached = Series.populateAndPersist(Arrays.asList(20L));
		assertEquals(Arrays.asList(1, 2), cached.get(0).SeasonNums);
	}

	@Test
	public void refusedSignInReachesTheHandlerOnTheUiThread() throws Exception
	{
		final List<String> seen = new ArrayList<String>();
		client.signInWithDetails(app, "demo", "wrong").beginExecute(new TalraLinClient.DefaultApiCallbackHandler<UserDetails>()
		{
			@Override
			public void onApiExceptionHandler(ApiException ex)
			{
				super.onApiExceptionHandler(ex);
				seen.add(ex.getStatus().getMessage() + (Looper.myLooper() == Looper.getMainLooper()));
			}

			@Override
			public void onFinishedHandler()
			{
				seen.add("finished");
			}
		});
		for (int i = 0; i < 200 && seen.size() < 2; i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("The user name or password is not righttrue", "finished"), seen);
		assertEquals(0, client.getUser().Id);
	}
}
