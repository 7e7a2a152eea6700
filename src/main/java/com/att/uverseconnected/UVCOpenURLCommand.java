package com.att.uverseconnected;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class UVCOpenURLCommand.
 */
public final class UVCOpenURLCommand extends UVCBaseCommand {

	/** The Constant TAG. */
	private final static String TAG = "UVCTuneToURLCommand";

	/**
	 * Url to utf8.
	 * 
	 * @param Url
	 *          the url
	 * @return the string
	 */
	private static String UrlToUtf8(String Url) {

		String RetVal = null;

		// Escaped ampersands become plain ones first, so &amp; is encoded once as %26 rather than
		// as %26amp%3B.
		Pattern pattern = Pattern.compile("&amp;");
		Matcher matcher = pattern.matcher(Url);
		String urlIsWithoutPercents = matcher.replaceAll("&");

		try {
			// The whole URL is form-encoded, so its own : / & and = stay inside the one args
			// value. Spaces become +.
			RetVal = URLEncoder.encode(urlIsWithoutPercents, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Error encoding URL for Open Command: ", e);
		}

		return RetVal;

	}

	/**
	 * Instantiates a new uVC open url command.
	 */
	public UVCOpenURLCommand(String url) {
		this.ignoreResult = true;
		parameters.put("command", "open");
		parameters.put("args", "url=page:" + UrlToUtf8(url));
	}

}
