/*
 * Mutable holder for one free video-on-demand program, with its id, title, description, duration,
 * price in cents, authorization, device, start time and event attributes. Static helpers decide
 * whether a TV URI names such a program and whether a purchase is still valid. isFvodPurchased
 * works either from an encoded duration value directly or from a duration looked up through a
 * ContentResolver, and the resolver overload passes its value to the int overload.
 */
package com.talralin.remote.dish.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.talralin.remote.dish.utils.DataUtils;

public final class FvodItem {

    /**
     * Values at or below this are never treated as a purchase, so isFvodPurchased rejects them
     * before decoding any time.
     */
    private static final int FVOD_DURATION_BOUNDARY = 1000;
    private static final int FVOD_DEFAULT_PURCHASE_HOURS = 24;

    /**
     * Query parameter names and values for FVOD TV URIs; isFvodUri checks the same dishVodType and
     * fvod strings as literals.
     */
    public static final String QUERY_PARAMETER_CURRENCY = "currency";
    public static final String QUERY_PARAMETER_PRICE = "price";
    public static final String QUERY_PARAMETER_DISH_VOD_TYPE = "dishVodType";
    public static final String QUERY_PARAMETER_DISH_VOD_TYPE_FVOD = "fvod";
    public static final String VALUE_CURRENCY_USD = "usd";

    private int mProgramId;
    private String mTitle;
    private String mDescription;
    private int mDuration;
    private int mCostCents;
    private boolean mAuthorized;
    private String mDeviceId;
    private long mStartTime;
    private int mEventAttributes;

    public void setProgramId(final int id) {
        this.mProgramId = id;
    }

    public int getProgramId() {
        return mProgramId;
    }

    public void setTitle(final String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDescription(final String description) {
        this.mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setCostCents(final int costCents) {
        this.mCostCents = costCents;
    }

    public int getCostCents() {
        return mCostCents;
    }

    public void setDuration(final int duration) {
        this.mDuration = duration;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setAuthorized(final boolean isAuthorized) {
        this.mAuthorized = isAuthorized;
    }

    public boolean isAuthorized() {
        return mAuthorized;
    }

    public void setDeviceId(final String deviceId) {
        this.mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setStartTime(final long startTime) {
        this.mStartTime = startTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public int getEventAttributes() {
        return mEventAttributes;
    }

    public void setEventAttributes(final int eventAttributes) {
        this.mEventAttributes = eventAttributes;
    }

    public ContentValues asContentValues() {
        throw new UnsupportedOperationException("Missing StreamsColumns values");
    }

    public static boolean isFvodUri(final Uri tvUri) {
        // A URI without a dishVodType parameter returns null here and so is not FVOD; the match is
        // case-sensitive, so FVOD does not match.
        return "fvod".equals(tvUri.getQueryParameter(
                "dishVodType"));
    }

    public static boolean isFvodPurchased(final ContentResolver cr, final Uri vodUri) {
        int duration = getFvodDuration(cr, vodUri);
        // Reads the stored duration value, then applies the same rule as the int overload.
        return isFvodPurchased(duration);
    }

    public static boolean isFvodPurchased(final int duration) {

        // Purchased only while the duration value is above 1000 and the time DataUtils decodes
        // from it is still ahead of the current time; once that time passes the result turns
        // false.
        return duration > FVOD_DURATION_BOUNDARY
                && System.currentTimeMillis() < DataUtils.getTimeFromIntegerEncodedTime(duration);
    }

    public static void setFvodPurchased(final ContentResolver cr, final String deviceId,
            final Uri vodUri, final boolean isPurchased) {
        throw new UnsupportedOperationException("Missing StreamsColumns");
    }

    private static int getFvodDuration(final ContentResolver cr, final Uri vodUri) {
        throw new UnsupportedOperationException("Missing StreamsColumns");
    }

    public String getTvUrl() {
        throw new UnsupportedOperationException("Missing TvUriUtils");
    }

    private String getSubName() {
        return "FVOD";
    }
}
