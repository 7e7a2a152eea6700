/*
 * Shows or hides the three volume buttons of the gesture remote according to whether the active
 * device supports volume control; the base class calls hideWhichButtons from onCreateView once the
 * button fields have been found.
 */
package com.talralin.android.mobile.ui.remote;

import android.view.View;

import com.talralin.android.logging.Logger;
import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDeviceManager;
import com.talralin.remote.RemoteManagerListener;

public class GenericGestureRemoteFragment extends GestureRemoteFragment {
    public GenericGestureRemoteFragment() {
        super();
    }

    public GenericGestureRemoteFragment(RemoteManagerListener listener) {
        super(listener);
    }

    @Override
    protected void hideWhichButtons() {
        // When there is no manager or no active device, the buttons are left as the layout made
        // them.
        RemoteDeviceManager remoteManager = BtvUtils.getRemoteManager(null);

        if (remoteManager != null) {
            NetworkDevice activeDevice = remoteManager.get_activeDevice();
            if (activeDevice != null) {
                // Each of the three buttons is set both ways, so a fragment built for a device
                // with volume control shows them again.
                if (!activeDevice.supportsVolumeControl()) {
                    Logger.Log.v(LOG_TAG, "Disable volume");
                    mVolumeDownButton.setVisibility(View.GONE);
                    mVolumeUpButton.setVisibility(View.GONE);
                    mVolumeMuteButton.setVisibility(View.GONE);
                } else {
                    Logger.Log.v(LOG_TAG, "Enable volume");
                    mVolumeDownButton.setVisibility(View.VISIBLE);
                    mVolumeUpButton.setVisibility(View.VISIBLE);
                    mVolumeMuteButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
