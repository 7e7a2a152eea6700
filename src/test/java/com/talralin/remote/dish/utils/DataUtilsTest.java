package com.talralin.remote.dish.utils;

import static org.junit.Assert.assertEquals;

import com.talralin.remote.dish.model.Recording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest
{
	/** A timer's upid, read back as a recording's, gives the program's TMS id and air day. */
	@Test
	public void upidRoundTripKeepsSeriesEpisodeAndDay() throws Exception
	{
		long airDate = 1773446400000L; // 2026-03-14
		String upid = DataUtils.createUpid("4001", "1234", airDate);
		Recording recording = new Recording();
		recording.setUpid(DataUtils.parseUpid(upid));

		assertEquals("7E.00.03.E8.44.D2.EE.B9", upid);
		assertEquals("EP000040011234", recording.getTMSId());
		assertEquals(DataUtils.getModifiedJulianDay(airDate), recording.getUpid().intValue() & 0xFFFF);
	}
}
