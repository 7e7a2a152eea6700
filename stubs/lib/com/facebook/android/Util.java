// Stand-in for the old Facebook Android SDK (no registry serves it): called members only.
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

/** Helpers of the SDK. */
public final class Util
{
	/** Forgets the cookies of the sign-in pages. */
	public static void clearCookies(Context context)
	{
		CookieManager.getInstance().removeAllCookie();
	}
}
