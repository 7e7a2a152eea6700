package com.talralin.remote.dish;

import android.content.Context;

import com.talralin.remote.DeviceSettingsFragment;
import com.talralin.remote.KeyAction;
import com.talralin.remote.KeyCode;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDataType;
import com.talralin.remote.discovery.Device;
import com.talralin.remote.dish.control.RemoteControlCode;
import com.talralin.remote.dish.exceptions.DishException;
import com.talralin.remote.dish.model.Channel;
import com.talralin.remote.dish.model.EventStatus;
import com.talralin.remote.dish.model.FvodItem;
import com.talralin.remote.dish.model.IpVodUpdate;
import com.talralin.remote.dish.model.LockStatus;
import com.talralin.remote.dish.model.Recording;
import com.talralin.remote.dish.model.TvInfo;
import com.talralin.remote.dish.pairing.Pairer;
import com.talralin.remote.dish.utils.ErrorCode;
import com.talralin.remote.dish.utils.EventLogger;
import com.talralin.remote.dish.utils.Settings;
import com.talralin.remote.dish.webevents.WebEventsClient;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.util.ArrayList;
import java.util.List;

/**
 * A DISH receiver found on the network. The first connect pairs with it: the receiver shows a code,
 * the listener's secretRequired asks for it and setSecret checks and sends it. Once paired (kept in
 * Settings under the receiver's name), connect opens the web events connection; the receiver's
 * replies come back as the listener's callbacks, in the remote.model types.
 */
public class DishRemote extends NetworkDevice implements WebEventsClient.Listener, Pairer.Listener {
	private static final String LOG_TAG = DishRemote.class.getName();

	private final Device receiver;
	private final Settings settings;
	private Pairer pairer;
	private WebEventsClient client;

	public DishRemote(Context context, Device device, NetworkDeviceListener listener, RemoteKeyManagerV1 keyManager) {
		super(context, device, listener, keyManager);
		receiver = device;
		settings = new Settings(context);
	}

	/**
	 * Pairs first if this receiver was never paired and autoPair is set (the remote that asks for
	 * the code), else connects to its web events once paired.
	 */
	@Override
	public void connect() {
		if (settings.isPaired(getId())) {
			openWebEvents();
		} else if (getAutoPair()) {
			pair();
		}
	}

	@Override
	public void disconnect() {
		if (client != null) {
			client.destroy();
			client = null;
		}
	}

	@Override
	public void pair() {
		try {
			pairer = new Pairer(this, this);
			pairer.pair();
		} catch (Exception e) {
			Logger.Log.e(LOG_TAG, "Failed to pair with %s: %s", getId(), e);
			getListener().onError(this, e);
		}
	}

	/**
	 * The code the receiver shows. A wrong one is reported to onError and the code is asked for again.
	 */
	@Override
	public void setSecret(String secret) {
		try {
			pairer.setSecret(secret);
		} catch (Exception e) {
			Logger.Log.e(LOG_TAG, "Secret refused for %s: %s", getId(), e);
			getListener().onError(this, e);
			getListener().secretRequired(this);
		}
	}

	@Override
	public void onFinishedPairing() {
		settings.setPaired(getId(), true);
		getListener().onRemotePaired(this);
		openWebEvents();
	}

	private void openWebEvents() {
		try {
			if (client == null) {
				client = new WebEventsClient(new EventLogger(_context), true, _context.getContentResolver(), this);
				client.setListener(this);
			}
			client.setConnectionAddresses(receiver.getAddress(), receiver.getPort());
			client.ensureConnected();
		} catch (Exception e) {
			getListener().onError(this, e);
		}
	}

	/**
	 * A key is one press on the receiver, whatever the action.
	 */
	@Override
	public void sendKeyCode(KeyCode keyCode, KeyAction action) {
		try {
			client.sendKeyCode(RemoteControlCode.MapToKeyCode(keyCode));
		} catch (Exception e) {
			getListener().onError(this, e);
		}
	}

