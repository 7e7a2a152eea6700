/*
 * Connects the U-verse remote to the app's navigation. updateNavigation offers a single "Remote"
 * entry, and a tap on a button with that text shows a DAISDeviceFragment in the slot given by
 * setFragmentParams. No network device is tracked. setFragmentParams must run before the tap or
 * nothing is shown; a new fragment receives whatever remoteManager holds at that moment.
 */
package com.talralin.mobile.remote.uverse;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteControlManager;
import com.talralin.remote.RemoteManagerListener;
import com.talralin.remote.ui.TalraLinRemoteUI;
import com.talralin.remote.ui.RemoteNavigation;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager for the U-verse remote; it has no active network device and only shows the remote fragment.
 */
public class DAISDeviceManager  extends RemoteControlManager
                                implements TalraLinRemoteUI {


    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------

    private static final String LOG_TAG = DAISDeviceManager.class.getName();

    //-------------------------------------------------------------------------
    // TalraLinRemoteUI interface
    //-------------------------------------------------------------------------
    @Override
    public void setManager(RemoteManagerListener manager) {
        remoteManager = manager;
    }

    @Override
    public void setActiveDevice(NetworkDevice device) {
    }

    @Override
    public NetworkDevice getActiveDevice() {
        // Always null, because setActiveDevice ignores its argument.
        return null;
    }

    @Override
    public void setFragmentParams(Object remoteFragmentManager, int id) {
        // The Object is cast without a check, so anything other than a support FragmentManager
        // throws a ClassCastException here.
        fragmentManager = (FragmentManager) remoteFragmentManager;
        placementId = id;
    }

    @Override
    public boolean onNavigationClick(final View v) {
        Logger.Log.v(LOG_TAG, "onNavigationClick");
        if(v instanceof Button)
        {
            Button button = (Button)v;
            // Must equal the label added in updateNavigation; any other text makes the method
            // return false.
            if ( button.getText().equals("Remote")) {
                if(fragmentManager != null)
                {
                    Fragment uverseRemoteFragment = fragmentManager.findFragmentByTag("UVerseRemote");

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Reuses a fragment already registered under the tag; otherwise it creates one
                    // and replaces whatever occupies placementId.
                    if(uverseRemoteFragment == null) {
                        uverseRemoteFragment = new DAISDeviceFragment(remoteManager);
                        fragmentTransaction.replace(placementId, uverseRemoteFragment, "UVerseRemote");
                    }
                    else {
                        fragmentTransaction.show(uverseRemoteFragment);
                    }
                    fragmentTransaction.commit();
                }
                // Returns true even when fragmentManager is null, so the click counts as handled
                // although nothing is shown.
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateNavigation(RemoteNavigation remoteNavigation) {
        List<String> fragmentDescriptions = new ArrayList<String>();
        fragmentDescriptions.add("Remote");
        remoteNavigation.resetNavigation(true, fragmentDescriptions);
    }
}
