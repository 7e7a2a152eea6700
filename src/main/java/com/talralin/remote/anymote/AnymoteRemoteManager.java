/*
 * Supplies the Anymote remote screen. updateNavigation publishes five button labels, and
 * onNavigationClick turns a click on one of those labels into a fragment transaction that puts the
 * matching control fragment into the container placementId. Fragments are looked up by tag, so an
 * existing one is shown again rather than rebuilt. setFragmentParams and setManager must run
 * before clicks arrive. Without a fragment manager a click is still reported as handled but
 * nothing is shown, and fragments created before setManager receive whatever remoteManager held.
 */
package com.talralin.remote.anymote;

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

public class AnymoteRemoteManager extends RemoteControlManager implements TalraLinRemoteUI
{
    private static final String LOG_TAG = AnymoteRemoteManager.class.getName();

	public AnymoteRemoteManager() {
	}
		
	public void setActiveDevice(NetworkDevice activeDevice)
	{

	}

	public NetworkDevice getActiveDevice()
	{
		return null;
	}
	
	/**
	 * Returns true when the label is recognised, even if no transaction ran. Returns false for
	 * non-Button views, unknown labels and a caught IllegalStateException.
	 */
	@Override
	public boolean onNavigationClick(View v)
	{
		boolean bNewFragment = false;
		Logger.Log.v(LOG_TAG, "onNavigationClick");
		try
		{
			if (v instanceof Button)
			{
				Button remoteNavButton = (Button) v;
				// Labels are matched by exact, case-sensitive text, so they must equal the strings
				// listed in updateNavigation.
				if (remoteNavButton.getText().equals("DVR"))
				{
					if (fragmentManager != null)
					{
						Fragment newFragment = fragmentManager.findFragmentByTag("AnymoteDVR");
						FragmentTransaction fm = fragmentManager.beginTransaction();
		
						// A fragment not found by tag is created and placed with replace, which
						// removes whatever is in placementId; a fragment that is found is only
						// shown.
						if (newFragment == null)
						{
							newFragment = new AnymoteDVRFragment(remoteManager);
							fm.replace(placementId, newFragment, "AnymoteDVR");
							bNewFragment = true;
						}
		
						if (!bNewFragment)
						{
							fm.show(newFragment);
						}
						// commit schedules the transaction rather than running it immediately.
						fm.commit();
					}
					return true;
				}
				else if (remoteNavButton.getText().equals("NAV"))
				{
					if (fragmentManager != null)
					{
						Fragment newFragment = fragmentManager.findFragmentByTag("AnymoteNavigation");
		
						FragmentTransaction fm = fragmentManager.beginTransaction();
						
						if (newFragment == null)
						{
							newFragment = new AnymoteNavigationFragment(remoteManager);
							fm.replace(placementId, newFragment, "AnymoteNavigation");
							bNewFragment = true;
						}
		
						if (!bNewFragment)
						{
							fm.show(newFragment);
						}
						fm.commit();
					}
					return true;
				}
				else if (remoteNavButton.getText().equals("Numbers"))
				{
					if (fragmentManager != null)
					{
						Fragment newFragment = fragmentManager.findFragmentByTag("AnymoteKeypad");
		
						FragmentTransaction fm = fragmentManager.beginTransaction();
						
						if (newFragment == null)
						{
							newFragment = new AnymoteKeypadFragment(remoteManager);
							fm.replace(placementId, newFragment, "AnymoteKeypad");
							bNewFragment = true;
						}
		
						if (!bNewFragment)
						{
							fm.show(newFragment);
						}
						fm.commit();
					}
					return true;
				}
				else if (remoteNavButton.getText().equals("Mouse"))
				{
					if (fragmentManager != null)
					{
						Fragment newFragment = fragmentManager.findFragmentByTag("AnymoteMouse");
		
						FragmentTransaction fm = fragmentManager.beginTransaction();
						if (newFragment == null)
						{
							newFragment = new AnymoteMouseFragment(remoteManager);
							fm.replace(placementId, newFragment, "AnymoteMouse");
							bNewFragment = true;
						}
		
						if (!bNewFragment)
						{
							fm.show(newFragment);
						}
						fm.commit();
					}
					return true;
				}
				else if (remoteNavButton.getText().equals("Power"))
				{
					if (fragmentManager != null)
					{
						Fragment newFragment = fragmentManager.findFragmentByTag("AnymotePower");
		
						FragmentTransaction fm = fragmentManager.beginTransaction();
						if (newFragment == null)
						{
							newFragment = new AnymotePowerFragment(remoteManager);
							fm.replace(placementId, newFragment, "AnymotePower");
							bNewFragment = true;
						}
		
						if (!bNewFragment)
						{
							fm.show(newFragment);
						}
						fm.commit();
					}
					return true;
				}
			}
		}
		catch(IllegalStateException ise)
		{
			com.talralin.android.logging.Logger.Log.logException(LOG_TAG, ise);
		}
		return false;
	}

	public void updateNavigation(RemoteNavigation remoteNavigation)
	{
		List<String> networkDeviceNames = new ArrayList<String>();
		
		// These labels must match those tested in onNavigationClick; the list is passed on in this
		// order.
		networkDeviceNames.add("Mouse");
		networkDeviceNames.add("DVR");
		networkDeviceNames.add("NAV");
		networkDeviceNames.add("Numbers");
		networkDeviceNames.add("Power");
		
		remoteNavigation.resetNavigation(true, networkDeviceNames);
	}
	

	public void setManager(RemoteManagerListener remoteManager)
	{
		this.remoteManager = remoteManager;
	}

	/**
	 * The Object is cast to the support-library FragmentManager, so any other type throws
	 * ClassCastException here.
	 */
	public void setFragmentParams(Object fragmentManager, int placementId)
	{
		this.fragmentManager = (FragmentManager) fragmentManager;
		this.placementId = placementId;
	}



}
