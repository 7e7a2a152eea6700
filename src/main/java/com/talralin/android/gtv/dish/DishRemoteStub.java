/*
 * Finds Dish receivers on the local network, connects to the one whose name equals the device
 * model, and keeps each ready remote in a static map keyed by its id. Channel lists that a
 * receiver reports fill two static maps, one by major number and one by name, which the static
 * query and tuning methods read. Tuning sends LIVE and then the digit keys, with pauses, to every
 * ready remote, and then shows live TV. ChannelChange data that arrives soon after a tune is
 * checked for a failed tune, and recordings reported by a remote are uploaded to the service.
 * start() must run before the static tuning methods, because it creates the remotes map they lock
 * on.
 */
package com.talralin.android.gtv.dish;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Station;
import com.talralin.android.gtv.utility.SecretReceiver;
import com.talralin.android.gtv.utility.gtv.TuningHelpers;
import com.talralin.android.logging.Logger;
import com.talralin.remote.KeyAction;
import com.talralin.remote.KeyCode;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDataType;
import com.talralin.remote.discovery.Device;
import com.talralin.remote.discovery.DeviceListener;
import com.talralin.remote.discovery.DeviceType;
import com.talralin.remote.discovery.DiscoveryManager;
import com.talralin.remote.dish.DishRemote;
import com.talralin.remote.dish.GTVPrivateKeyProvider;
import com.talralin.remote.dish.GTVTrustedCertificateProvider;
import com.talralin.remote.dish.RemoteKeyManagerV1;
import com.talralin.remote.dish.model.TvInfo;
import com.talralin.remote.model.Channel;
import com.talralin.remote.model.Recording;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class DishRemoteStub implements DiscoveryManager.DiscoveryListener, NetworkDevice.NetworkDeviceListener {
	private static String LOG_TAG = DishRemoteStub.class.getName();
	/**
	 * Pause taken before each digit key, including the first digit after LIVE.
	 */
	private static long TimeBetweenKeyPressesInMilliseconds = 300;
	/**
	 * Window after TuningHelpers.lastTuneTime during which a ChannelChange report is checked for a
	 * failed tune; it is public and not final, so other code can change it.
	 */
	public static long TimeBetweenKeyPressesAndTvInfoCallback = 60000;
	/**
	 * Keyed by the parsed major number; the first channel seen for a number is kept. Writes to
	 * channelNameHash also happen while holding this map's lock.
	 */
	private static HashMap<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private static HashMap<String, Channel> channelNameHash = new HashMap<String, Channel>();
	/**
	 * Null until start() runs, so the static methods that synchronize on it need start() to have
	 * been called first.
	 */
	private static HashMap<String, NetworkDevice> remotes;
	private DiscoveryManager discovery;
	private RemoteKeyManagerV1 dishKeyManager;
	private Activity activity;
	private Context context;
	private boolean started = false;
	private ObjectMapper mMapper = new ObjectMapper();
	/**
	 * Previous ChannelChange report; validateDishChannelChange uses it to judge whether the
	 * receiver was on a working channel before.
	 */
	private TvInfo lastTvInfo = null;

	public DishRemoteStub(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	/**
	 * Returns true only when the private-key provider gives back a cursor with at least one row.
	 * Any exception, such as a query through a null client, is logged and gives false.
	 */
	public static boolean haveDishKeyData(Activity parent) {
		Uri mUri = Uri.parse("content://com.google.tv.pairing.provider.private_key/private_key");
		boolean result = false;

		Cursor c = null;
		try {
			ContentProviderClient mProvider = parent.getContentResolver().acquireContentProviderClient(mUri);
			c = mProvider.query(mUri, null, null, null, null);
			if (c != null) {
				result = c.getCount() > 0;
				c.close();
			}
		} catch (Exception e) {
			Logger.Log.e(LOG_TAG, "Failed to query content provider for key data: " + e);
		}
		return result;
	}

	public static void dumpChannelData() {
		synchronized (channels) {
			for (Integer key : channels.keySet()) {
				Channel chan = channels.get(key);
				Logger.Log.v(LOG_TAG, "name=%s, value=%d", chan.getName(), chan.getMajor());
			}
		}
	}

	public static boolean getIsChannelValid(int channel) {
		synchronized (channels) {
			return channels.containsKey(new Integer(channel));
		}
	}
	
	/**
	 * Looks up by name but locks channels, because that is the lock onGetChannels holds when it
	 * writes channelNameHash.
	 */
	public static boolean getIsChannelValid(String string){
		synchronized(channels){
			return channelNameHash.containsKey(string);
		}
	}

	/**
	 * Maps each name to itself. Names come from the by-number map, so each major number adds at
	 * most one entry, and equal names collapse into one.
	 */
	public static HashMap<String, String> getCallSignHash() {
		HashMap<String, String> idToCallSign = new HashMap<String, String>();

		synchronized (channels) {
			for (Integer key : channels.keySet()) {
				Channel chan = channels.get(key);
				idToCallSign.put(chan.getName(), chan.getName());
			}
		}
		
		return idToCallSign;
	}

	/**
	 * Appends major numbers and names in matching order. The parameter named channels hides the
	 * static field, which is why the field is qualified. Both lists must be non-null.
	 */
	public static void getChannelData(List<String> channels, List<String> callSigns) {
		synchronized (DishRemoteStub.channels) {
			for (Integer key : DishRemoteStub.channels.keySet()) {
				Channel chan = DishRemoteStub.channels.get(key);
				channels.add(chan.getMajor());
				callSigns.add(chan.getName());
			}
		}
	}

	public static boolean getHasChannels() {
		synchronized (channels) {
			return channels.size() > 0;
		}
	}

	public static int getChannelCount() {
		synchronized (channels) {
			return channels.size();
		}
	}

	/**
	 * An unknown callsign gives a null channel, and tuneToChannel then falls back to the station's
	 * first channel number.
	 */
	public static boolean tuneToCallsign(String callsign, Context context, Station station) {
		Channel ch = null;
		synchronized (channelNameHash) {
				ch = channelNameHash.get(callsign);
		}
		return DishRemoteStub.tuneToChannel(ch, context, station);
	}

	/**
	 * Picks the number from the channel's major, or else from the first entry of station.Channels,
	 * or else uses -1. For example, station channels "7" and "12" with no channel object give 7. A
	 * non-numeric number throws NumberFormatException.
	 */
	public static boolean tuneToChannel(Channel chanObj, Context context, Station station) {
		int channel = -1;
		if (chanObj != null) {
			channel = Integer.parseInt(chanObj.getMajor());
		} else if (station != null && station.Channels != null && station.Channels.size() > 0) {
			for (com.talralin.android.api.model.Station.Channel ch : station.Channels) {
				channel = Integer.parseInt(ch.Number);
				break;
			}
		}

		return tuneToChannel(channel, context, station);
	}

	/**
	 * Blocks the calling thread while it sends keys: a 300 ms pause per digit for each remote,
	 * plus 100 ms at the end. Channel 245 on one remote takes about 1 s. It returns true whether
	 * or not any remote exists.
	 */
	public static boolean tuneToChannel(int channel, Context context, Station station) {
		com.talralin.remote.Logger.Log.v(LOG_TAG, "Tuning remote to channel %d", channel);
		Channel chanObj = null;
		synchronized (channels) {
			chanObj = channels.get(new Integer(channel));
		}

		synchronized (remotes) {
			Logger.Log.v(LOG_TAG, "About to get key");
			// Remotes are served one after another while the remotes lock is held, so
			// onRemoteReady and tuneToDVR wait until tuning ends.
			for (String remoteKey : remotes.keySet()) {
				NetworkDevice remote = remotes.get(remoteKey);
				List<KeyCode> keyCodes = new ArrayList<KeyCode>();

				Logger.Log.v(LOG_TAG, "Sending key event %s to Dish remote", KeyCode.KEYCODE_LIVE.toString());
				remote.sendKeyCode(KeyCode.KEYCODE_LIVE, KeyAction.UP);

				// Fall back to the requested number when the channel list does not know it
				int ch = chanObj != null ? Integer.parseInt(chanObj.getMajor()) : channel;
				// Builds the digit keys most significant first by inserting each remainder at the
				// front, so 245 becomes 2, 4, 5. A channel of 0 or below sends no digits, only the
				// LIVE key. Digit d is the key numbered KEYCODE_0's number plus d.
				while (ch > 0) {
					keyCodes.add(0, KeyCode.getKeyCodeFromNumber(KeyCode.KEYCODE_0.getNumber() + ch % 10));
					ch = ch / 10;
				}

				for (int i = 0; i < keyCodes.size(); i++) {
					KeyCode k = keyCodes.get(i);
					Logger.Log.v(LOG_TAG, "Sending key event %s to Dish remote", k.toString());

					try {
						Thread.sleep(TimeBetweenKeyPressesInMilliseconds);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					remote.sendKeyCode(k, KeyAction.UP);
				}
			}
		}

		try {
			// Short pause after every remote has its keys, before the screen switches to live TV.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Logger.Log.v(LOG_TAG, "Show live tv");
		TuningHelpers.showLiveTV(context);
		return true;
	}

	public boolean getStarted() {
		return started;
	}

	/**
	 * Sets started before setup, so getStarted is true even if setup throws. It builds the key
	 * manager from the pairing key and certificate providers, replaces the remotes map with an
	 * empty one, and starts discovery for Dish devices only.
	 */
	public void start() {
		started = true;
		try {
			Logger.Log.v(LOG_TAG, "Looking for any dish remotes");
			dishKeyManager = new RemoteKeyManagerV1(GTVPrivateKeyProvider.CONTENT_URI, GTVTrustedCertificateProvider.CONTENT_URI);
			dishKeyManager.setContentResolver(context.getContentResolver());
			remotes = new HashMap<String, NetworkDevice>();
			discovery = new DiscoveryManager(context, this);
			discovery.start(new DeviceType[] { DeviceType.Dish });
		} catch (Exception ex) {
			Logger.Log.e(LOG_TAG, "Failed to start: " + ex.toString());
		}
	}

	@Override
	public void onRemotePaired(NetworkDevice remote) {
	}

	@Override
	public void onRemoteReady(NetworkDevice remote) {
		synchronized (remotes) {
			if (!remotes.containsKey(remote.getId())) {
				remotes.put(remote.getId(), remote);
			}
		}

		synchronized (channels) {
			if (channels.size() == 0) {
				remote.getChannels();
			}
		}

		remote.getRecordings();
	}

	@Override
	public void onGetRecordings(final NetworkDevice remote, final List<Recording> recordings) {
		final Runnable r = new Runnable() {
			public void run() {
				try {
					Logger.Log.i(LOG_TAG, "Uploading DVRs");
					TalraLinClient client = TalraLinClient.getInstance();
					ArrayList<com.talralin.android.api.model.Recording> ors = new ArrayList<com.talralin.android.api.model.Recording>();
					for (Recording ir : recordings) {
						com.talralin.android.api.model.Recording or = new com.talralin.android.api.model.Recording();
						or.DurationMin = ir.getDuration();
						or.TMSProgramId = ir.getTmsId();
						or.RecordedMSSince1970 = ir.getRecordingDate();
						or.Data = ir.getId();
						ors.add(or);
						Logger.Log.i(LOG_TAG, ir.toString());
					}

					client.replaceDVRs(remote.getDevice().getName(), ors, ProgramFormat.Type.Dish).beginExecute(
							new TalraLinClient.DefaultApiCallback<Boolean>() {
								@Override
								public void onFinished() {
									Logger.Log.i(LOG_TAG, "Uploaded DVRS");
								}

								@Override
								public void onException(Exception ex) {
									Logger.Log.e(LOG_TAG, "Error during dish DVR uploader API call.", ex);
								}

								@Override
								public void onCompleted(Boolean result) {
									Logger.Log.i(LOG_TAG, "Uploaded DVRS: " + result);
								}
							});
				} catch (Exception ex) {
					Logger.Log.e(LOG_TAG, "Failed to upload Dish DVR items");
					ex.printStackTrace();
				}
			}
		};

		r.run();
	}

	@Override
	public void onRecordingsAdded(NetworkDevice remote, List<Recording> recordings) {
	}

	@Override
	public void onRecordingsDeleted(NetworkDevice remote, List<Recording> recordings) {
	}

	@Override
	public void onError(NetworkDevice remote, Exception e) {
		Logger.Log.v(LOG_TAG, "Error from dish remote %s: " + e.toString(), remote.getId());
	}

	@Override
	public void onFlingResult(NetworkDevice remote, int result) {
	}

	@Override
	public void onGetChannels(NetworkDevice remote, List<Channel> channelList) {
		synchronized (DishRemoteStub.channels) {
			for (Channel channel : channelList) {
				Integer channelNumber = new Integer(Integer.parseInt(channel.getMajor()));
				if (!channels.containsKey(channelNumber)) {
					channels.put(channelNumber, channel);
				}
				
				if(!channelNameHash.containsKey(channel.getName())){
					channelNameHash.put(channel.getName(), channel);
				}else if(channelNameHash.containsKey(channel.getName())){
					if(channel.getHd()){
						if(channelNameHash.get(channel.getName()).getHd() == false){
							channelNameHash.remove(channel.getName());
							channelNameHash.put(channel.getName(), channel);
						}
					}
				}
			}
		}
	}

	/**
	 * The receiver shows a code; the secret broadcast that carries it goes to this remote.
	 */
	@Override
	public void secretRequired(NetworkDevice remote) {
		SecretReceiver.setRemote(remote);
	}

	@Override
	public void onRemoteData(NetworkDevice remote, RemoteDataType type, String data) {
		try {
			if (type == RemoteDataType.ChannelChange) {

				TypeReference<TvInfo> typeRef = new TypeReference<TvInfo>() {
				};

				TvInfo tvInfo = mMapper.readValue(data, typeRef);
				validateDishChannelChange(remote, tvInfo);
			}
		} catch (Exception ex) {
			Logger.Log.logException(LOG_TAG, ex);
		}
	}

	/**
	 * Synchronized on this instance. It only acts inside the window after the last tune. It
	 * reports an error when the previous report was null or showed a working channel (nonzero
	 * number, mode and type not NONE) and the new one shows channel 0 with NONE mode and type. For
	 * example, 245 then 0/NONE/NONE within 60 s is an error.
	 */
	private synchronized void validateDishChannelChange(NetworkDevice remote, TvInfo tvInfo) {
		try {
			if ((System.currentTimeMillis() - TuningHelpers.lastTuneTime) < TimeBetweenKeyPressesAndTvInfoCallback) {
				boolean inError;
				if (lastTvInfo == null
						|| (lastTvInfo.getChannelNumber() != 0 && TvInfo.AvMode.NONE != lastTvInfo.getAvMode() && TvInfo.AvType.NONE != lastTvInfo
								.getAvType())) {
					inError = tvInfo.getAvMode() == TvInfo.AvMode.NONE && tvInfo.getAvType() == TvInfo.AvType.NONE
							&& tvInfo.getChannelNumber() == 0 ? true : false;
				} else {
					inError = false;
				}

				if (inError) {
					Logger.Log.v(LOG_TAG, "Failed to tune Dish device!");
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Logger.Log.v(LOG_TAG, "Showing failed to tune toast");
							Toast.makeText(
									context.getApplicationContext(),
									"This Dish receiver failed to tune.  Please ensure that you are authorized to receive this channel.",
									Toast.LENGTH_LONG).show();
						}
					});

					// With lastTuneTime set to -1, the elapsed time is always above the window, so
					// later reports show no more toasts until the next tune sets it again.
					TuningHelpers.lastTuneTime = -1;
					try {
						// Sends recall only when the remote is a DishRemote. A failed cast or send
						// is logged.
						DishRemote dRemote = ((DishRemote) remote);
						dRemote.sendRecall();
					} catch (Exception e) {
						Logger.Log.logException(LOG_TAG, e);
					}
				}
			}
		} catch (Exception e) {
			Logger.Log.logException(LOG_TAG, e);
		} finally {
			// Stored on every call, including calls outside the window, so the next check compares
			// against the latest report.
			lastTvInfo = tvInfo;
		}
	}

	@Override
	public void onDeviceFound(Device device) {
		try {
			com.talralin.remote.Logger.Log.v(LOG_TAG, "Found %s", device.toString());
			DishRemote remote = new DishRemote(context, device, this, dishKeyManager);
			synchronized (remotes) {
				if (remotes.containsKey(device.getUrl())) {
					com.talralin.remote.Logger.Log.v(LOG_TAG, "onDeviceFound");
					return;
				}
			}
			
			// Only a discovered receiver whose name equals the device model is connected; this
			// remote asks for the code, so it pairs an unpaired one.
			if(TuningHelpers.getDeviceModel().equals(device.getName())){
				try {
					remote.connect();
				} catch (Exception e) {
					Logger.Log.e(LOG_TAG, "Failed to connect to Dish device: " + e);
				}
			}
		} catch (Exception ex) {
			Logger.Log.e(LOG_TAG, "Failed onDeviceFound: " + ex.toString());
		}
	}

	@Override
	public void onError(Exception e, DeviceListener listener) {
		Logger.Log.e(LOG_TAG, "Failed to listen for dish remotes: " + e.toString());
	}

	@Override
	public void onDeviceFound(NetworkDevice device) {
	}

	/**
	 * Asks every ready remote to play the recording, and returns true even when the map is empty.
	 */
	public static boolean tuneToDVR(String recordingId) {
		synchronized (remotes) {
			for (String remoteKey : remotes.keySet()) {
				NetworkDevice remote = remotes.get(remoteKey);
				remote.playDvrRecording(recordingId);
			}

			return true;
		}
	}
}
