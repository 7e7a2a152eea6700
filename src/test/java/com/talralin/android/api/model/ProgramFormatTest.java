package com.talralin.android.api.model;

import static org.junit.Assert.assertEquals;

import com.talralin.android.api.BackendTestCase;
import com.talralin.android.api.model.comparator.ProgramFormatComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the formats of a program are filtered and ordered by.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramFormatTest extends BackendTestCase
{
	private static ProgramFormat format(int typeId, String dvrId, long airTime, int minutes, String price, boolean hd)
	{
		ProgramFormat f = new ProgramFormat();
		f.TypeId = typeId;
		f.DvrId = dvrId;
		f.AirTime = airTime;
		f.DurationMinutes = minutes;
		f.Price = price;
		f.IsHd = hd;
		return f;
	}

	@Test
	public void comparatorOrdersEveryPairOneWay()
	{
		long now = System.currentTimeMillis(), minute = 60000L;
		List<ProgramFormat> formats = new ArrayList<ProgramFormat>();
		for (int i = 0; i < 10; i++)
		{
			formats.add(format(51, "dvr" + i, 0, 30, null, false));
			formats.add(format(53, null, 0, 0, null, false));
			formats.add(format(500000005, null, 0, 0, "$" + i + ".99", false));
			formats.add(format(52, null, now + (i + 1) * 30 * minute, 30, null, false));
			formats.add(format(52, null, now - 20 * minute, 60, null, false));
			formats.add(format(52, null, now + 2 * minute, 30, null, false));
			formats.add(format(500000006, null, 0, 0, "free", false));
		}
		ProgramFormatComparator comparator = new ProgramFormatComparator();
		for (ProgramFormat a : formats)
		{
			for (ProgramFormat b : formats)
			{
				assertEquals(a.TypeId + "/" + b.TypeId, Integer.signum(comparator.compare(a, b)), -Integer.signum(comparator.compare(b, a)));
			}
		}
		Collections.shuffle(formats);
		Collections.sort(formats, comparator);
		assertEquals("dvr", formats.get(0).DvrId.substring(0, 3));
	}

	@Test
	public void hdCategoryComesFromTheBackendAndUnknownTypesPassTheFilter() throws Exception
	{
		signIn();
		assertEquals("HD", StationCategoryType.getStationCateogryFormatType(7).Name);

		ProgramFormat live = format(52, null, 1, 30, null, false), unknown = format(9999, null, 1, 30, null, true);
		ProgramFormat netflix = format(53, null, 0, 0, null, false);
		List<ProgramFormat> formats = new ArrayList<ProgramFormat>(Arrays.asList(live, unknown, netflix));
		ProgramFormat.filterByType(formats, client.getProgramFormatTypes().execute());
		assertEquals(Arrays.asList(unknown, netflix), formats);
	}
}
