/*
 * Shows the devices found on the network as a list, plus one fixed row for adding a DirecTV DVR by
 * hand, and passes the registry key of the chosen device to an OnDeviceSelectedListener.
 * onCreateView sets up MobileNetworkDevices and the list. While the fragment is resumed it
 * observes the devices and runs a search. Each device notification, view creation or back-stack
 * change sends a message to SelectDeviceRefreshHandler, whose updateUI rebuilds the rows and the
 * friendly-name-to-key map that the click listener and showDeviceSettings read. onCreateView must
 * run before onResume, because devices stays null until then and onResume skips observing and
 * searching without it.
 */
package com.talralin.android.mobile.ui.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.modal.WebModal;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.mobile.remote.directv.DirecTVManualConfigFragment;
import com.talralin.mobile.remote.directv.DirecTVSettingsFragment;
import com.talralin.remote.DeviceSettingsFragment;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.OnDeviceSelectedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Fragment: Select A Device
 * 
 * Select the device to load the UI with whatever UI is associated with it.
 * 
 */
public class SelectDeviceFragment extends Fragment implements Observer
{
	public static final String DEVICE_SETTINGS = "DeviceSettings";
	public static final String DIRECTV_DEVICE_SETTINGS = "DirecTVDeviceSettings";
	public static final String SELECTED_DEVICE_NAME = "devicename";
	public static final String SELECTED_IP_ADDRESS = "ipaddress";
	public static final String SELECTED_DEVICE = "selecteddevice";
	/**
	 * This label is both the last row of the list and the text the click listener compares
	 * against; a device whose friendly name equals it would be selected as that device, because
	 * the map lookup happens before the label check.
	 */
	public static final String MANUAL_DIRECTV_CONFIG = "Add New DirecTV DVR...";
	private static final String LOG_TAG = SelectDeviceFragment.class.getName();
	
    private OnDeviceSelectedListener listener = null;
	private View view;
	private MobileNetworkDevices devices;
	private ListView deviceListView;
	private String deviceName;
	/**
	 * Maps friendly name to registry key; if two devices share a friendly name, both rows resolve
	 * to whichever key was put last.
	 */
	private HashMap<String, String> nameToRegisteredNameMap;
	/**
	 * Snapshot of devices.devices() taken at the last updateUI; showDeviceSettings does nothing
	 * while it is still null.
	 */
	private Map<String, NetworkDevice> _devices;
		
    //handler and thread vars
	SelectDeviceRefreshHandler refreshHandler = new SelectDeviceRefreshHandler();
	
    /* Set the selection listener to compsete the fragment-activity communication */
    public void setListener(OnDeviceSelectedListener listener)
    {
       this.listener = listener;
    }
    
    /**
     * Default Constructor
     */
    public SelectDeviceFragment()
    {
    }
    
    public static SelectDeviceFragment newInstance()
    {
        return new SelectDeviceFragment();
    }
    
    /**
     * Rebuilds the device list from the currently known devices.
     */
    private void updateUI()
    {
    	// Needs devices, view and deviceListView from onCreateView; every refresh message is sent
    	// at or after that point.
    	_devices = devices.devices();
    	    	
		Set<String> keys = _devices.keySet();
		ArrayList<String> listElements = new ArrayList<String>();
		// The map is replaced on each rebuild, so a device that has disappeared can no longer be
		// looked up by its old row text.
		nameToRegisteredNameMap = new HashMap<String, String>();

		for (String key : keys)
		{
			NetworkDevice device = _devices.get(key);
			Logger.Log.v(LOG_TAG, "Adding %s to display list", device.friendlyName());
			// Rows show friendly names in the iteration order of the returned map, and each row's
			// text is the key later used for the lookup on click.
			listElements.add(device.friendlyName());
			nameToRegisteredNameMap.put(device.friendlyName(), key);
		}
		
		// add an item for adding a new DirecTV manually
		listElements.add(SelectDeviceFragment.MANUAL_DIRECTV_CONFIG);
		
		try
		{
			SelectDeviceArrayAdapter listAdapter = new SelectDeviceArrayAdapter(view.getContext(), android.R.layout.simple_list_item_1, listElements);
			
			if (listAdapter != null)
			{
				listAdapter.setTarget(this);
				deviceListView.setAdapter(listAdapter);
				deviceListView.invalidate();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }
    
    @Override
    public void onStart()
    {
    	Logger.Log.v(LOG_TAG, "onStart");
    	super.onStart();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceData) 
    {
    	Logger.Log.v(LOG_TAG, "onCreateView");
    	
    	// With no activity no view is made, so devices stays null and onResume and onPause skip
    	// all device work.
    	if(getActivity() == null)
    	{	
    		return null;	
    	}
    	
    	view = inflater.inflate(R.layout.remote_select_device_view, null);

        // Set the device discovery help button 
        final Button helpButton = (Button) view.findViewById(R.id.device_detection_help);
        helpButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	FragmentActivity activity = getActivity();
            	
            	if(activity != null)
            	{
            		// The button is made clickable again after the launch attempt, whether or not
            		// it threw.
            		helpButton.setClickable(false);
            		try
            		{
		                Intent intent = new Intent(activity, WebModal.class);
		                intent.putExtra("ID", 5);
		                activity.startActivity(intent);
            		}
            		catch(Exception ex)
            		{
            			Logger.Log.logException(LOG_TAG, ex);
            		}
	                helpButton.setClickable(true);
            	}
	           }
	    });
        
