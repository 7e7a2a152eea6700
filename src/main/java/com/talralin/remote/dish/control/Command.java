/*
 * Holds the target device id and two delivery flags shared by every command; all three are set by
 * the constructors only. The shorter constructors chain to the full one, leaving
 * suppressNotification and droppable false when omitted.
 */
package com.talralin.remote.dish.control;

public abstract class Command {

    private final String mDeviceId;
    private final boolean mSuppressNotification;
    private boolean mDroppable;

    public Command(final String deviceId) {
        this(deviceId, false);
    }

    public Command(final String deviceId, final boolean suppressNotification) {
        this(deviceId, suppressNotification, false);
    }

    /**
     * Command constructor with specification as to whether it's droppable and whether
     * notification should be suppressed.
     */
    public Command(final String deviceId, final boolean suppressNotification,
            final boolean droppable) {
        mDeviceId = deviceId;
        mSuppressNotification = suppressNotification;
        mDroppable = droppable;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public boolean isNotificationSuppressed() {
        return mSuppressNotification;
    }

    public boolean isDroppable() {
        return mDroppable;
    }
}
