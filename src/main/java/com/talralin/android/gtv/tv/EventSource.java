package com.talralin.android.gtv.tv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Names what moved the TV to a new location (for example the remote or an application), as
 * IControlListener.onNewLocation reports it.
 */
public class EventSource implements Parcelable {

    private final String mName;

    public EventSource(String name) {
        mName = name;
    }

    private EventSource(Parcel source) {
        mName = source.readString();
    }

    @Override
    public String toString() {
        return mName;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
    }

    public static final Parcelable.Creator<EventSource> CREATOR = new Parcelable.Creator<EventSource>() {

        @Override
        public EventSource createFromParcel(Parcel source) {
            return new EventSource(source);
        }

        @Override
        public EventSource[] newArray(int size) {
            return new EventSource[size];
        }
    };
}
