/*
 * Holds a device assigned from outside and sends commands to it; safeSendCommand returns the
 * device's own result, or false when no device has been set.
 */
package com.talralin.android.mobile.ui.remote;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;

public class TalraLinRemoteFragment extends Fragment {
    private final static String LOG_TAG = "TalraLinRemoteFragment";
    protected NetworkDevice _activeDevice;

    public TalraLinRemoteFragment() {
        super();
    }

    public void setActiveDevice(NetworkDevice device) {
        _activeDevice = device;
    }

    public NetworkDevice getActiveDevice() {
        return _activeDevice;
    }

    @Override
    public void onCreate(Bundle savedInstanceData) {
        super.onCreate(savedInstanceData);
    }

    /**
     * Example: with no device set, any command returns false without being sent; the command and
     * the device are logged either way.
     */
    public boolean safeSendCommand(String command) {
        boolean retVal = false;
        Logger.Log.v(LOG_TAG, "safeSendCommand %s %s", command, _activeDevice);
        if (_activeDevice != null) {
            retVal = _activeDevice.sendCommand(command);
        }
        return retVal;
    }
}
