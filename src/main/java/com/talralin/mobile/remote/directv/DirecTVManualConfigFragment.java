/*
 * Shows a two-button setup screen whose clicks both go to onControlClick. The manual button pushes
 * a DirecTVSettingsFragment into the R.id.remoteView container and records it on the back stack
 * under DIRECTV_DEVICE_SETTINGS. The next button goes to popDown. popDown pops the back stack down
 * to and including the entry named DIRECTV_MANUAL_TAG, then starts device discovery through the
 * NetworkDevices singleton. Discovery only starts after the pop call returns without an
 * IllegalStateException.
 */
package com.talralin.mobile.remote.directv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.remote.DeviceSettingsFragment;
import com.talralin.remote.NetworkDevices;

public class DirecTVManualConfigFragment extends Fragment
{
	public static final String	LOG_TAG							= DirecTVManualConfigFragment.class.getName();
	/**
	 * popDown passes this back-stack name with POP_BACK_STACK_INCLUSIVE, so the entry with this
	 * name and every entry above it are removed.
	 */
	public static final String	DIRECTV_MANUAL_TAG				= "directvmanualconfigtag";
	/**
	 * Serves as both the fragment tag and the back-stack entry name for the pushed settings
	 * screen.
	 */
	public static final String	DIRECTV_DEVICE_SETTINGS			= "DirecTVManualDeviceSettings";

	private View				direcTVManualConfigView			= null;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData )
	{
		// The layout is inflated with no parent, so its root is not attached here; the fragment
		// framework attaches the returned view.
		direcTVManualConfigView = inflater.inflate( R.layout.add_directv_manually, null );

		// Each button lookup is null-checked, so a layout without that id leaves the button
		// unbound instead of throwing.
		Button btn = (Button)direcTVManualConfigView.findViewById( R.id.add_directv_manual_button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}

		btn = (Button) direcTVManualConfigView.findViewById( R.id.add_directv_next_button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}

		return direcTVManualConfigView;
	}
	
	/**
	 * Dispatches on the clicked view's id; any id other than the two buttons does nothing.
	 */
	public void onControlClick( View view )
	{
		if ( R.id.add_directv_next_button == view.getId() )
		{
			popDown();
		}
		else if ( R.id.add_directv_manual_button == view.getId() )
		{
			FragmentManager fm = getFragmentManager();
			if ( null != fm )
			{
				FragmentTransaction fg = fm.beginTransaction();
				if ( null != fg )
				{
					fg = fm.beginTransaction();
					DeviceSettingsFragment dsf = new DirecTVSettingsFragment();
					if ( null != dsf )
					{
						fg.add( R.id.remoteView, dsf, DIRECTV_DEVICE_SETTINGS );
						// Because the transaction is on the back stack, Back removes the settings
						// screen and shows this one again.
						fg.addToBackStack( DIRECTV_DEVICE_SETTINGS );
					}
					try
					{
						// commit throws IllegalStateException if it runs after the activity saved
						// its state; the exception is logged rather than crashing.
						fg.commit();
					}
					catch ( Exception ex )
					{
						Logger.Log.logException( LOG_TAG, ex );
					}
				}
			}
		}
	}

	private void popDown()
	{
		FragmentActivity fa = getActivity();
		if ( null != fa )
		{
			try
			{
				FragmentManager fm = fa.getSupportFragmentManager();
				if ( null != fm )
				{
					// Uses the activity's fragment manager, so the pop is not limited to this
					// fragment's child stack.
					fm.popBackStack( DIRECTV_MANUAL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE );
					NetworkDevices nd = NetworkDevices.getInstance();
					// Discovery starts only after the pop call returns without throwing.
					nd.startFindingDevices();
				}
			}
			catch ( IllegalStateException ise )
			{
				Logger.Log.logException( LOG_TAG, ise );
			}
		}
	}

}
