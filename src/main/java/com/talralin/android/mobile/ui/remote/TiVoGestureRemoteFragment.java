/*
 * Gesture remote for TiVo devices that hides the volume up, volume down and mute buttons by
 * overriding hideWhichButtons, and leaves the rest of GestureRemoteFragment unchanged.
 */
package com.talralin.android.mobile.ui.remote;

import android.view.View;

import com.talralin.remote.RemoteManagerListener;

/**
 * Gesture remote fragment for TiVo devices; hides the volume buttons.
 * 
 */
public class TiVoGestureRemoteFragment extends GestureRemoteFragment
{
      //constructors
      public TiVoGestureRemoteFragment()
      {
            super();
      }
      
      //constructors
      public TiVoGestureRemoteFragment(RemoteManagerListener remoteListener)
      {
            super(remoteListener);
      }

      @Override
      protected void hideWhichButtons()
      {
            // GONE rather than INVISIBLE, so the three buttons also take up no space in the
            // layout.
            mVolumeUpButton.setVisibility(View.GONE);
            mVolumeUpButton.invalidate();
            mVolumeDownButton.setVisibility(View.GONE);
            mVolumeDownButton.invalidate();
            mVolumeMuteButton.setVisibility(View.GONE);
            mVolumeMuteButton.invalidate();
      }
 
}
