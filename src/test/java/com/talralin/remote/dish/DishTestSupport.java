package com.talralin.remote.dish;

import static org.junit.Assert.fail;

import android.content.Context;

import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDataType;
import com.talralin.remote.discovery.Device;
import com.talralin.remote.discovery.DeviceListener;
import com.talralin.remote.discovery.DeviceType;
import com.talralin.remote.discovery.DiscoveryManager;
import com.talralin.remote.model.Channel;
import com.talralin.remote.model.Recording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import dish.DishReceiver;

/** Test helpers: finding the receiver stand-in, pairing with it, waiting. */
public class DishTestSupport
{
	/** The DISH device that discovery reports, as DishRemoteStub and DishUploaderService search. */
	public static Device find(Context context) throws Exception
	{
		final Device[] found = new Device[1];
		DiscoveryManager discovery = new DiscoveryManager(context, new DiscoveryManager.DiscoveryListener()
		{
			public void onError(Exception ex, DeviceListener listener)
			{
			}

			public void onDeviceFound(NetworkDevice device)
			{
			}

			public void onDeviceFound(Device device)
			{
				found[0] = device;
			}
		});
		discovery.start(new DeviceType[] { DeviceType.Dish });
		await(() -> found[0] != null);
		discovery.stop();
		return found[0];
	}

	/** The pairing key store over the TV app's two providers. */
	public static RemoteKeyManagerV1 keyManager(Context context)
	{
		RemoteKeyManagerV1 keyManager = new RemoteKeyManagerV1(GTVPrivateKeyProvider.CONTENT_URI, GTVTrustedCertificateProvider.CONTENT_URI);
		keyManager.setContentResolver(context.getContentResolver());
		return keyManager;
	}

	/** Finds and pairs the receiver with the code it shows, then lets go of it. */
	public static void pair(Context context, DishReceiver receiver) throws Exception
	{
		Events events = new Events();
		DishRemote remote = new DishRemote(context, find(context), events, keyManager(context));
		remote.connect();
		await(() -> events.names.contains("secretRequired") && receiver.shownCode() != null);
		remote.setSecret(receiver.shownCode());
		await(() -> events.names.contains("onRemoteReady"));
		remote.disconnect();
	}

	public static void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 400; i++)
		{
			if (condition.call())
			{
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not met");
	}

	/** Records the names of the callbacks a device makes, and what the last ones carried. */
	public static class Events implements NetworkDevice.NetworkDeviceListener
	{
		public final List<String> names = Collections.synchronizedList(new ArrayList<String>());
		public volatile Exception error;

		public void onRemoteData(NetworkDevice device, RemoteDataType type, String data)
		{
			names.add("onRemoteData");
		}

		public void secretRequired(NetworkDevice device)
		{
			names.add("secretRequired");
		}

		public void onError(NetworkDevice device, Exception e)
		{
			error = e;
			names.add("onError");
		}

		public void onFlingResult(NetworkDevice device, int code)
		{
		}

		public void onGetChannels(NetworkDevice device, List<Channel> channels)
		{
			names.add("onGetChannels");
		}

		public void onGetRecordings(NetworkDevice device, List<Recording> recordings)
		{
			names.add("onGetRecordings");
		}

		public void onRecordingsAdded(NetworkDevice device, List<Recording> recordings)
		{
		}

		public void onRecordingsDeleted(NetworkDevice device, List<Recording> recordings)
		{
		}

		public void onRemoteReady(NetworkDevice device)
		{
			names.add("onRemoteReady");
		}

		public void onRemotePaired(NetworkDevice device)
		{
			names.add("onRemotePaired");
		}
	}
}
