// Stand-in for the old Facebook Android SDK (no registry serves it): called members only. Requests
// run on a worker thread as in the SDK. "stream.publish" posts are kept in posts(); "me/friends"
// answers from the data file friends.json beside this file. Nothing leaves the machine.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Runs Facebook requests without blocking the caller. */
public class AsyncFacebookRunner
{
	static final String FRIENDS_FILE = "stubs/lib/com/facebook/android/friends.json";
	private static final List<Bundle> posts = new ArrayList<Bundle>();

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook)
	{
		this.facebook = facebook;
	}

	/** Signs out and reports "true". */
	public void logout(final Context context, final RequestListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				listener.onComplete(facebook.logout(context), null);
			}
		}).start();
	}

	/** A REST-style request; only "stream.publish" is known. */
	public void request(final Bundle parameters, final RequestListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				if (!facebook.isSessionValid())
				{
					listener.onFacebookError(new FacebookError("No valid session"), null);
				}
				else if ("stream.publish".equals(parameters.getString("method")))
				{
					synchronized (posts)
					{
						posts.add(new Bundle(parameters));
					}
					listener.onComplete("true", null);
				}
				else
				{
					listener.onFacebookError(new FacebookError("Unknown method " + parameters.getString("method")), null);
				}
			}
		}).start();
	}

	/** A Graph request; only "me/friends" is known. */
	public void request(final String graphPath, final RequestListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				if (!facebook.isSessionValid())
				{
					listener.onFacebookError(new FacebookError("No valid session"), null);
					return;
				}
				if (!"me/friends".equals(graphPath))
				{
					listener.onFileNotFoundException(new FileNotFoundException(graphPath), null);
					return;
				}
				try
				{
					listener.onComplete(new String(Files.readAllBytes(Paths.get(FRIENDS_FILE)), StandardCharsets.UTF_8), null);
				}
				catch (IOException e)
				{
					listener.onIOException(e, null);
				}
			}
		}).start();
	}

	/** The "stream.publish" posts sent so far. */
	public static List<Bundle> posts()
	{
		synchronized (posts)
		{
			return new ArrayList<Bundle>(posts);
		}
	}

	/** Receives the outcome of a request. */
	public interface RequestListener
	{
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