	/**
	 * Presses RECALL, which goes back to the previous channel.
	 */
	public void sendRecall() {
		try {
			client.sendKeyCode(RemoteControlCode.RECALL);
		} catch (Exception e) {
			getListener().onError(this, e);
		}
	}

	@Override
	public void playDvrRecording(String recordingId) {
		try {
			client.playRecording(recordingId);
		} catch (Exception e) {
			getListener().onError(this, e);
		}
	}

	@Override
	public void getChannels() {
		try {
			client.getChannelList();
		} catch (Exception e) {
			getListener().onError(this, e);
		}
	}

	@Override
	public void getRecordings() {
		try {
			client.getRecordingList();
		} catch (Exception e) {
			getListener().onError(this, e);
		}
	}

	// WebEventsClient.Listener

	public void onConnected() {
		getListener().onRemoteReady(this);
	}

	public void onDisconnected() {
		Logger.Log.v(LOG_TAG, "Disconnected from %s", getId());
	}

	public void onTvInfoChanged(TvInfo currentTvInfo) {
		onRemoteData(RemoteDataType.ChannelChange, currentTvInfo);
	}

	public void onNewStatus(EventStatus status) {
		Logger.Log.v(LOG_TAG, "Status from %s: %s", getId(), status);
	}

	/**
	 * A channel's major is its visible number up to any "-minor", so "5-3" gives "5".
	 */
	public void onChannelListUpdated(List<Channel> channels) {
		List<com.talralin.remote.model.Channel> result = new ArrayList<com.talralin.remote.model.Channel>();
		for (Channel channel : channels) {
			String major = channel.getVisibleChannelNumber().split("-")[0];
			result.add(new com.talralin.remote.model.Channel(channel.getChannelName(), major, channel.isHd(), channel.getChannelNumber()));
		}
		getListener().onGetChannels(this, result);
	}

	public void onFvodListReceived(List<FvodItem> vodList) {
	}

	public void onCaptionReceived(String text) {
	}

	public void onDeviceError(ErrorCode code) {
		getListener().onError(this, new DishException(code));
	}

	public boolean isCaptionActive() {
		return false;
	}

	public void onLockStatusReceived(LockStatus locks) {
	}

	public void onRecordingListUpdated(List<Recording> recordingList) {
		getListener().onGetRecordings(this, convert(recordingList));
	}

	public void onRecordingsAdded(List<Recording> recordings) {
		List<com.talralin.remote.model.Recording> added = convert(recordings);
		getListener().onRecordingsAdded(this, added);
		onRemoteData(RemoteDataType.DVRItemAdded, added);
	}

	public void onRecordingsDeleted(List<Recording> recordings) {
		List<com.talralin.remote.model.Recording> deleted = convert(recordings);
		getListener().onRecordingsDeleted(this, deleted);
		onRemoteData(RemoteDataType.DVRItemDeleted, deleted);
	}

	public void onIpVodStatusReceived(IpVodUpdate update) {
	}

	/**
	 * The TMS id comes from the recording's upid; a recording without one has none.
	 */
	private static List<com.talralin.remote.model.Recording> convert(List<Recording> recordings) {
		List<com.talralin.remote.model.Recording> result = new ArrayList<com.talralin.remote.model.Recording>();
		for (Recording r : recordings) {
			String tmsId = r.getUpid() != null ? r.getTMSId() : null;
			result.add(new com.talralin.remote.model.Recording(r.getId(), tmsId, r.getDurationSeconds() / 60, r.getRecordingDate()));
		}
		return result;
	}

	// The remaining NetworkDevice members: a receiver takes no command strings and no flings.

	@Override
	protected boolean setupSocket() {
		return false;
	}

	@Override
	public void flingUrl(String url) {
	}

	@Override
	public String sendCommand(DeviceMessage message, boolean receiveReply) {
		return null;
	}

	@Override
	public TalraLinRemoteUI getRemoteUIActivity() {
		return null;
	}

	@Override
	public DeviceSettingsFragment getDeviceSettingsUI() {
		return null;
	}

	@Override
	public void ping() {
	}

	@Override
	public void play(String url) {
	}

	@Override
	public String getActualCommand(String command) {
		return null;
	}
}
