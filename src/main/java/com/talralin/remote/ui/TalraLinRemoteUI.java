/*
 * Declares what a remote-control screen must support: taking a new navigation bar, a manager and
 * an active device, fragment parameters, and navigation clicks.
 */
package com.talralin.remote.ui;

import android.view.View;

import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteManagerListener;

public interface TalraLinRemoteUI {

    public void updateNavigation(RemoteNavigation newNavigation);

    public void setManager(RemoteManagerListener manager);

    public void setActiveDevice(NetworkDevice toSet);

    public NetworkDevice getActiveDevice();

    public void setFragmentParams(Object params, int paramsSource);

    public boolean onNavigationClick(View view);
}
