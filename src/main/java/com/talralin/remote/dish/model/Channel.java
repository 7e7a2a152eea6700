/*
 * Mutable holder for one channel's number, name, display strings, HD and manual flags, attribute
 * bits and owning device, filled through setters. getHd and getManuallyAdded return the same flags
 * as isHd and setManualLocalChannel, boxed as Boolean. The static getChannelNumber reads the
 * channel number from a TV URI's query string instead of from an instance.
 */
package com.talralin.remote.dish.model;

import android.content.ContentValues;
import android.net.Uri;

public final class Channel {

    /**
     * Attribute bit that isUnauthorized tests.
     */
    private static final int MM_IP_SVC_NOT_AUTHORIZED = 0x20;
    private boolean mHd;
    private boolean mManualLocalChannel;

    private int mAttributes;
    private int mChannelNumber;
    private String mChannelName;
    private String mVisibleChannelNumber;

    private String mMajorString;
    private String mMinorString;
    /**
     * Stored as a plain Object, so this class places no type on the device.
     */
    private Object mDevice;

    public void setChannelNumber(final int channelNumber) {
        this.mChannelNumber = channelNumber;
    }

    public int getChannelNumber() {
        return mChannelNumber;
    }

    public void setChannelName(final String channelName) {
        this.mChannelName = channelName;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public void setAttributes(final int attributes) {
        this.mAttributes = attributes;
    }

    public int getAttributes() {
        return mAttributes;
    }

    public void setHd(final boolean isHd) {
        this.mHd = isHd;
    }

    public boolean isHd() {
        return mHd;
    }

    public void setVisibleChannelNumber(final String visibleChannelNumber) {
        this.mVisibleChannelNumber = visibleChannelNumber;
    }

    public String getVisibleChannelNumber() {
        return mVisibleChannelNumber;
    }

    public void setMajorString(final String majorString) {
        this.mMajorString = majorString;
    }

    public String getMajorString() {
        return mMajorString;
    }

    public void setMinorString(final String minorString) {
        this.mMinorString = minorString;
    }

    public String getMinorString() {
        return mMinorString;
    }

    public void setManualLocalChannel(final boolean manuallyAdded) {
        this.mManualLocalChannel = manuallyAdded;
    }

    private boolean isManualLocalChannel() {
        return mManualLocalChannel;
    }

    public void setDevice(final Object device) {
        this.mDevice = device;
    }

    /**
     * Boxes mHd; never null because it comes from a primitive field.
     */
    public Boolean getHd() {
        return mHd;
    }

    public Boolean getManuallyAdded() {
        return mManualLocalChannel;
    }

    public String getTvUrl() {
        throw new UnsupportedOperationException("missing TvUriUtils class");
    }

    /**
     * Returns null when the URI has no channelNumber query parameter.
     */
    public static String getChannelNumber(final Uri tvUri) {
        return tvUri.getQueryParameter("channelNumber");
    }

    public ContentValues asContentValues() {
        throw new UnsupportedOperationException("missing StreamsColumns");
    }

    private boolean isUnauthorized() {
        // Tests only the authorization bit: attributes 0x21 has bit 0x20 set and gives true, 0x01
        // gives false.
        return (mAttributes & MM_IP_SVC_NOT_AUTHORIZED) != 0;
    }
}
