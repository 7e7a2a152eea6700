/*
 * Wraps one private SharedPreferences file holding per-device pairing flags, secure-connection
 * flags, list update times and last connection parameters, plus two global button behavior flags.
 * Each per-device value lives under a fixed prefix followed by the device id, which lets
 * getPairedDevices recover ids by scanning every key. Each setter opens an editor, writes one
 * value and commits it synchronously, so a read that follows sees the new value.
 */
package com.talralin.remote.dish.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stores and retrieves settings.
 */
public final class Settings {

    /** The name of the SharePreferences file to access. */
    public static final String PREFS_FILE_NAME = "EchostarPrefs";

    /** Specifies the time has not been set. */
    public static final long TIME_NOT_SET = -1;

    /**
     * The device id is appended to each prefix, so paired_ with id abc gives the key paired_abc.
     */
    private static final String PREF_PAIRED_KEY_PREFIX = "paired_";
    private static final String PREF_SECURE_PREFIX = "secure_";

    private static final String PREF_LAST_CONNECTION_PREFIX = "lastConnection_";

    private static final String PREF_KEY_FFWD_BEHAVIOR = "ffwd_behavior";
    private static final String PREF_KEY_REWIND_BEHAVIOR = "rewind_behavior";

    private SharedPreferences mPreferences;

    /**
     * An enum types for the different types of list time.
     */
    public enum ListDataUpdateTime {

        /** The last time channels were updated. */
        CHANNEL("lastChannelTime_"),

        /** The last time FVOD was updated. */
        FVOD("lastFvodTime_"),

        /** The last time recordings were updated. */
        RECORDING("lastRecordingTime_");

        /**
         * Prepended to the device id to form the preference key, e.g. lastChannelTime_abc for
         * CHANNEL and id abc.
         */
        private final String mPrefix;

        private ListDataUpdateTime(String prefix) {
            mPrefix = prefix;
        }

        String getPrefix() {
            return mPrefix;
        }
    }

    /**
     * Constructor.
     * @param context The {@link Context} owning the preferences to be fetched
     */
    public Settings(Context context) {
        // MODE_PRIVATE keeps the file readable only by this application's user id.
        mPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns if the device is paired or not.
     * @param id Unique key for the device
     * @return returns true if the service is paired
     */
    public boolean isPaired(String id) {
        // An absent key reads as false, so a device that was never marked is treated as unpaired.
        return mPreferences.getBoolean(getPairedKey(id), false);
    }

    /**
     * Returns if the device a secure connection or not.
     * @param id Unique key for the device
     * @return returns true if the service is using a secure connection
     */
    public boolean isSecure(String id) {
        return mPreferences.getBoolean(getSecureKey(id), false);
    }

    /**
     * Sets whether the service is paired or not.
     * @param id Unique key for the device
     * @param paired If the service is paired with this device
     */
    public void setPaired(String id, boolean paired) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(getPairedKey(id), paired);
        // commit writes the change to storage before returning; its success result is ignored.
        editor.commit();
    }

    /**
     * Sets whether the connection is secure or not.
     * @param id Unique key for the device
     * @param secure If the connection is secure or not
     */
    public void setSecure(String id, boolean secure) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(getSecureKey(id), secure);
        editor.commit();
    }

    private String getPairedKey(String id) {
        return PREF_PAIRED_KEY_PREFIX + id;
    }

    private String getSecureKey(String id) {
        return PREF_SECURE_PREFIX + id;
    }

    /**
     * Gets the devices we have paired with.
     * @return a list of devices we have paired with
     */
    public ArrayList<String> getPairedDevices() {
        ArrayList<String> returnList = new ArrayList<String>();
        String temp;
        // getAll returns every key in the file, so the prefix test is what filters out the secure,
        // time and connection entries.
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            // Values are compared through toString, so only entries whose text is true count. A
            // key paired_abc stored as false is skipped.
            if (entry.getKey().startsWith(PREF_PAIRED_KEY_PREFIX)
                    && Boolean.parseBoolean(entry.getValue().toString())) {
                // Stripping the prefix recovers the id, so paired_abc gives abc.
                temp = entry.getKey().substring(PREF_PAIRED_KEY_PREFIX.length());
                returnList.add(temp);
            }
        }
        return returnList;
    }

    /**
     * Fetches the last time the list data was updated.
     * @param type The type of list whose time you want to fetch
     * @param id Unique key for the device
     * @return The last time the data was updated
     */
    public long getListDataUpdateTime(ListDataUpdateTime type, String id) {
        // Returns TIME_NOT_SET (-1) when nothing was stored for this type and device.
        return mPreferences.getLong(getListDataUpdateTimeKey(type, id), TIME_NOT_SET);
    }

    /**
     * Sets the last time the list of data was updated.
     * @param type The type of list to update
     * @param id Unique key for the device
     * @param time The time value to set
     */
    public void setListDataUpdateTime(ListDataUpdateTime type, String id, long time) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(getListDataUpdateTimeKey(type, id), time);
        editor.commit();
    }

    private String getListDataUpdateTimeKey(ListDataUpdateTime type, String id) {
        return type.getPrefix() + id;
    }

    /**
     * Fetches the connection parameters (address, port and location) of the
     * last connected-to device.
     * @param id Unique key for the device
     * @return a string array containing the address, port, and location of the
     *  last connected-to device or null if no such value exists.
     */
    public String[] getLastConnectionParameters(String id) {
        String[] parts = null;

        // The stored form is host:port/location. It is split at the first colon and the first
        // slash, so host:8080/a/b gives host, 8080 and a/b.
        String addressString = mPreferences.getString(getLastConnectionKey(id), null);
        if (addressString != null) {
            int colonIdx = addressString.indexOf(":");
            int slashIdx = addressString.indexOf("/");

            // A missing colon or slash, or a slash before the colon, makes substring throw. The
            // method then returns null, the same as when nothing is stored.
            try {
                parts = new String[] {
                        addressString.substring(0, colonIdx),
                        addressString.substring(colonIdx + 1, slashIdx),
                        addressString.substring(slashIdx + 1)
                };
            } catch (StringIndexOutOfBoundsException e) {
                // Nothing to do as this just means that the encoded value was formatted improperly.
                // We just return a null value.
            }
        }
        return parts;
    }

    /**
     * Sets the connection parameters of the last connected-to device.
     * @param id Unique key for the device
     * @param host The address of the connected device
     * @param port The port number used for the connection
     * @param encoding The location stored after the port
     */
    public void setLastConnectionParameters(String id, String host, int port, String encoding) {
        // Builds the host:port/location form that getLastConnectionParameters splits. The port is
        // stored as decimal text and comes back as a string.
        String addressString = host + ":" + port + "/" + encoding;

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(getLastConnectionKey(id), addressString);
        editor.commit();
    }

    private String getLastConnectionKey(String id) {
        return PREF_LAST_CONNECTION_PREFIX + id;
    }

    /**
     * Gets the skip forward fast forward behavior.
     * @return true if the skip forward fast forward button is set
     * to skip forward
     */
    public boolean isSkipForwardFastForward() {
        // These two flags are global rather than per device, and each defaults to false when
        // unset.
        return mPreferences.getBoolean(PREF_KEY_FFWD_BEHAVIOR, false);
    }

    /**
     * Gets the skip back rewind behavior.
     * @return true if the skip forward back rewind button is set
     * to skip back
     */
    public boolean isSkipBackRewind() {
        return mPreferences.getBoolean(PREF_KEY_REWIND_BEHAVIOR, false);
    }

}
