/*
 * Gives the Internet-video wording to the play-choice dialog in ProgramFormatDialog. When the TV
 * button is clicked, it flings the TV URL that show() stored to the remote device.
 */
package com.talralin.remote.alertdialog;

import android.content.Context;

import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.RemoteDeviceManager;

/**
 * Displays an alert dialog for an Internet video 
 *
 */
public class InternetVideoDialog extends ProgramFormatDialog {

    public InternetVideoDialog(Context context) {
        super(context);
    }

    @Override
    protected void playOnTV() {
        final RemoteDeviceManager remoteManager = BtvUtils.getRemoteManager(this.mContext);
        // A null manager means the TV choice does nothing beyond closing the dialog.
        if  (remoteManager != null) {
            remoteManager.flingUrlToDevice(this.mGoogleTvUrl);
        }
    }

    @Override
    protected String getFullMessage() {
        return "Would you like to view this Internet video on this device or on your TV?";
    }

    @Override
    protected String getTVMessage() {
        return "Would you like to view this Internet video on your TV?";
    }
}
