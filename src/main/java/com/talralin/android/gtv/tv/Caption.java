package com.talralin.android.gtv.tv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Caption text paired with a millisecond position on the media stream timeline.
 */
public class Caption implements Parcelable {

    private final String mContent;
    private final long mTimestamp;

    /**
     * Constructs a Caption.
     * 
     * @param content Text content of the subtitle to be shown.
     * @param timestamp Millisecond time index in the media stream that this
     *            subtitle should be displayed.
     */
    public Caption(String content, long timestamp) {
        mContent = content;
        mTimestamp = timestamp;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: the string first, then the long.
     */
    private Caption(Parcel source) {
        mContent = source.readString();
        mTimestamp = source.readLong();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * @return Caption content.
     */
    public String getText() {
        return mContent;
    }

    /**
     * @return Millisecond time index on media stream timeline when this caption
     *         should be displayed.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public String toString() {
        // For example, text "Hello" at 1500 ms gives "Hello [1500]".
        return new StringBuilder().append(mContent).append(" [").append(mTimestamp).append("]").toString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mContent);
        dest.writeLong(mTimestamp);
    }

    public static final Parcelable.Creator<Caption> CREATOR = new Parcelable.Creator<Caption>() {

        @Override
        public Caption createFromParcel(Parcel source) {
            return new Caption(source);
        }

        @Override
        public Caption[] newArray(int size) {
            return new Caption[size];
        }
    };

}
