package com.talralin.remote;

/**
 * <code>OnDeviceSelectedListener</code> receives the result of a device selection.
 */
public interface OnDeviceSelectedListener {
    /**
     * Called when a device has been selected.
     * @param deviceId device identifier
     */
    public void onDeviceSelected(String deviceId);

    /**
     * Called when the device selection was paused before a device was selected.
     */
    public void onDeviceSelectionPaused();
}
