package com.talralin.remote.dish;

import android.net.Uri;

/**
 * Where the TV app's receiver keys are kept. On a Google TV this names the platform's pairing
 * provider; here it is the app's own RemotePrivateKeyProviderV1.
 */
public final class GTVPrivateKeyProvider {
	public static final Uri CONTENT_URI = RemotePrivateKeyProviderV1.CONTENT_URI;

	private GTVPrivateKeyProvider() {
	}
}
