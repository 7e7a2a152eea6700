package com.talralin.android.mobile.ui.socialnetwork.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.talralin.android.logging.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A request listener that only logs failures; subclasses handle the response.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	private static final String LOG_TAG = BaseRequestListener.class.getName();

	public void onFacebookError(FacebookError e, Object state) {
		Logger.Log.logException(LOG_TAG, e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Logger.Log.logException(LOG_TAG, e);
	}

	public void onIOException(IOException e, Object state) {
		Logger.Log.logException(LOG_TAG, e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Logger.Log.logException(LOG_TAG, e);
	}
}
