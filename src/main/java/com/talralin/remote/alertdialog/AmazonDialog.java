/*
 * Gives the Amazon wording to the play-choice dialog in ProgramFormatDialog. When the user picks
 * the TV button, it flings the TV URL stored by show() to the remote device.
 */
package com.talralin.remote.alertdialog;

import android.content.Context;

import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.RemoteDeviceManager;

/**
 * Displays an alert dialog for an Amazon program
 *
 */
public class AmazonDialog extends ProgramFormatDialog {

    /**
     * Constructor
     * @param context The app context
     */
    public AmazonDialog(final Context context) {
        super(context);             
    }

    @Override
    protected void playOnTV() {
        // When no remote manager is available, the TV choice sends nothing and the dialog simply
        // closes.
        final RemoteDeviceManager remoteManager = BtvUtils.getRemoteManager(this.mContext);
        if  (remoteManager != null) {
            remoteManager.flingUrlToDevice(this.mGoogleTvUrl);
        }
    }

    @Override
    protected String getFullMessage() {
        return "Would you like to view this Amazon program on this device or on your TV?";
    }

    @Override
    protected String getTVMessage() {
        return "Would you like to view this Amazon program on your TV?";
    }
}
