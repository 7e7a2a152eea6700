package com.att.uverseconnected;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.talralin.android.mobile.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps the session with the DCM server: hello, keep-alive and sniff updates, the set-top boxes the
 * server lists, and the listeners that hear of them. There is one instance per process, and the
 * library's requests read its static fields.
 */
public final class UverseConnectedManager {

	private static final String TAG = "UverseConnectedManager";

	/**
	 * Where the session with the DCM server stands.
	 */
	public enum DiscoveryState {
		NotInitalized, // no session
		DiscoveryStarting, // hello sent
		ServicePathCheck, // the server asked to reach a set-top box first
		DiscoveryComplete, // session open, box list delivered
		DiscoveryFailed, // the server refused or could not be reached
		Shutdown // the server told the library to stop
	}

	static Context context;
	static String argUrl;
	static String SessionId;
	static String DeviceID;
	static String AppId;
	static String AppVersion;
	static String AppHash;
	static String MRAAuthToken;
	static String ListenerUrl;
	static ArrayList<String> BlackListedOperations = new ArrayList<String>();

	private static UverseConnectedManager manager;

	private final CopyOnWriteArrayList<UverseConnectedListener> listeners = new CopyOnWriteArrayList<UverseConnectedListener>();
	/** The boxes the server lists for this account. */
	private final CopyOnWriteArrayList<SetTopBox> setTopBoxes = new CopyOnWriteArrayList<SetTopBox>();
	/** The boxes this device has reached on its own network. */
	private final CopyOnWriteArrayList<SetTopBox> sniffedSetTopBoxes = new CopyOnWriteArrayList<SetTopBox>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Timer timer;
	private TimerTask keepAliveTask;
	private SetTopBox lastEnabledSTB;
	private int keepAlive;
	private DiscoveryState discoveryState = DiscoveryState.NotInitalized;

	private UverseConnectedManager() {
	}

	/**
	 * Returns the manager, made on the first call: it reads the settings, starts the support log
	 * and loads the client certificate.
	 */
	public static synchronized UverseConnectedManager getUverseConnectedManager(Context ctx) throws UVCException {
		if (manager == null) {
			if (ctx == null) {
				throw new UVCException("No context to start the library", 103);
			}
			context = ctx.getApplicationContext();
			Resources res = context.getResources();
			argUrl = res.getString(R.string.uverse_dcm_url);
			AppId = res.getString(R.string.uverse_app_id);
			AppVersion = res.getString(R.string.uverse_app_version);
			AppHash = res.getString(R.string.uverse_app_hash);
			// this install's id, made once
			SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			DeviceID = prefs.getString("DeviceID", null);
			if (DeviceID == null) {
				DeviceID = UUID.randomUUID().toString();
				prefs.edit().putString("DeviceID", DeviceID).commit();
			}
			SupportLog.setLocation(context.getFilesDir());
			CertificateHandler.AddCertificateToKeyStore(R.raw.uverse_client, context);
			if (CertificateHandler.socketFactory == null) {
				throw new UVCException("Unable to load the client certificate", 103);
			}
			manager = new UverseConnectedManager();
		}
		return manager;
	}

