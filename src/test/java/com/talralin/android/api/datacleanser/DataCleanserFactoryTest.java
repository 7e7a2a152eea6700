package com.talralin.android.api.datacleanser;

import static org.junit.Assert.assertEquals;

import com.talralin.android.api.datacleanser.DataCleanserFactory.DataMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCleanserFactoryTest
{
	@Test
	public void registeredCleanerReceivesItsMessageUntilRemoved()
	{
		DataCleanserFactory.init();
		final List<DataMessage> received = new ArrayList<DataMessage>();
		DataCleaner cleaner = new DataCleaner()
		{
			@Override
			public void cleanData(DataMessage dataMessage)
			{
				received.add(dataMessage);
			}
		};
		DataCleaner failing = new DataCleaner()
		{
			@Override
			public void cleanData(DataMessage dataMessage)
			{
				throw new IllegalStateException("cleaner failed");
			}
		};
		DataCleanserFactory.addDataCleaner(DataMessage.AllData, failing);
		DataCleanserFactory.addDataCleaner(DataMessage.AllData, cleaner);

		DataCleanserFactory.sendCleanersMessage(DataMessage.AllData);
		DataCleanserFactory.sendCleanersMessage(DataMessage.Watchlist);
		assertEquals(1, received.size());
		assertEquals(DataMessage.AllData, received.get(0));

		DataCleanserFactory.removeDataCleaner(cleaner);
		DataCleanserFactory.removeDataCleaner(failing);
		DataCleanserFactory.sendCleanersMessage(DataMessage.AllData);
		assertEquals(1, received.size());
	}
}
