/*
 * Asks whether to play a selection on this device or on the remote TV, using an AlertDialog whose
 * button clicks come back to this object. show() stores both URLs and picks the buttons according
 * to whether any activity can view the device URL. onClick then either opens the device URL or
 * calls the subclass's playOnTV. Subclasses supply only the two messages and the TV action, and
 * they read mGoogleTvUrl, so show() must run before any click is handled.
 */
package com.talralin.remote.alertdialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.talralin.android.utility.TextHelpers;
import com.talralin.remote.Logger;

import java.util.List;

/**
 * Abstract class that requires implementation of methods for displaying UI text
 * and providing access to playing things on remote
 *
 */
abstract class ProgramFormatDialog implements OnClickListener {

    private static final String LOG_TAG = NetflixDialog.class.getName();
    protected Context mContext;    
    /**
     * Overwritten on every show() call and read later by onClick and playOnTV. A second show()
     * therefore changes the URLs that an earlier open dialog will use, since both dialogs share
     * this listener.
     */
    protected String mDeviceUrl, mGoogleTvUrl;
   
    public ProgramFormatDialog(Context context) {
        mContext = context;
    }

    /**
     * Shows the dialog for user play options: play on remote or play on device if possible
     * @param deviceUrl The URL at which this media can be played on the device
     * @param googleTvUrl The URL at which this media can be played on the remote TV
     */
    public void show(String deviceUrl, String googleTvUrl)
    {
      Logger.Log.v(LOG_TAG, "show(%s,%s)", deviceUrl, googleTvUrl);

      mDeviceUrl = deviceUrl;
      mGoogleTvUrl = googleTvUrl;
      
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

      // Set the message based on whether the URL can be played on the device
      if (isPlayableOnDevice(mDeviceUrl)) {
          dialogBuilder.setMessage(getFullMessage());
          dialogBuilder.setPositiveButton("Play on Device", this);
          dialogBuilder.setNeutralButton("Play on TV", this);
      }
      else {
          dialogBuilder.setMessage(getTVMessage());
          // The neutral button is the one that plays on the TV; the positive one opens the device URL.
          dialogBuilder.setNeutralButton("Play on TV", this);
      }

      // Cancel is added in both layouts. onClick has no case for it, so clicking it only closes
      // the dialog.
      dialogBuilder.setNegativeButton("Cancel", this);
      dialogBuilder.create().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Logger.Log.v(LOG_TAG, "onClick %d", which);
                
        switch (which)
        {
        case AlertDialog.BUTTON_POSITIVE:
            if (!TextHelpers.isNullOrEmpty(mDeviceUrl)) {
                final Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setData(Uri.parse(mDeviceUrl));

                // If no activity can handle the URL when the click arrives, startActivity throws
                // and the failure is only logged.
                try {
                    mContext.startActivity(i);
                }
                catch (ActivityNotFoundException anfe) {
                    com.talralin.android.logging.Logger.Log.logException(LOG_TAG, anfe);
                }
            }
            break;
        case AlertDialog.BUTTON_NEUTRAL :
            playOnTV();
            break;
        }
     }

    private boolean isPlayableOnDevice(String url)
    {
        if (TextHelpers.isNullOrEmpty(url)) {
            return false;
        }
        final Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        // This parses mDeviceUrl rather than url; show() assigns the field before calling here, so
        // both hold the same value.
        i.setData(Uri.parse(mDeviceUrl));
    
        // MATCH_DEFAULT_ONLY limits the results to activities that startActivity in onClick can
        // reach, so an empty list means the device button is left out.
        List<ResolveInfo> info = mContext.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isPlayable = !info.isEmpty();
        
        return isPlayable;
    }
    
    /**
     * The message to show the user if the selection is playable on this device and the remote
     */
    protected abstract String getFullMessage();
    
    /**
     * The message to show if this selection is only playable on the remote TV
     */
    protected abstract String getTVMessage();
    
    /**
     * The action to take to play to TV
     */
    protected abstract void playOnTV();
}
