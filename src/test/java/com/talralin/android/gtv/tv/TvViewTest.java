package com.talralin.android.gtv.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import gtvhost.GoogleTvHost;

@RunWith(RobolectricTestRunner.class)
public class TvViewTest
{
	@Test
	public void startTvPlaysTheVisibleVideoPortOfTheHost() throws Exception
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		GoogleTvHost.install(activity.getApplication());
		RelativeLayout root = new RelativeLayout(activity);
		activity.setContentView(root);
		TvView tv = new TvView(activity, root);

		assertTrue(tv.startTv());
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(root, tv.getParent());
		ShadowVideoView video = shadowOf(tv);
		assertEquals("tv://passthrough?port=1", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void clientStateReportsByBroadcast()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		new ClientState.Builder(new ClientState.Feature[] { ClientState.Feature.FOCUSED })
			.set(ClientState.Feature.VISIBLE, true).build().report(activity);

		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		ClientState state = ClientState.extract(sent.get(sent.size() - 1));
		assertEquals("[ FOCUSED VISIBLE ]", state.toString());
	}

	@Test
	public void controlCallsCrossBinderToTheirHandlers() throws Exception
	{
		final List<String> heard = new ArrayList<String>();
		IControlListener.Stub listener = new IControlListener.Stub()
		{
			public void onCaptionData(Caption caption) { heard.add("caption " + caption); }
			public void onCaptionStreamConnected() { heard.add("captions on"); }
			public void onCaptionStreamDisconnected() { heard.add("captions off"); }
			public void onConnected() { heard.add("connected"); }
			public void onDisconnected(boolean flag) { heard.add("disconnected " + flag); }
			public void onLocationUnavailable(String location) { heard.add("unavailable " + location); }
			public void onMultipleLocationsAvailable(String location, List<String> locations) { heard.add("many " + locations); }
			public void onNewLocation(String location, EventSource source) { heard.add("at " + location + " by " + source); }
			public void onVideoSwitched(String video) { heard.add("video " + video); }
		};
		IControlListener remote = new ControlListenerProxy(listener);
		remote.onNewLocation("tv://channel/7", new EventSource("remote"));
		remote.onDisconnected(true);
		remote.onCaptionData(new Caption("Hello", 1500));
		assertEquals(List.of("at tv://channel/7 by remote", "disconnected true", "caption Hello [1500]"), heard);

		final IControlClient.Stub client = new IControlClient.Stub() {};
		IControlService service = new ControlServiceProxy(new IControlService.Stub()
		{
			public IControlClient connect() { return client; }
			public boolean hasPairedDevices() { return true; }
		});
		IBinder connected = service.connect().asBinder();
		assertSame(client, connected);
		assertTrue(service.hasPairedDevices());
	}
}
