/*
 * Mutable record for one IP video-on-demand update notification: its kind, program, controller and
 * download ids, title, ready flag and download percent. Type maps each kind to the integer sent on
 * the wire and back. isReadyToView combines the ready flag with the percent, so both setters
 * affect its result.
 */
package com.talralin.remote.dish.model;

/**
 * IpVod Update Notification
 *
 */
public final class IpVodUpdate {

    /**
     * Wire values run 0 to 3 in declaration order; fromWireValue depends on them staying unique.
     */
    public enum Type {
        ADD(0),
        DELETE(1),
        REORDER(2),
        DOWNLOAD_STATUS(3);
        private final int mWireValue;

        Type(final int wireValue) {
            this.mWireValue = wireValue;
        }

        public int getWireValue() {
            return mWireValue;
        }

        /** @param wireValue to get the type*/
        public static Type fromWireValue(final int wireValue) {

            // Linear scan over the four constants; an unknown value such as 4 returns null, so
            // callers must check for null before using the result.
            for (Type t : Type.values()) {
                if (t.getWireValue() == wireValue) {
                    return t;
                }
            }
            return null;
        }
    }

    private Type mType;
    private String mProgramId;
    private String mControllerId;
    private String mDownloadId;
    private String mTitle;
    private boolean mIsReadyToView;
    private int mPercent;

    public void setProgramId(final String id) {
        this.mProgramId = id;
    }

    public String getProgramId() {
        return mProgramId;
    }

    /** @param isReadyToView marking if the program is ready to view */
    public void setReadyToView(final boolean isReadyToView) {
        this.mIsReadyToView = isReadyToView;
    }

    public boolean isReadyToView() {
        // Both conditions are needed: a program flagged ready with percent still 0 reports false.
        return mIsReadyToView && mPercent > 0 ? true : false;
    }

    public void setType(final Type type) {
        this.mType = type;
    }

    public Type getType() {
        return mType;
    }

    public void setControllerId(final String id) {
        this.mControllerId = id;
    }

    public String getControllerId() {
        return mControllerId;
    }

    public void setDownloadId(final String downloadId) {
        this.mDownloadId = downloadId;
    }

    public String getDownloadId() {
        return mDownloadId;
    }

    public void setPercent(final int percent) {
        this.mPercent = percent;
    }

    public int getPercent() {
        return mPercent;
    }

    @Override
    public String toString() {
        // Leaves out controller id, title and percent, and prints the raw ready flag rather than
        // isReadyToView.
        return " type " + mType
            + " programID " + mProgramId
            + " downloadID" + mDownloadId
            + " ready to view " + mIsReadyToView;
    }

    public void setTitle(final String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

}
