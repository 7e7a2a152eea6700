package com.att.uverseconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uverse.DcmServer;
import uverse.SetTopBoxServer;

@RunWith(RobolectricTestRunner.class)
public class UverseConnectedManagerTest {
	private static DcmServer dcm;
	private static SetTopBoxServer living;
	private UverseHost uverse;

	@BeforeClass
	public static void startStandIns() throws Exception {
		dcm = new DcmServer();
		living = new SetTopBoxServer("living");
	}

	@AfterClass
	public static void stopStandIns() {
		dcm.stop();
		living.stop();
	}

	@Before
	public void discover() throws Exception {
		uverse = new UverseHost();
	}

	@After
	public void stop() {
		uverse.stop();
	}

	@Test
	public void discoveryListsTheBoxesAfterTheServicePathCheck() throws Exception {
		assertEquals(2, uverse.boxes.size());
		assertEquals(SetTopBox.UverseMode.UverseModeOpen, uverse.box("Living Room").getMode());
		assertEquals(SetTopBox.UverseMode.UverseModeManaged, uverse.box("Den").getMode());
		String open = URLDecoder.decode(living.ops.get(living.ops.size() - 1), "UTF-8");
		assertTrue(open, open.startsWith("op=open&url=page:http://127.0.0.1:47631/listener?check=N"));
		assertEquals("recordings", UverseConnectedManager.BlackListedOperations.get(0));
		UverseHost.await(() -> dcm.requests.get(dcm.requests.size() - 1).startsWith("<dcmKeepAlive"));
		assertTrue(uverse.errors.isEmpty());
	}

	@Test
	public void anExpiredSessionSaysHelloAgain() throws Exception {
		String session = UverseConnectedManager.SessionId;
		dcm.expireSessions();
		UverseHost.await(() -> UverseConnectedManager.SessionId != null && !UverseConnectedManager.SessionId.equals(session));
		assertTrue(uverse.errors.isEmpty());
	}

	@Test
	public void theSupportLogIsUploaded() throws Exception {
		Log.d("Test", "<a> & 'b'");
		uverse.manager.uploadSupportLog();
		UverseHost.await(() -> !dcm.logs.isEmpty());
		assertTrue(dcm.logs.get(0).contains("DCMRequest:Sending Request: dcmHello"));
		assertTrue(dcm.logs.get(0).contains("Test:<a> & 'b'"));
	}
}
