/*
 * Gives the Netflix wording to ProgramFormatDialog. When the TV option is chosen, it flings the
 * URL stored by show() to the remote device.
 */
package com.talralin.remote.alertdialog;

import android.content.Context;

import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.RemoteDeviceManager;

/**
 * Displays an alert dialog for a Netflix program
 *
 */
public class NetflixDialog extends ProgramFormatDialog
{
  public NetflixDialog(Context context) {
    super(context);
  }

  @Override
  protected void playOnTV() {
    final RemoteDeviceManager remoteManager = BtvUtils.getRemoteManager(this.mContext);
    // Without a remote manager the TV click has no effect.
    if (remoteManager != null) {
      remoteManager.flingUrlToDevice(this.mGoogleTvUrl);
    }
  }

  @Override
  protected String getFullMessage() {
    return "Would you like to view this Netflix program on this device or on your TV?";
  }

  @Override
  protected String getTVMessage() {
    return "Would you like to view this Netflix program on your TV?";
  }
}
