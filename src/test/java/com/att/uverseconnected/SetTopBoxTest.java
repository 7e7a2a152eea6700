package com.att.uverseconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
public class SetTopBoxTest {
	private static DcmServer dcm;
	private static SetTopBoxServer living;
	private static SetTopBoxServer den;
	private UverseHost uverse;

	@BeforeClass
	public static void startStandIns() throws Exception {
		dcm = new DcmServer();
		living = new SetTopBoxServer("living");
		den = new SetTopBoxServer("den");
	}

	@AfterClass
	public static void stopStandIns() {
		dcm.stop();
		living.stop();
		den.stop();
	}

	@Before
	public void discover() throws Exception {
		uverse = new UverseHost();
	}

	@After
	public void stop() {
		uverse.stop();
	}

	private SetTopBox pair(String name) throws Exception {
		SetTopBox stb = uverse.box(name);
		stb.Associate(uverse);
		UverseHost.await(() -> stb.getCurrentProgram() != null);
		return stb;
	}

	@Test
	public void pairingSaysHelloAndReadsTheBoxState() throws Exception {
		SetTopBox stb = pair("Living Room");
		assertTrue(stb.isCurrentlyAssociated());
		assertTrue(living.ops.contains("op=hello"));
		assertEquals("Evening News", stb.getCurrentProgram().getTitle());
		UverseHost.await(() -> stb.getPowerMode() == SetTopBox.UverseSTBPowerMode.UverseSTBPowerModeOn);
		assertTrue(uverse.states.contains(SetTopBox.STBState.AssociateComplete));
	}

	@Test
	public void aManagedBoxPairsWithItsPasscode() throws Exception {
		SetTopBox stb = uverse.box("Den");
		assertTrue(stb.RequiresNonce());
		stb.Associate(uverse);
		UverseHost.await(() -> stb.getState() == SetTopBox.STBState.AssociateNonce);
		assertFalse(stb.isCurrentlyAssociated());
		stb.setPasscode("4711");
		pair("Den");
		assertEquals("Nature Hour", stb.getCurrentProgram().getTitle());
	}

	@Test
	public void aHelloTheBoxRefusesIsAnErrorOfItsOwn() throws Exception {
		SetTopBox stb = new SetTopBox("Living Room", "127.0.0.1", "47632", "STB-0001");
		stb.setPairingSet("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9:8899aabbccddeeff:1");
		try {
			stb.sendHello();
			fail();
		} catch (UVCException e) {
			assertEquals(202, e.getErrorCode());
		}
	}

	@Test
	public void anInfoReplyKeepsEveryProgramWithOrWithoutAnAssetType() {
		UVCInfoCommand info = new UVCInfoCommand();
		info.processResponse("<response><programs><program ch=\"105\" title=\"Evening News\"/>"
				+ "<program assetType=\"DVR\" ch=\"106\" title=\"Film\"/></programs></response>");
		assertEquals(2, info.Programs.size());
		assertEquals("Film", info.Programs.get(1).getTitle());
	}

	@Test
	public void commandsReachTheBoxExceptBlacklistedOnes() throws Exception {
		SetTopBox stb = pair("Living Room");
		stb.sendCommand(new UVCTuneToChannelNumberCommand(106));
		stb.sendCommand(new UVCRemoteButtonCommand(RemoteKey.channelup));
		stb.sendCommand(new UVCRecordingsCommand());
		stb.sendCommand(new UVCInfoCommand());
		UverseHost.await(() -> stb.getCurrentProgram().getChannel() == 110);
		assertEquals("Nature Hour", stb.getCurrentProgram().getTitle());
		assertFalse(living.ops.contains("op=recordings"));
		assertEquals(300, uverse.errors.get(0).getErrorCode());
	}

	@Test
	public void aBoxInStandbyKeepsTheCommandQueueRunning() throws Exception {
		SetTopBox stb = pair("Living Room");
		stb.sendCommand(new UVCRemoteButtonCommand(RemoteKey.power));
		stb.sendCommand(new UVCInfoCommand());
		stb.sendCommand(new UVCRemoteButtonCommand(RemoteKey.poweron));
		UverseHost.await(() -> living.ops.contains("op=remotekey&key=poweron"));
		assertTrue(living.ops.indexOf("op=info") < living.ops.lastIndexOf("op=remotekey&key=poweron"));
		assertTrue(living.power);
	}
}
