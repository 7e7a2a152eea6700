package com.talralin.android.mobile.ui.socialnetwork;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talralin.android.mobile.ui.metadata.MetadataTestCase;
import com.talralin.android.mobile.ui.socialnetwork.netflix.NetFlix;
import com.talralin.android.mobile.ui.socialnetwork.twitter.TwitterApp;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;

import oauth.OAuthServer;

/**
 * The social screens with the OAuth stand-in on a free loopback port as Twitter and Netflix, and
 * the demo user signed in to the backend stand-in.
 */
public abstract class SocialTestCase extends MetadataTestCase
{
	protected OAuthServer oauth;

	@Before
	public void startOAuth() throws Exception
	{
		oauth = OAuthServer.start(0);
		System.setProperty(TwitterApp.URL_PROPERTY, "http://127.0.0.1:" + oauth.port() + "/");
		System.setProperty(NetFlix.URL_PROPERTY, "http://127.0.0.1:" + oauth.port() + "/");
	}

	@After
	public void stopOAuth()
	{
		oauth.stop();
	}

	/**
	 * The browser's part in the dialog showing a sign-in page: opens the page its WebView loads and
	 * hands where the page sends it to the WebView's client.
	 */
	protected static void signInOnPage(Dialog dialog) throws Exception
	{
		WebView web = webView(dialog.getWindow().getDecorView());
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
	}

	private static WebView webView(View view)
	{
		if (view instanceof WebView)
		{
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
