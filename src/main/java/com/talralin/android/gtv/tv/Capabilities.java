package com.talralin.android.gtv.tv;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capability data kept in a Bundle, which is parcelled as a single value.
 */
public class Capabilities implements Parcelable {

    private Bundle mDeviceCapabilities;

    /**
     * Bundle keys for the extra data that some capabilities carry.
     */
    static final String EXTRA_BOUND_PORT = "bound_port";
    static final String EXTRA_VOD_TYPE = "vod_type";

    /**
     * Describes the various capabilities a Device Application might have.
     */
    public enum Capability {

        HAS_CHANNEL_EDITOR,

        HAS_VOD(EXTRA_VOD_TYPE),

        IS_PROXY,

        /**
         * Whether the Application is installed on the TV (as opposed to a
         * mobile device).
         */
        IS_INTERNAL,

        IS_BOUND_TO_PORT(EXTRA_BOUND_PORT),

        IS_PASSTHROUGH_ONLY,

        /**
         * True if the device can become a default device.
         */
        CAN_BE_DEFAULT,

        /**
         * True if this device can be disconnected from the Application.
         */
        CAN_DISCONNECT,

        HAS_CHANNEL_LINEUP,

        /**
         * Indicates that this device provides a Channel Line-up.
         */
        PROVIDES_CHANNEL_LINEUP;

        /**
         * Null for capabilities without extra data; hasExtraKey tests for this.
         */
        private final String mExtraKey;

        Capability() {
            mExtraKey = null;
        }

        Capability(String extraKey) {
            mExtraKey = extraKey;
        }

        boolean hasExtraKey() {
            return mExtraKey != null;
        }

        String getExtraKey() {
            return mExtraKey;
        }

        /**
         * Matches constant names without regard to case, so "has_vod" finds HAS_VOD. Returns null
         * when nothing matches, including for a null name.
         */
        static Capability findCapability(String name) {
            for (Capability capability : Capability.values()) {
                if (capability.name().equalsIgnoreCase(name))
                    return capability;
            }
            return null;
        }
    }

    public Capabilities() {
        mDeviceCapabilities = new Bundle();
    }

    private Capabilities(Parcel source) {
        // Must read exactly the one Bundle that writeToParcel writes.
        mDeviceCapabilities = source.readBundle();
    }

    public JSONObject getAsJsonObject() throws JSONException {
        JSONObject object = new JSONObject();
        // Each capability's own value, and its extra data when it has some; other keys are left out.
        for (String key : mDeviceCapabilities.keySet()) {
            Capability capability = Capability.findCapability(key);
            if (capability != null) {
                object.put(capability.name(), mDeviceCapabilities.get(key));
                if (capability.hasExtraKey()) {
                    object.put(capability.getExtraKey(), mDeviceCapabilities.get(capability.getExtraKey()));
                }
            }
        }
        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeBundle(mDeviceCapabilities);
    }

    public static final Parcelable.Creator<Capabilities> CREATOR = new Parcelable.Creator<Capabilities>() {

        @Override
        public Capabilities createFromParcel(Parcel source) {
            return new Capabilities(source);
        }

        @Override
        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }
    };
}
