package com.att.uverseconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
