package com.att.uverseconnected;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part for the U-verse tests (a connected loopback Wi-Fi, waiting on the main looper for
 * what the library's threads post) and a listener that keeps what it hears.
 */
public final class UverseHost implements UverseConnectedListener, SetTopBoxListener {
	final List<SetTopBox> boxes = new CopyOnWriteArrayList<SetTopBox>();
	final List<UVCException> errors = new CopyOnWriteArrayList<UVCException>();
	final List<SetTopBox.STBState> states = new CopyOnWriteArrayList<SetTopBox.STBState>();
	final UverseConnectedManager manager;

	/** Connects the Wi-Fi and discovers the boxes the DCM stand-in lists. */
	UverseHost() throws Exception {
		Context app = connectWifi();
		manager = UverseConnectedManager.getUverseConnectedManager(app);
		manager.addListener(this);
		manager.startDiscovery();
		await(() -> !boxes.isEmpty());
	}

	/** Wi-Fi connected on loopback, as the boxes' commands and the listen command need it. */
	public static Context connectWifi() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		UverseConnectedManager.context = app;
		return app;
	}

	SetTopBox box(String name) {
		for (SetTopBox stb : boxes) {
			if (stb.getFriendlyName().equals(name)) {
				return stb;
			}
		}
		return null;
	}

	void stop() {
		for (SetTopBox stb : boxes) {
			stb.Disassociate();
		}
		manager.removeListener(this);
		manager.stopDiscovery();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(condition.call());
	}

	public void onDiscoveryStateChanged(UverseConnectedManager.DiscoveryState state) {
	}

	public void onLibraryError(UVCException error) {
		errors.add(error);
	}

	public void onSTBListReady(Iterator<SetTopBox> it) {
		boxes.clear();
		while (it.hasNext()) {
			boxes.add(it.next());
		}
	}

	public void onCommandResponse(UVCBaseCommand command) {
	}

	public void onSetTopBoxError(UVCException exception) {
		errors.add(exception);
	}

	public void onSTBStateChanged(SetTopBox.STBState state) {
		states.add(state);
	}
}
