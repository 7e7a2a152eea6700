package com.talralin.mobile.remote.tivo;

import android.content.Context;
import android.util.Xml;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Recording;
import com.talralin.android.mobile.R;
import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.InsecureSocketFactory;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A TiVo's Now Playing listing, read over HTTPS with digest authentication (user "tivo", the Media
 * Access Key as password). Its recordings are handed on for the backend's DVR list.
 */
public class TiVoContainer
{
	private static final String LOG_TAG = TiVoContainer.class.getSimpleName();
	private static final int TIMEOUT_MILLIS = 10000;

	public Context _context;
	private String _password;
	private String _deviceName;
	private String _uploadTimeKey;
	private ArrayList<TiVoItem> _items = new ArrayList<TiVoItem>();

	public void setPassword(String password)
	{
		_password = password;
	}

	public void setDeviceName(String deviceName)
	{
		_deviceName = deviceName;
	}

	public void setUploadTimeKey(String uploadTimeKey)
	{
		_uploadTimeKey = uploadTimeKey;
	}

	/**
	 * Reads the listing at url and hands its recordings on.
	 * @return true when the listing was read
	 */
	public Boolean loadFromUrl(URL url)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MILLIS);
		// A TiVo serves a certificate of its own.
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new InsecureSocketFactory(), 443));
		client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("tivo", _password));
		try
		{
			// In simulator mode the TiVo is the one on this machine, at the tivo_https_port setting.
			if (BtvUtils.useRemoteSimulators() && _context != null && url.getPort() == -1)
			{
				url = new URL(url.getProtocol(), url.getHost(), _context.getResources().getInteger(R.integer.tivo_https_port), url.getFile());
			}
			HttpResponse response = client.execute(new HttpGet(url.toString()));
			int status = response.getStatusLine().getStatusCode();
			if (status != 200)
			{
				Logger.Log.v(LOG_TAG, "loadFromUrl: %s answered %d", url, status);
				return false;
			}
			InputStream content = response.getEntity().getContent();
			try
			{
				readXml(content);
			}
			finally
			{
				content.close();
			}
		}
		catch (IOException e)
		{
			Logger.Log.v(LOG_TAG, "loadFromUrl: %s failed: %s", url, e);
			return false;
		}
		catch (XmlPullParserException e)
		{
			Logger.Log.v(LOG_TAG, "loadFromUrl: %s is not a listing: %s", url, e);
			return false;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		uploadRecordings();
		return true;
	}

	private void readXml(InputStream content) throws XmlPullParserException, IOException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, null);
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
		{
			if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Item"))
			{
				TiVoItem item = new TiVoItem();
				if (item.readXml(parser))
				{
					_items.add(item);
				}
			}
		}
	}

	/**
	 * The ids of the programs of all items read.
	 */
	public ArrayList<String> programIds()
	{
		ArrayList<String> result = new ArrayList<String>();
		for (TiVoItem item : _items)
		{
			result.addAll(item.programIds());
		}
		return result;
	}

	/**
	 * Hands on the recorded shows (not folders, not TiVo Suggestions) and notes the time under the
	 * upload-time key, which TiVoDevice.getRecordings reads for its 30-minute rule.
	 */
	private void uploadRecordings()
	{
		ArrayList<Recording> recordings = new ArrayList<Recording>();
		for (TiVoItem item : _items)
		{
			if (!item.isFolder && item.isVideo() && !item.isTiVoSuggestion())
			{
				recordings.add(item.toRecording());
			}
		}
		Logger.Log.v(LOG_TAG, "%d recordings of %s to upload", recordings.size(), _deviceName);
		// The whole list replaces the device's recordings on the backend, as the DISH uploader does.
		TalraLinClient.getInstance().replaceDVRs(_deviceName, recordings, ProgramFormat.Type.TiVo)
				.beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>());
		if (_context != null && _uploadTimeKey != null)
		{
			_context.getSharedPreferences(NetworkDevice.DEVICE_INFO, Context.MODE_PRIVATE).edit()
					.putLong(_uploadTimeKey, System.currentTimeMillis()).commit();
		}
	}
}
