package com.talralin.mobile.remote.samsung;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.talralin.android.mobile.R;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteControlManager;
import com.talralin.remote.RemoteManagerListener;
import com.talralin.remote.ui.TalraLinRemoteUI;
import com.talralin.remote.ui.RemoteNavigation;

import java.util.ArrayList;
import java.util.List;

/**
 * Samsung TV remote UI that offers a "Remote" navigation entry beside the keyboard and shows its
 * remote fragment in the host set through setFragmentParams.
 */
public class SamsungRemoteManager extends RemoteControlManager implements TalraLinRemoteUI
{
	private static final String LOG_TAG = SamsungRemoteManager.class.getName();
	
	private static final String SamsungRemoteTag = "SamsungRemoteTag";

	private SamsungRemoteFragment remote = null;
	
	public SamsungRemoteManager()
	{
		super();
	}
	
	// TalraLinRemoteUI methods
	public void setManager(RemoteManagerListener manager)
	{
		remoteManager = manager;
	}
	
	/**
	 * The manager argument must be a FragmentManager; any other type throws ClassCastException
	 * here.
	 */
	public void setFragmentParams(Object manager, int _placementId)
	{
		fragmentManager = (FragmentManager) manager;
		placementId = _placementId;
	}

	public void updateNavigation(RemoteNavigation remoteNavigation)
	{
		List<String> buttons = new ArrayList<String>();
		buttons.add("Remote");
		// The TV takes text, so the navigation offers the keyboard too.
		remoteNavigation.resetNavigation(true, buttons);		
	}

	public void setActiveDevice(NetworkDevice device)
	{
	}

	public NetworkDevice getActiveDevice()
	{
		return null;
	}

	/**
	 * Only a Button whose text is exactly "Remote" is handled. When no fragment manager is set,
	 * the click is still reported as handled but nothing is shown.
	 */
	public boolean onNavigationClick(View v)
	{
		boolean handled = false;
		Logger.Log.v(LOG_TAG, "onNavigationClick");

		if (Button.class.isInstance(v))
		{
			Button button = (Button) v;
			if (button.getText().equals("Remote"))
			{
				if (fragmentManager != null)
				{
					Fragment fragment = fragmentManager.findFragmentByTag(SamsungRemoteTag);
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					// A fragment already added under the tag is only shown again. Otherwise the
					// cached remote is built once and placed in remote_view under the tag, so the
					// next lookup finds it.
					if (fragment == null)
					{
						if (remote == null)
						{
							remote = new SamsungRemoteFragment(remoteManager);
						}
						transaction.replace(R.id.remote_view, remote, SamsungRemoteTag);
					}
					else
					{
						transaction.show(fragment);
					}
					transaction.commit();
				}
				handled = true;
			}
		}

		return handled;
	}
}
