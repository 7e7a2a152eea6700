package com.talralin.android.gtv.tv;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video input of the TV, as the device list service reports it (transaction 2): its name, the
 * URI that plays it, and whether it is hidden from the user.
 */
public class VideoPort implements Parcelable {

    private final String mName;
    private final Uri mVideoUri;
    private final boolean mHidden;

    public VideoPort(String name, Uri videoUri, boolean hidden) {
        mName = name;
        mVideoUri = videoUri;
        mHidden = hidden;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: name, URI string, hidden flag.
     */
    private VideoPort(Parcel source) {
        mName = source.readString();
        String uri = source.readString();
        mVideoUri = uri != null ? Uri.parse(uri) : null;
        mHidden = source.readInt() != 0;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public Uri getVideoUri() {
        return mVideoUri;
    }

    @Override
    public String toString() {
        return String.format("VideoPort %s %s%s", mName, mVideoUri, mHidden ? " (hidden)" : "");
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mVideoUri != null ? mVideoUri.toString() : null);
        dest.writeInt(mHidden ? 1 : 0);
    }

    public static final Parcelable.Creator<VideoPort> CREATOR = new Parcelable.Creator<VideoPort>() {

        @Override
        public VideoPort createFromParcel(Parcel source) {
            return new VideoPort(source);
        }

        @Override
        public VideoPort[] newArray(int size) {
            return new VideoPort[size];
        }
    };
}
