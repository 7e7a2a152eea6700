package gtvhost;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Google TV host platform, which is not here. Registered with Robolectric by
 * install(), it gives the app: the device-list service (binder call 1 lists the TV's devices,
 * call 2 its video ports), the channel-listing provider, the recorded-streams provider, and a
 * handler for tv: view intents that keeps what the TV was told to show. Its data comes from
 * stubs/servers/gtvhost/gtvhost.json.
 */
public class GoogleTvHost
{
	public static final String DEVICE_LIST_ACTION = "com.google.tv.mediadevices.BIND_DEVICE_LIST_SERVICE";
	static final String PACKAGE = "com.google.tv.mediadevices";
	static final String DESCRIPTOR = "com.google.tv.mediadevices.IDeviceListService";

	static JsonNode data;
	private static final List<Uri> shown = Collections.synchronizedList(new ArrayList<Uri>());

	/**
	 * Registers the platform's service, providers, feature and tv: handler for this application.
	 */
	public static void install(Application app) throws Exception
	{
		data = new ObjectMapper().readTree(new File("stubs/servers/gtvhost/gtvhost.json"));
		shown.clear();
		ShadowApplication shadowApp = shadowOf(app);
		// As on a device, unbinding does not report the service as disconnected.
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(DEVICE_LIST_ACTION).setPackage(PACKAGE),
			new ComponentName(PACKAGE, "DeviceListService"), new DeviceListService());
		Robolectric.setupContentProvider(ChannelListing.class, "com.google.android.tv.provider");
		Robolectric.setupContentProvider(Streams.class, "com.google.tv.mediadevices");

		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.setSystemFeature("com.google.android.tv", true);
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new android.content.pm.ActivityInfo();
		player.activityInfo.packageName = "com.google.tv.player";
		player.activityInfo.name = "TvPlayer";
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tv://")), player);
	}

	/**
	 * Handles an intent the app started: a tv: view intent is shown on the TV and kept, and true is
	 * returned; any other intent is left to the caller.
	 */
	public static boolean view(Intent intent)
	{
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null
			|| !"tv".equals(intent.getData().getScheme()))
		{
			return false;
		}
		shown.add(intent.getData());
		return true;
	}

	/** The tv: URIs shown so far, oldest first. */
	public static List<Uri> shown()
	{
		return shown;
	}

	/** The device list service: call 1 answers the devices, call 2 the video ports. */
	static class DeviceListService extends Binder
	{
		@Override
		public String getInterfaceDescriptor()
		{
			return DESCRIPTOR;
		}

		@Override
		protected boolean onTransact(int code, Parcel request, Parcel reply, int flags)
		{
			request.enforceInterface(DESCRIPTOR);
			reply.writeNoException();
			String kind = code == 1 ? "devices" : code == 2 ? "videoPorts" : null;
			if (kind == null)
			{
				return false;
			}
			reply.writeInt(data.get(kind).size());
			for (JsonNode item : data.get(kind))
			{
				// Each entry of a typed list starts with 1 (not null).
				reply.writeInt(1);
				if (code == 1)
				{
					writeDevice(reply, item);
				}
				else
				{
					reply.writeString(item.get("name").asText());
					reply.writeString(item.get("uri").asText());
					reply.writeInt(item.get("hidden").asBoolean() ? 1 : 0);
				}
			}
			return true;
		}

		/**
		 * A device as the platform writes it: package, id, label, summary, manufacturer, model,
		 * default flag and a private string. The platform's private bundle after it is left out:
		 * Device skips it by probing for strings byte by byte, which Robolectric's Parcel refuses,
		 * so the data file holds one device and nothing follows it.
		 */
		private void writeDevice(Parcel reply, JsonNode device)
		{
			for (String field : new String[] { "package", "id", "label", "summary", "manufacturer", "model" })
			{
				reply.writeString(device.get(field).asText());
			}
			reply.writeInt(device.get("default").asBoolean() ? 1 : 0);
			reply.writeString(device.get("id").asText());
		}
	}

	/**
	 * Read-only provider over a list of rows; it answers selections of the form "column = ?".
	 */
	abstract static class Listing extends ContentProvider
	{
		abstract String[] columns();

		abstract List<Object[]> rows();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			String[] columns = columns();
			int filter = -1;
			if (selection != null)
			{
				filter = java.util.Arrays.asList(columns).indexOf(selection.replace("= ?", "").trim());
				if (filter < 0)
				{
					throw new IllegalArgumentException("Unknown selection " + selection);
				}
			}
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Object[] row : rows())
			{
				if (filter < 0 || String.valueOf(row[filter]).equals(selectionArgs[0]))
				{
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			throw new UnsupportedOperationException();
		}
	}

	/** content://com.google.android.tv.provider/channel_listing: the channels the TV receives. */
	public static class ChannelListing extends Listing
	{
		String[] columns()
		{
			return new String[] { "channel_number", "callsign", "channel_name", "channel_uri" };
		}

		List<Object[]> rows()
		{
			String deviceId = data.get("devices").get(0).get("id").asText();
			List<Object[]> rows = new ArrayList<Object[]>();
			for (JsonNode c : data.get("channels"))
			{
				String number = c.get("number").asText();
				rows.add(new Object[] { number, c.get("callsign").asText(), c.get("name").asText(),
					"tv://channel/" + number + "?deviceId=" + deviceId });
			}
			return rows;
		}
	}

	/** content://com.google.tv.mediadevices/streams: the recordings the TV can play. */
	public static class Streams extends Listing
	{
		String[] columns()
		{
			return new String[] { "title", "url" };
		}

		List<Object[]> rows()
		{
			String deviceId = data.get("devices").get(0).get("id").asText();
			List<Object[]> rows = new ArrayList<Object[]>();
			for (JsonNode r : data.get("recordings"))
			{
				rows.add(new Object[] { r.get("title").asText(),
					"tv://dvr?recordingId=" + r.get("id").asText() + "&deviceId=" + deviceId });
			}
			return rows;
		}
	}
}
