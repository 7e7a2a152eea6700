/*
 * Gives the YouTube wording to the play-choice dialog in ProgramFormatDialog. On a TV click, it
 * flings the TV URL saved by show() to the remote device.
 */
package com.talralin.remote.alertdialog;

import android.content.Context;

import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.RemoteDeviceManager;

/**
 * An alert dialog for showing YouTube videos 
 *
 */
public class YouTubeDialog extends ProgramFormatDialog {
    
    public YouTubeDialog(Context context) {
        super(context);
    }

    @Override
    protected void playOnTV() {
        final RemoteDeviceManager remoteManager = BtvUtils.getRemoteManager(this.mContext);
        // If BtvUtils returns no manager, the TV button sends nothing.
        if  (remoteManager != null) {
            remoteManager.flingUrlToDevice(mGoogleTvUrl);
        }
    }
    
    @Override
    protected String getFullMessage() {
        return "Would you like to view this YouTube program on this device or on your TV?";
    }

    @Override
    protected String getTVMessage() {
        return "Would you like to view this YouTube program on your TV?";
    }
}