        deviceListView = (ListView) view.findViewById(R.id.available_devices_list);
        deviceName = "";
                                
        Context viewContext = view.getContext();
        
        Logger.Log.v(LOG_TAG, "onCreateView, viewContext is %s", viewContext);
        // Initialisation runs with the view's context before the shared instance is fetched, and
        // this happens on every view creation.
        MobileNetworkDevices.initialize(viewContext);
      
        // Init the observable devices (for syncing devices with the UI)
    	devices = MobileNetworkDevices.getInstance(getActivity().getBaseContext());

    	// set up the onItemClick for the list view to be notified when a device is selected
    	deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Clicks are switched off while a selection is handled and switched back on after
				// every branch at the end.
				deviceListView.setClickable(false);
				
				// Launch the activity for the selection
				TextView tv = (TextView) view.findViewById(R.id.select_device_layout_text);
										
				if ( tv != null)
				{
					// figure out what device name was selected
					deviceName = nameToRegisteredNameMap.get((String) tv.getText());
					if ( deviceName != null )
					{
						Toast.makeText(view.getContext().getApplicationContext(), tv.getText(), Toast.LENGTH_SHORT).show();

						// The search is stopped and the listener told only when a listener is set;
						// without one, a selection only shows the toast.
						if (listener != null)
						{
							// TODO we probably want to be more careful than this is the app gets paused in the middle
							devices.stopFindingDevices();						
							listener.onDeviceSelected(deviceName);			
						}						
					}
					else
					{
						String tvText = (String) tv.getText();
						
						// The match ignores case, so only this label's text leads to the manual
						// config screen.
						if (SelectDeviceFragment.MANUAL_DIRECTV_CONFIG.equalsIgnoreCase(tvText))
						{
							Logger.Log.v(LOG_TAG, SelectDeviceFragment.MANUAL_DIRECTV_CONFIG);
							// stop searching for devices
							devices.stopFindingDevices();
							// show the manual config ui
							showDirecTVManualConfigUI();							
						}
					}
				}
				
