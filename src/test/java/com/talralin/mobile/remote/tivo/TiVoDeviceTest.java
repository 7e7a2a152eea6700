package com.talralin.mobile.remote.tivo;

import static com.talralin.remote.RemoteTestSupport.find;
import static com.talralin.remote.RemoteTestSupport.freshDevices;
import static com.talralin.remote.RemoteTestSupport.host;
import static com.talralin.remote.RemoteTestSupport.select;
import static com.talralin.remote.RemoteTestSupport.showRemote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Xml;
import android.widget.EditText;

import com.talralin.android.api.BackendTestCase;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Recording;
import com.talralin.android.mobile.R;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.remote.RemoteDeviceManager;
import com.talralin.remote.RemoteTestSupport;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import tivo.TiVoBox;

@RunWith(RobolectricTestRunner.class)
public class TiVoDeviceTest extends BackendTestCase
{
	private static final String KEY = "4711003815";
	private static final String NOW_PLAYING = "https://127.0.0.1/TiVoConnect?Command=QueryContainer&Container=%2FNowPlaying&Recurse=Yes";
	private TiVoBox box;
	private TiVoDevice tivo;
	private RemoteDeviceManager manager;

	@Before
	public void startBox() throws Exception
	{
		signIn();
		box = new TiVoBox(app.getResources().getInteger(R.integer.tivo_port), app.getResources().getInteger(R.integer.tivo_https_port), KEY);
		MobileNetworkDevices devices = freshDevices();
		tivo = (TiVoDevice) find(devices, "TiVo Holodeck");

		// The settings screen saves the Media Access Key in the delay field.
		FragmentActivity activity = host();
		TiVoSettingsFragment settings = (TiVoSettingsFragment) tivo.getDeviceSettingsUI();
		settings.setTargetDevice(tivo);
		activity.getSupportFragmentManager().beginTransaction().add(R.id.remote_view, settings).commit();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(com.talralin.api.R.id.device_settings_command_delay_string)).setText(KEY);
		activity.findViewById(com.talralin.api.R.id.device_settings_done_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(KEY, prefs().getString("TiVoMediaAccessKey-" + tivo.deviceLookupKey(), null));

		// After a restart, connecting reads Now Playing with the saved key, and notes when.
		devices = freshDevices();
		tivo = (TiVoDevice) find(devices, "TiVo Holodeck");
		manager = select(devices, tivo);
		RemoteTestSupport.await(() -> prefs().getLong(uploadTimeKey(), 0) > 0);
		assertEquals(1, box.requests.size());
	}

	private String uploadTimeKey()
	{
		return "LAST_DVR_UPLOAD-" + tivo.deviceLookupKey();
	}

	@After
	public void stopBox() throws Exception
	{
		manager.releasePVRConnection();
		box.stop();
	}

	private SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("NetworkDeviceInfo", Context.MODE_PRIVATE);
	}

	@Test
	public void remoteKeysChannelsAndPlaybackReachTheTiVo() throws Exception
	{
		FragmentActivity activity = host();
		showRemote(tivo, manager, activity);
		activity.findViewById(R.id.Button05).performClick();
		activity.findViewById(R.id.TalraLinButton).performClick();
		activity.findViewById(R.id.PauseButton).performClick();
		tivo.setChannel("5.1", false);
		tivo.setChannel("7", true);
		tivo.playDvrRecording("EP0012340042");
		RemoteTestSupport.await(() -> box.lines.size() >= 6);
		assertEquals(Arrays.asList("IRCODE NUM5", "IRCODE TIVO", "IRCODE PAUSE", "SETCH 5 1", "FORCECH 7", "TELEPORT NOWPLAYING"), box.lines);
	}

	@Test
	public void recordingsReadOnConnectReplaceTheDevicesRecordingsOnTheBackend() throws Exception
	{
		RemoteTestSupport.await(() -> backend.recordings("TiVo Holodeck").size() == 2);
		Map<String, Object> first = backend.recordings("TiVo Holodeck").get(0);
		assertEquals("0012340042", ((JsonNode) first.get("Recording")).get("Data").asText());
		assertEquals(ProgramFormat.Type.TiVo.getValue(), first.get("TypeId"));
	}

	@Test
	public void nowPlayingIsReadAtMostEveryThirtyMinutes() throws Exception
	{
		String uploadTimeKey = uploadTimeKey();
		tivo.getRecordings();
		prefs().edit().putLong(uploadTimeKey, System.currentTimeMillis() + 60000).commit();
		tivo.getRecordings();
		assertEquals(1, box.requests.size());

		prefs().edit().putLong(uploadTimeKey, System.currentTimeMillis() - 31 * 60 * 1000).commit();
		tivo.getRecordings();
		assertEquals(2, box.requests.size());
	}

	@Test
	public void nowPlayingParsesIntoRecordingsAndNeedsTheKey() throws Exception
	{
		TiVoContainer container = new TiVoContainer();
		container._context = RuntimeEnvironment.getApplication();
		container.setPassword(KEY);
		assertTrue(container.loadFromUrl(new URL(NOW_PLAYING)));
		assertEquals(Arrays.asList("EP0012340042", "MV0098760000", "EP0055550007"), container.programIds());

		TiVoContainer wrongKey = new TiVoContainer();
		wrongKey._context = RuntimeEnvironment.getApplication();
		wrongKey.setPassword("0000000000");
		assertFalse(wrongKey.loadFromUrl(new URL(NOW_PLAYING)));

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new FileInputStream("stubs/servers/tivo/nowplaying.xml"), null);
		while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals("Item"))
		{
		}
		TiVoItem item = new TiVoItem();
		assertTrue(item.readXml(parser));
		assertTrue(item.isVideo() && !item.isFolder && !item.isTiVoSuggestion());
		Recording recording = item.toRecording();
		assertEquals(30, recording.DurationMin);
		assertEquals(0x50E4A2C0L * 1000L, recording.RecordedMSSince1970);
		assertEquals("0012340042", recording.Data);
	}
}
