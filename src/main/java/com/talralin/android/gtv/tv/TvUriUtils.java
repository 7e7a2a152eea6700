/*
 * Builds and parses URIs with the "tv" scheme. The authority picks the kind of target: channel,
 * dvr, vod, program or passthrough. Query parameters carry the device, channel, recording, program
 * and time values. The builder methods produce URIs that the reader methods decode again; for
 * example, getChannelTvUriByChannelId sets directToChannel, which isDirectToChannel reads back.
 * Every method is static and works only on the Uri it is given.
 */
package com.talralin.android.gtv.tv;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public final class TvUriUtils {
    public static final String CHANNEL_NUMBER_QUERY_PARAMETER = "channelNumber";
    public static final String CHANNEL_QUERY_PARAMETER = "channel";
    public static final String DEVICE_ID_QUERY_PARAMETER = "deviceId";
    public static final String DIRECT_TO_CHANNEL_PARAMETER = "directToChannel";
    public static final String END_TIME_QUERY_PARAMETER = "endTime";
    public static final String EPG_VENDOR_ID_QUERY_PARAMETER = "epgVendorId";
    public static final String EPG_VENDOR_ROVI = "rovi";
    public static final String EPG_VENDOR_TMS = "tms";
    public static final Uri GUIDE_URI = Uri.parse("tv://guide");
    public static final String LINEUP_ID_QUERY_PARAMETER = "lineupId";
    public static final String NO_MINOR_NUMBER = "0";
    public static final String PROGRAM_ID_QUERY_PARAMETER = "programId";
    public static final String RECORDING_ID_QUERY_PARAMETER = "recordingId";
    public static final String START_TIME_QUERY_PARAMETER = "startTime";
    public static final String TV_SCHEME = "tv";
    static final String TV_SCHEME_QUALIFIED = "tv://";
    private static final String CHANNEL_AUTHORITY = "channel";
    private static final String DVR_AUTHORITY = "dvr";
    public static final Uri DVR_URI = Uri.parse("tv://dvr");
    /**
     * 300000 ms is five minutes.
     */
    private static final long DEFAULT_START_BUFFER_MS = 300000L;
    private static final int MAX_CHANNEL_NUMBER_LENGTH = 9;
    private static final String PROGRAM_AUTHORITY = "program";
    public static final Uri PASSTHROUGH_URI = Uri.parse("tv://passthrough");
    private static final String VOD_AUTHORITY = "vod";
    private static final String VOD_TYPE_QUERY_PARAMETER = "vodType";
    public static final Uri DEFAULT_ACQUISITION_URI;

    static {
        // Has no authority, so isChannel and isPassthrough are false for it, while isTvUri is
        // true.
        DEFAULT_ACQUISITION_URI = Uri.parse("tv://");
    }

    public static Uri addDeviceId(Uri uri, String deviceId) {
        // Uri is immutable, so this returns a new Uri and leaves the argument unchanged. The
        // parameter is appended, so a URI that already has deviceId ends up with two values, and
        // getDeviceId returns the first.
        return uri.buildUpon().appendQueryParameter(DEVICE_ID_QUERY_PARAMETER, deviceId).build();
    }

    /**
     * Returns the first path segment. A channel URI with no path segments returns null; any other
     * URI with no path segments throws IndexOutOfBoundsException at get(0).
     */
    public static String getChannelName(Uri uri) {
        if (isChannel(uri)) {
            List<String> segments = uri.getPathSegments();
            // A null segment list skips this check and reaches get(0) below.
            if (segments != null && segments.size() <= 0) {
                return null;
            }
        }
        return uri.getPathSegments().get(0);
    }

    public static Uri getChannelTvUri(String deviceId, String channel) {
        Uri.Builder builder = new Uri.Builder().scheme(TV_SCHEME).authority(CHANNEL_AUTHORITY);
        Uri.Builder withPath = builder.appendPath(channel);
        Uri.Builder withDevice = withPath.appendQueryParameter(DEVICE_ID_QUERY_PARAMETER, deviceId);
        return withDevice.build();
    }

    public static Uri getChannelTvUriByChannelId(String deviceId, String channelNumber) {
        Uri.Builder builder = new Uri.Builder().scheme(TV_SCHEME).authority(CHANNEL_AUTHORITY);
        Uri.Builder withChannel = builder.appendQueryParameter(CHANNEL_NUMBER_QUERY_PARAMETER, channelNumber);
        Uri.Builder withDevice = withChannel.appendQueryParameter(DEVICE_ID_QUERY_PARAMETER, deviceId);
        boolean direct = true;
        String str = Boolean.toString(direct);
        Uri.Builder withDirect = withDevice.appendQueryParameter(DIRECT_TO_CHANNEL_PARAMETER, str);
        return withDirect.build();
    }

    public static String getDeviceId(Uri uri) {
        return uri.getQueryParameter(DEVICE_ID_QUERY_PARAMETER);
    }

    public static Long getEndTimeS(Uri uri) {
        return getLongParameter(uri, END_TIME_QUERY_PARAMETER);
    }

    public static String getEventName(Uri uri) {
        String str = "";
        try {
            String encoded = uri.getQueryParameter("eventName");
            String encoding = "UTF-8";
            // getQueryParameter has already decoded percent escapes but leaves '+' alone, so
            // URLDecoder turns "Big+Game" into "Big Game". A missing parameter yields "".
            str = encoded == null ? str : URLDecoder.decode(encoded, encoding);
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    public static String getLineupId(Uri uri) {
        return uri.getQueryParameter(LINEUP_ID_QUERY_PARAMETER);
    }

    private static Long getLongParameter(Uri uri, String name) {
        String str = uri.getQueryParameter(name);
        Long value;
        // Missing or empty values skip parsing. "1700" gives 1700, while "12x" throws, is caught
        // and gives null.
        if (!TextUtils.isEmpty(str)) {
            try {
                value = Long.valueOf(Long.parseLong(str));
                return value;
            } catch (NumberFormatException e) {
            }
        }
        value = null;
        return value;
    }

    public static String getProgramId(Uri uri) {
        return uri.getQueryParameter(PROGRAM_ID_QUERY_PARAMETER);
    }

    public static Uri.Builder getProgramTvUriBuilder() {
        // Left unbuilt so the caller can add a path and parameters before calling build().
        Uri.Builder builder = new Uri.Builder().scheme(TV_SCHEME);
        Uri.Builder withAuthority = builder.authority(PROGRAM_AUTHORITY);
        return withAuthority;
    }

    public static String getRecordingId(Uri uri) {
        return uri.getQueryParameter(RECORDING_ID_QUERY_PARAMETER);
    }

    public static Uri getRecordingTvUri(String deviceId, String recordingId) {
        Uri.Builder builder = new Uri.Builder().scheme(TV_SCHEME).authority(DVR_AUTHORITY);
        Uri.Builder withRecording = builder.appendQueryParameter(RECORDING_ID_QUERY_PARAMETER, recordingId);
        Uri.Builder withDevice = withRecording.appendQueryParameter(DEVICE_ID_QUERY_PARAMETER, deviceId);
        return withDevice.build();
    }

    public static Long getStartTimeS(Uri uri) {
        return getLongParameter(uri, START_TIME_QUERY_PARAMETER);
    }

    public static Uri getVodTvUri(String deviceId, String programId) {
        // Same shape as the recording URI, but with the vod authority and a programId parameter.
        Uri.Builder builder = new Uri.Builder().scheme(TV_SCHEME).authority(VOD_AUTHORITY);
        Uri.Builder withProgram = builder.appendQueryParameter(PROGRAM_ID_QUERY_PARAMETER, programId);
        Uri.Builder withDevice = withProgram.appendQueryParameter(DEVICE_ID_QUERY_PARAMETER, deviceId);
        return withDevice.build();
    }

    public static String getVodType(Uri uri) {
        return uri.getQueryParameter(VOD_TYPE_QUERY_PARAMETER);
    }

    public static boolean isChannel(Uri uri) {
        boolean tvUri = isTvUri(uri);
        String authority = uri.getAuthority();
        // Both the scheme and the authority must match exactly, and String.equals is
        // case-sensitive.
        boolean result = tvUri && CHANNEL_AUTHORITY.equals(authority);
        return result;
    }

    public static boolean isDirectToChannel(Uri uri) {
        boolean tvUri = isTvUri(uri);
        // parseBoolean is true only for "true", ignoring case. A missing parameter gives null,
        // which parses as false.
        boolean result = tvUri && Boolean.parseBoolean(uri.getQueryParameter(DIRECT_TO_CHANNEL_PARAMETER));
        return result;
    }

    public static boolean isPassthrough(Uri uri) {
        boolean tvUri = isTvUri(uri);
        // Reads the authority from PASSTHROUGH_URI, so both values come from one constant.
        String passthroughAuthority = PASSTHROUGH_URI.getAuthority();
        String authority = uri.getAuthority();
        boolean result = tvUri && passthroughAuthority.equals(authority);
        return result;
    }

    public static boolean isTvUri(Uri uri) {
        String scheme = uri.getScheme();
        // A relative URI has a null scheme, which equals returns false for.
        boolean result = TV_SCHEME.equals(scheme);
        return result;
    }

}
