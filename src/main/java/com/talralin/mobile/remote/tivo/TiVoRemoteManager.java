/*
 * Supplies the TiVo remote's navigation. updateNavigation offers a single "Remote" button, and
 * onNavigationClick answers that button by placing or re-showing the TiVo remote fragment through
 * the fragment manager. setFragmentParams must run first, or clicks are still reported as handled
 * but nothing is shown. The listener from setManager is handed to the fragment when it is first
 * built.
 */
package com.talralin.mobile.remote.tivo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.remote.TiVoRemoteFragment;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteControlManager;
import com.talralin.remote.RemoteManagerListener;
import com.talralin.remote.ui.TalraLinRemoteUI;
import com.talralin.remote.ui.RemoteNavigation;

import java.util.ArrayList;
import java.util.List;

public class TiVoRemoteManager extends RemoteControlManager implements TalraLinRemoteUI {

	private static final String LOG_TAG = TiVoRemoteManager.class.getName();
	private TiVoRemoteFragment remote = null;

	public TiVoRemoteManager() {
		super();
	}

	public void setActiveDevice(NetworkDevice device) {

	}

	public NetworkDevice getActiveDevice() {
		return null;
	}

	public boolean onNavigationClick(View v) {
		boolean result = false;
	       
        Logger.Log.v(LOG_TAG, "onNavigationClick");
        if (v instanceof Button) {
    		Button button = (Button) v;
	        CharSequence categoryText = button.getText();
	        // Matched by label, so it must stay the same "Remote" string that updateNavigation
	        // offers.
	        if (categoryText.equals("Remote")) {
	    		if (fragmentManager != null) {
		    		// The same tag is used in replace below, so a second click shows the existing
		    		// fragment instead of adding another.
		    		Fragment fragment = fragmentManager.findFragmentByTag("TiVoRemote");
		    		FragmentTransaction transaction = fragmentManager.beginTransaction();
		    		if (fragment == null) {
		    			// The built fragment is kept and reused whenever the tag lookup finds
		    			// nothing.
		    			if (remote == null) {
		    				remote = new TiVoRemoteFragment(remoteManager);
		    			}
		    			transaction.replace(R.id.remote_view, remote, "TiVoRemote");
		    		} else {
		    			transaction.show(fragment);
		    		}
		    		transaction.commit();
	    		}
	            // Reported handled once the label matches, even when no fragment manager is set.
	            result = true;
	        }
        }
        return result;
	}

	public void updateNavigation(RemoteNavigation remoteNavigation) {
		List<String> buttons = new ArrayList<String>();
		buttons.add("Remote");
		remoteNavigation.resetNavigation(true, buttons);
	}

	public void setManager(RemoteManagerListener _remoteManager) {
		remoteManager = _remoteManager;
	}

	public void setFragmentParams(Object fragmentManager, int placementId) {
		// Anything other than a support FragmentManager throws ClassCastException here.
		this.fragmentManager = (FragmentManager) fragmentManager;
		this.placementId = placementId;
	}
}
