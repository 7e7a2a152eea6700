package com.att.uverseconnected;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class UVCTuneToURLCommand.
 */
public final class UVCTuneToURLCommand extends UVCBaseCommand {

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
			// The whole URL is form-encoded, so its own & and = cannot split the args string.
			// Spaces become +.
			RetVal = URLEncoder.encode(urlIsWithoutPercents, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Error encoding URL for Open Command: ", e);
		}

		return RetVal;

	}

	/**
	 * Instantiates a new uVC tune to url command.
	 */
	public UVCTuneToURLCommand(String url) {
		this.ignoreResult = true;
		parameters.put("command", "tune");
		parameters.put("args", "s=" + UrlToUtf8(url) + "&type=url");
	}

}
