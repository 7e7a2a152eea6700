/*
 * Mutable holder for one recorded program: ids, titles, channel, date, duration, attribute bits,
 * download id and device. getTMSId unpacks a series-type, series-id and episode-id code from bit
 * fields of upid and needs upid to be set first. setEpisodeTitleAndDescription splits one combined
 * string into two fields, and getName joins the title and episode title back together for display.
 */
package com.talralin.remote.dish.model;

import android.content.ContentValues;
import android.text.TextUtils;

import java.math.BigInteger;

public final class Recording {

    private static final String UNKNOWN_TITLE = "Unknown";

    /*
     * PVR_ATTRIB_FVOD is currently not being used in this file.
     */
    private static final int PVR_ATTRIB_FVOD = 0x40000;
    /**
     * Attribute bit that isIpVod tests.
     */
    private static final int PVR_ATTRIB_IPVOD = 0x4000000;

    private String mId;
    private String mTitle;
    private String mEpisodeTitle;
    private String mDescription;
    private String mChannelName;
    private String mChannelNumber;
    private long mRecordingDate;

    /**
     * Stored in minutes; getDurationSeconds converts on each read.
     */
    private int mDuration; // in minutes
    private Object mDevice;
    private int mAttributes;
    private String mDownloadId;
    /**
     * Packed program id that getTMSId takes apart; it has no default, so it is null until setUpid
     * is called.
     */
    private BigInteger upid;

    public void setId(final String id) {
        this.mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setUpid(final BigInteger id) {
        this.upid = id;
    }

    public BigInteger getUpid() {
        return upid;
    }

    public String getTMSId() {
        // Drops the low 16 bits and keeps the low 64 bits of the rest; a null upid throws
        // NullPointerException here.
        long temp = this.upid.shiftRight(16).longValue();
        // Above those 16 bits sit 14 bits of episode id, then 26 bits of series id, then 2 bits of
        // series type.
        long episodeId = temp & 0x3FFF;
        temp >>= 14;
        long seriesId = temp & 0x03FFFFFF;
        temp >>= 26;
        long seriesType = temp & 0x3;
        StringBuilder sb = new StringBuilder();
        // Type 0 gives MV, 1 SP and 2 EP; type 3 adds no prefix, leaving only the digits.
        if (seriesType == 0) {
            sb.append("MV");
        } else if (seriesType == 1) {
            sb.append("SP");
        } else if (seriesType == 2) {
            sb.append("EP");
        }
        // Zero-pads the ids: type 2, series 123, episode 5 yields EP000001230005.
        sb.append(String.format("%08d", seriesId));
        sb.append(String.format("%04d", episodeId));
        return sb.toString();
    }

    public void setTitle(final String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setChannelName(final String channelName) {
        this.mChannelName = channelName;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public void setRecordingDate(final long recordingDate) {
        this.mRecordingDate = recordingDate;
    }

    public long getRecordingDate() {
        return mRecordingDate;
    }

    public void setChannelNumber(final String channelNumber) {
        this.mChannelNumber = channelNumber;
    }

    public String getChannelNumber() {
        return mChannelNumber;
    }

    /**
     * @param minutes the duration in minutes
     */
    public void setDuration(final int minutes) {
        this.mDuration = minutes;
    }

    /**
     * @return the duration in seconds
     */
    public int getDurationSeconds() {
        // 90 minutes returns 5400; the multiply is in int arithmetic.
        return mDuration * 60;
    }

    /**
     * Splits the input at the first newline into the episode title and the description,
     * both stripped of leading and trailing spaces. Without a newline, all of it is the
     * description.
     */
    public void setEpisodeTitleAndDescription(final String episodeTitleAndDescription) {

        // Null and empty input both leave the episode title and description as empty strings,
        // never null.
        if (TextUtils.isEmpty(episodeTitleAndDescription)) {
            mEpisodeTitle = "";
            mDescription = "";
        } else {
            int position = episodeTitleAndDescription.indexOf("\n");

            if (position == -1) {
                mEpisodeTitle = "";
                mDescription = episodeTitleAndDescription.trim();
            } else {
                // For Pilot, a newline, then " The start " this gives episode title Pilot and
                // description The start; input ending in the newline gives an empty description.
                mEpisodeTitle = episodeTitleAndDescription.substring(0, position).trim();
                if (episodeTitleAndDescription.length() > position) {
                    mDescription = episodeTitleAndDescription.substring(position + 1).trim();
                } else {
                    mDescription = "";
                }
            }
        }
    }

    public String getEpisodeTitle() {
        return mEpisodeTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDevice(final Object device) {
        this.mDevice = device;
    }

    public Object getDevice() {
        return mDevice;
    }

    public String getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(final String downloadId) {
        this.mDownloadId = downloadId;
    }

    public void setAttributes(final int attributes) {
        this.mAttributes = attributes;
    }

    public int getAttributes() {
        return mAttributes;
    }

    private String getSubName() {
        return mChannelName;
    }

    private boolean isIpVod() {
        // True when bit 0x4000000 is set in the attributes.
        return (mAttributes & PVR_ATTRIB_IPVOD) != 0;
    }

    private String getName() {
        StringBuilder name = new StringBuilder();
        // An empty or null title becomes Unknown; with episode title Pilot the name is "Unknown -
        // Pilot", and without one just the title.
        if (!TextUtils.isEmpty(mTitle)) {
            name.append(mTitle);
        } else {
            name.append(UNKNOWN_TITLE);
        }

        if (!TextUtils.isEmpty(mEpisodeTitle)) {
            name.append(" - ");
            name.append(mEpisodeTitle);
        }

        return name.toString();
    }

    public String getTvUrl() {
        throw new UnsupportedOperationException("Missing TvUriUtils");
    }

    public ContentValues asContentValues() {
        throw new UnsupportedOperationException("Missing SteramsColumns");
    }
}