				deviceListView.setClickable(true);
			}
		});
						
        // Queues the first build, so the fixed row and any devices already known appear before any
        // change notification arrives.
        refreshHandler.sendEmptyMessage(0);
        // Settings shown over the list may rename a device, so their closing refreshes the rows.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
        	public void onBackStackChanged()
        	{
        		refreshHandler.sendEmptyMessage(0);
        	}
        });

        return view;
    }

    /**
     * Watches the devices and searches while the fragment is resumed; onPause stops both.
     */
    @Override
    public void onResume()
    {
    	super.onResume();

    	if(devices != null)
    	{
	    	// The observer is registered before the search starts, so devices found early still
	    	// trigger a refresh.
	    	devices.addObserver(this);
	        // start looking for devices 
	        Thread worker = new Thread(new StartSearch());
	        // The search is started off this thread so onResume returns without waiting on it.
	        worker.start();
    	}
    }
    
    /**
     * Shows the manual DirecTV configuration fragment.
     */
    private void showDirecTVManualConfigUI()
    {
    	FragmentActivity activity = getActivity();
    	
    	if (activity != null)
    	{
    		try
    		{
	    		FragmentManager fragmentManager = activity.getSupportFragmentManager();
	    		FragmentTransaction transaction = fragmentManager.beginTransaction();
	
	    		DirecTVManualConfigFragment configUI = new DirecTVManualConfigFragment();
	    		
	    		// Added on top of R.id.remoteView and put on the back stack, so Back removes it
	    		// and the back-stack listener then rebuilds the list.
	    		transaction.add(R.id.remoteView, configUI, "directvmanualconfigtag");
	            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	            transaction.addToBackStack("directvmanualconfigtag");
	    		transaction.commit();
    		}
    		catch(Exception ex)
    		{
    		}
    	}
    }
    
    /**
     * Stops the device search and observation when the fragment is paused.
     */
    @Override
    public void onPause()
    { 
    	super.onPause();

    	Logger.Log.v(LOG_TAG, "onPause %s", devices);
    	
    	if(devices != null)
    	{
	    	//stop finding devices on pause
	    	devices.stopFindingDevices();
	    	
	    	//stop watching for updates
	    	devices.deleteObserver(this);
    	}
    	
    	if(listener != null)
    	{
    		listener.onDeviceSelectionPaused();
    	}
    }
    
    /**
     * We've noticed that we've added a device -- post an update so the
     * UI thread updates with the new list of devices.
     */
    public void update(Observable observable, Object data)
    {
        try
        {
        	// data must be a NetworkDevice; a null or another type ends in the catch, so no
        	// refresh is sent for that notification.
        	NetworkDevice device = (NetworkDevice) data;
        	Logger.Log.v(LOG_TAG, "update: added new device %s", device.friendlyName());
        	refreshHandler.sendEmptyMessage(0);
        }
        catch(Exception ex)
        {
        	Logger.Log.v(LOG_TAG, "Caught exception updating available devices");
        	Logger.Log.logException(LOG_TAG, ex);
        }
    }
    
    /**
     * 
     * @param name
     */
    public void showDeviceSettings(String name)
    {    	
    	// name is a row's friendly name; it is turned into the registry key and that key is looked
    	// up in the _devices snapshot. For example, a row "Den" mapped to "dvr-1" fetches
    	// _devices.get("dvr-1").
    	String deviceName = nameToRegisteredNameMap.get(name);
    	Logger.Log.v(LOG_TAG, "showDeviceSettings for %s", deviceName);
    	
    	if (_devices != null)
    	{
	    	NetworkDevice device = _devices.get(deviceName);
	    	Logger.Log.v(LOG_TAG, "name mapped to %s", device);
		    
	    	FragmentManager manager = getFragmentManager();
	    	
	    	if(manager != null)
	    	{
		    	if(device != null)
		    	{
			    	FragmentTransaction trans = manager.beginTransaction();	    	
			    
					if(trans != null)
					{
				    	// If a settings fragment is already registered under DEVICE_SETTINGS, it
				    	// gets the new target and is shown instead of a second one being added.
				    	DeviceSettingsFragment settingsFragment = (DeviceSettingsFragment)manager.findFragmentByTag(DEVICE_SETTINGS);
				
				    	FragmentTransaction transaction = manager.beginTransaction();
				    	// The settings UI is placed in the container that holds the list, using
				    	// that parent view's id.
				    	View frag = (View)deviceListView.getParent();
				    	
				    	Logger.Log.v(LOG_TAG, "showDeviceSettings, parent %s", frag);
					    if(settingsFragment == null)
					    {
					    	if(frag != null)
					    	{				    	
				    			// Each device supplies its own settings fragment; if it returns
				    			// null, nothing is added and an empty transaction is committed.
				    			DeviceSettingsFragment dsf = device.getDeviceSettingsUI();
			
			    				if(dsf != null)
			    				{
			    					dsf.setTargetDevice(device);
			    					transaction.add(frag.getId(), dsf, DEVICE_SETTINGS);
							    	transaction.addToBackStack(DEVICE_SETTINGS);
			    				}
					    	}
					    }
					    else
					    {	
					    	settingsFragment.setTargetDevice(device);
					    	transaction.show(settingsFragment);
					    }
				    	
				    	try
				    	{
						    transaction.commit();
				    	}
				    	catch(Exception ex)
				    	{
				    		Logger.Log.logException(LOG_TAG, ex);
				    	}
					}
		    	}
	    	}
    	}
    }
    
    /**
     * Works like showDeviceSettings, but uses DirecTVSettingsFragment under the
     * DIRECTV_DEVICE_SETTINGS tag, needs no device lookup and sets no target device.
     */
    public void showDirecTVManualConfig()
    { 	
    	FragmentManager manager = getFragmentManager();
    	
    	if(manager != null)
    	{			    	
	    	FragmentTransaction trans = manager.beginTransaction();	    	
		    
			if(trans != null)
			{
		    	DirecTVSettingsFragment settingsFragment = (DirecTVSettingsFragment)manager.findFragmentByTag(DIRECTV_DEVICE_SETTINGS);
		
		    	FragmentTransaction transaction = manager.beginTransaction();
		    	// The DirecTV settings go into the same parent container as the list.
		    	View frag = (View)deviceListView.getParent();
		    	
		    	Logger.Log.v(LOG_TAG, "showDeviceSettings, parent %s", frag);
			    if(settingsFragment == null)
			    {
			    	if(frag != null)
			    	{				    	
		    			DirecTVSettingsFragment dsf = new DirecTVSettingsFragment();
	
		    			if(dsf != null)
		    			{
		    				transaction.add(frag.getId(), dsf, DIRECTV_DEVICE_SETTINGS);
				            transaction.addToBackStack(DIRECTV_DEVICE_SETTINGS);
		    			}
			    	}
			    }
			    else
			    {	
			    	transaction.show(settingsFragment);
			    }
		    	
		    	try
		    	{
				    transaction.commit();
		    	}
		    	catch(Exception ex)
		    	{
		    		Logger.Log.logException(LOG_TAG, ex);
		    	}
			}
    	}
    }
    
    /**
     * Handler for updating the display in the UI thread
     */
    class SelectDeviceRefreshHandler extends Handler
    {
    	/**
    	 * The message contents are ignored; each message, even a duplicate, rebuilds the whole
    	 * list.
    	 */
    	@Override
    	  public void handleMessage(Message msg)
        {
    		updateUI();
        }
    };
    
    /**
     * Worker thread to kick off the device search from the UI thread
     */
    private class StartSearch implements Runnable
    {
		public void run()
		{
			Logger.Log.v(LOG_TAG, "Starting device search");
			// This runs on the thread created in onResume, so a new thread is started on each
			// resume.
			devices.startFindingDevices();
		}
	}
}