	public void addListener(UverseConnectedListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(UverseConnectedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Says hello to the DCM server; the listeners get the box list, and keep-alives follow.
	 */
	public void startDiscovery() {
		schedule(new Runnable() {
			public void run() {
				hello(null, null);
			}
		}, 0);
	}

	/**
	 * Stops the keep-alives and forgets the session.
	 */
	public synchronized void stopDiscovery() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		SessionId = null;
	}

	/**
	 * Remembers the box in use. A box this device had not reached before is reported to the server
	 * in a sniff update.
	 */
	public void setLastEnabledSTB(SetTopBox stb) {
		lastEnabledSTB = stb;
		if (sniffedSetTopBoxes.addIfAbsent(stb) && SessionId != null) {
			schedule(new Runnable() {
				public void run() {
					DCMResponse response = exchange(new DCMSniffUpdateRequest(sniffedSetTopBoxes),
							DCMSniffUpdateRequest.requestRootName, false);
					if (response != null && !response.SetTopBoxes.isEmpty()) {
						updateSetTopBoxes(response.SetTopBoxes, false);
					}
				}
			}, 0);
		}
	}

	/**
	 * Sends the support log to the DCM server.
	 */
	public void uploadSupportLog() {
		schedule(new Runnable() {
			public void run() {
				try {
					exchange(new DCMUploadLogRequest(SupportLog.getLogContents()),
							DCMUploadLogRequest.requestRootName, false);
				} catch (IOException e) {
					fail(new UVCException("Unable to read the support log", e, 103));
				}
			}
		}, 0);
	}

	private synchronized void schedule(final Runnable runnable, long delay) {
		if (timer == null) {
			timer = new Timer(TAG, true);
		}
		timer.schedule(new TimerTask() {
			public void run() {
				runnable.run();
			}
		}, delay);
	}

	/**
	 * Opens the session. The known box is the one checked for the service path, else the last one
	 * used, else a blank one.
	 */
	private void hello(SetTopBox checked, String nonce) {
		setDiscoveryState(DiscoveryState.DiscoveryStarting);
		SetTopBox known = checked != null ? checked
				: lastEnabledSTB != null ? lastEnabledSTB : new SetTopBox("", "", "", "");
		DCMHelloRequest request = nonce != null ? new DCMHelloRequest(known, nonce)
				: new DCMHelloRequest(known, SessionId != null);
		DCMResponse response = exchange(request, DCMHelloRequest.requestRootName, nonce == null);
		if (response == null) {
			return;
		}
		SessionId = response.sessionID;
		ListenerUrl = response.MPFListenerURL;
		BlackListedOperations = response.BlackListedOperations;
		keepAlive = response.keepAlive;
		updateSetTopBoxes(response.SetTopBoxes, true);
		setDiscoveryState(DiscoveryState.DiscoveryComplete);
		scheduleKeepAlive();
	}

	private synchronized void scheduleKeepAlive() {
		if (keepAliveTask != null) {
			keepAliveTask.cancel();
			keepAliveTask = null;
		}
		if (keepAlive > 0 && timer != null) {
			keepAliveTask = new TimerTask() {
				public void run() {
					DCMResponse response = exchange(new DCMKeepAliveRequest(),
							DCMKeepAliveRequest.requestRootName, false);
					if (response != null) {
						if (response.keepAlive > 0) {
							keepAlive = response.keepAlive;
						}
						scheduleKeepAlive();
					}
				}
			};
			timer.schedule(keepAliveTask, keepAlive * 1000L);
		}
	}

	/**
	 * Reaches the box the server names, so that the server knows this device is on the box's
	 * network, then says hello again with the server's nonce.
	 */
	private void servicePathCheck(DCMResponse response) {
		setDiscoveryState(DiscoveryState.ServicePathCheck);
		SetTopBox stb = new SetTopBox(response.servicePathCheckId, response.servicePathCheckIp,
				response.servicePathCheckPort, response.servicePathCheckId);
		stb.setPairingSet(response.servicePathCheckPairingSet);
		stb.setClientVersion(response.servicePathCheckClientVersion);
		try {
			if (stb.sendOpen(response.servicePathCheckUrl, true)) {
				hello(stb, response.servicePathCheckNonce);
				return;
			}
			fail(new UVCException("Service path check refused by the set-top box", 101));
		} catch (IOException e) {
			fail(new UVCException("Service path check failed", e, 101));
		} catch (UVCException e) {
			fail(e);
		}
	}

	/**
	 * Sends a request and reads its reply. A successful reply is returned; otherwise the reply's
	 * error is acted on (another hello, the service path check, shutdown or a library error) and
	 * null is returned.
	 */
	private DCMResponse exchange(DCMRequest request, String rootName, boolean pathCheck) {
		try {
			request.send();
			DCMResponse response = new DCMResponse(request.result, rootName);
			boolean success = response.processResponse();
			if (response.shouldShutdown) {
				stopDiscovery();
				setDiscoveryState(DiscoveryState.Shutdown);
			} else if (success) {
				return response;
			} else if (response.movedToUrl != null) {
				Log.d(TAG, "DCM server moved to " + response.movedToUrl);
				argUrl = response.movedToUrl;
				startDiscovery();
			} else if (response.sessionExpired
					|| response.genericError == DCMResponse.GenericError.invalidSessionId) {
				SessionId = null;
				startDiscovery();
			} else if (pathCheck && response.servicePathCheckId != null) {
				servicePathCheck(response);
			} else {
				fail(new UVCException(response.code + " " + response.description, 101));
			}
		} catch (IOException e) {
			fail(new UVCException("Unable to reach the DCM server", e, 100));
		} catch (XmlPullParserException e) {
			fail(new UVCException("Unreadable reply from the DCM server", e, 100));
		} catch (UVCException e) {
			fail(e);
		}
		return null;
	}

	/**
	 * Takes the server's list, keeping the boxes already held (and their pairing) by id, and hands
	 * it to the listeners when it changed or always is set.
	 */
	private void updateSetTopBoxes(ArrayList<SetTopBox> boxes, boolean always) {
		ArrayList<SetTopBox> list = new ArrayList<SetTopBox>();
		for (SetTopBox stb : boxes) {
			int i = setTopBoxes.indexOf(stb);
			list.add(i < 0 ? stb : setTopBoxes.get(i));
		}
		if (always || !list.equals(setTopBoxes)) {
			setTopBoxes.clear();
			setTopBoxes.addAll(list);
			final ArrayList<SetTopBox> copy = new ArrayList<SetTopBox>(list);
			handler.post(new Runnable() {
				public void run() {
					for (UverseConnectedListener listener : listeners) {
						listener.onSTBListReady(copy.iterator());
					}
				}
			});
		}
	}

	private void setDiscoveryState(final DiscoveryState state) {
		if (state != discoveryState) {
			Log.d(TAG, "DiscoveryState: " + state);
			discoveryState = state;
			handler.post(new Runnable() {
				public void run() {
					for (UverseConnectedListener listener : listeners) {
						listener.onDiscoveryStateChanged(state);
					}
				}
			});
		}
	}

	private void fail(final UVCException e) {
		Log.w(TAG, "Library error " + e.getErrorCode(), e);
		setDiscoveryState(DiscoveryState.DiscoveryFailed);
		handler.post(new Runnable() {
			public void run() {
				for (UverseConnectedListener listener : listeners) {
					listener.onLibraryError(e);
				}
			}
		});
	}
}
