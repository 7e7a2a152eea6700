/*
 * Fragment that only holds a RemoteManagerListener. When the system recreates it through the
 * no-argument constructor, the manager stays null until setManager is called.
 */
package com.talralin.remote;

import android.support.v4.app.Fragment;

public class RemoteControlFragment extends Fragment {
	
	private RemoteManagerListener _manager;
	
	public RemoteControlFragment()
	{
		_manager = null;
	}
	
	public RemoteControlFragment(RemoteManagerListener manager) {
		_manager = manager;
	}
	
	public void setManager(RemoteManagerListener manager) {
		_manager = manager;
	}
	
	public RemoteManagerListener getManager() {
		return _manager;
	}
	
}
