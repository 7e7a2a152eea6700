package com.talralin.android.gtv.remote.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talralin.android.api.BackendTestCase;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.gtv.utility.gtv.TuningHelpers;
import com.talralin.remote.RemoteDataType;
import com.talralin.remote.discovery.DeviceType;
import com.talralin.remote.dish.DishTestSupport;
import com.talralin.remote.dish.RealSleepClock;
import com.talralin.remote.dish.RemoteKeyManagerV1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import dish.DishReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class DishUploaderServiceTest extends BackendTestCase
{
	private DishReceiver receiver;
	private ServiceController<DishUploaderService> service;

	@Before
	public void startReceiver() throws Exception
	{
		receiver = new DishReceiver().start();
	}

	@After
	public void stopReceiver()
	{
		// The service disconnects its receivers, ending their connection threads.
		if (service != null)
		{
			service.destroy();
		}
		receiver.stop();
	}

	/** Started as the TV app's Main starts it; the receiver's recordings and its tunes reach the backend. */
	@Test
	public void uploadsTheReceiversRecordingsAndChannelChanges() throws Exception
	{
		signIn();
		DishTestSupport.pair(app, receiver);
		TuningHelpers.setDeviceModel(receiver.name());
		service = Robolectric.buildService(DishUploaderService.class).create().startCommand(0, 1);

		DishTestSupport.await(() -> backend.recordings(receiver.name()).size() == 2);
		List<String> recordings = new ArrayList<String>();
		for (Map<String, Object> r : backend.recordings(receiver.name()))
		{
			JsonNode recording = (JsonNode) r.get("Recording");
			assertEquals(ProgramFormat.Type.Dish.getValue(), r.get("TypeId"));
			recordings.add(recording.get("Data").asText() + " " + recording.get("TMSProgramId").asText() + " " + recording.get("DurationMin").asInt());
		}
		assertEquals("[8001 EP000040011234 60, 8002 MV000030020000 90]", recordings.toString());

		receiver.tune("107");
		DishTestSupport.await(() -> backend.uploads().size() == 1);
		Map<String, Object> upload = backend.uploads().get(0);
		assertEquals(DeviceType.Dish.getValue(), upload.get("DeviceType"));
		assertEquals(RemoteDataType.ChannelChange.getValue(), upload.get("DataType"));
		assertTrue((String) upload.get("Data"), ((String) upload.get("Data")).contains("\"channelNumber\":107"));
	}

	/** An unpaired receiver is left to the remote that asks for its code: no pairing, which makes its key first, starts here. */
	@Test
	public void leavesAnUnpairedReceiverToTheRemoteThatAsksForTheCode() throws Exception
	{
		TuningHelpers.setDeviceModel(receiver.name());
		service = Robolectric.buildService(DishUploaderService.class).create().startCommand(0, 1);
		service.get().onDeviceFound(DishTestSupport.find(app));
		assertFalse(DishTestSupport.keyManager(app).getKeyStore().containsAlias(RemoteKeyManagerV1.DEFAULT_CERTIFICATE_NAME));
	}
}
