// Stand-in for the old Facebook Android SDK (no registry serves it): called members only. Signing
// in needs no service: authorize grants a fresh token, valid for a day, once the main thread runs
// again, as the sign-in dialog would.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/** A Facebook session: the access token and when it expires. */
public class Facebook
{
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId)
	{
		this.appId = appId;
	}

	/** Signs in for the given permissions and reports the new token to the listener. */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				setAccessToken(appId + "-" + UUID.randomUUID());
				setAccessExpires(System.currentTimeMillis() + DAY);
				Bundle values = new Bundle();
				values.putString("access_token", accessToken);
				values.putString("expires_in", String.valueOf(DAY / 1000));
				listener.onComplete(values);
			}
		});
	}

	/** True while a token is set and has not expired. */
	public boolean isSessionValid()
	{
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Drops the session. */
	public String logout(android.content.Context context)
	{
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public void setAccessToken(String token)
	{
		accessToken = token;
	}

	public long getAccessExpires()
	{
		return accessExpires;
	}

	public void setAccessExpires(long time)
	{
		accessExpires = time;
	}

	/** Receives the outcome of authorize. */
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
