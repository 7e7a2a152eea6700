package com.talralin.remote.dish;

import android.net.Uri;

/**
 * Where the TV app's trusted receiver certificates are kept. On a Google TV this names the
 * platform's pairing provider; here it is the app's own RemoteTrustedCertificateProviderV1.
 */
public final class GTVTrustedCertificateProvider {
	public static final Uri CONTENT_URI = RemoteTrustedCertificateProviderV1.CONTENT_URI;

	private GTVTrustedCertificateProvider() {
	}
}
