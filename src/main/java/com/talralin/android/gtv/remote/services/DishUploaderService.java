/*
 * Runs as a started service that finds Dish receivers on the network and uploads their data to the
 * TalraLin API. onStart builds the key manager and the remote map before discovery starts, because
 * onDeviceFound uses both. Each found device gets a DishRemote keyed by URL, and only the one
 * named like this device's model is connected. Once a remote reports ready its recordings are
 * requested, and the returned list is converted and uploaded to replace the stored DVRs. Remote
 * data events are uploaded only when they differ from the previous event, and onDestroy stops
 * discovery and disconnects every tracked remote.
 */
package com.talralin.android.gtv.remote.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.gtv.utility.gtv.TuningHelpers;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDataType;
import com.talralin.remote.discovery.Device;
import com.talralin.remote.discovery.DeviceListener;
import com.talralin.remote.discovery.DeviceType;
import com.talralin.remote.discovery.DiscoveryManager;
import com.talralin.remote.dish.DishRemote;
import com.talralin.remote.dish.GTVPrivateKeyProvider;
import com.talralin.remote.dish.GTVTrustedCertificateProvider;
import com.talralin.remote.dish.RemoteKeyManagerV1;
import com.talralin.remote.model.Channel;
import com.talralin.remote.model.Recording;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DishUploaderService extends Service implements DiscoveryManager.DiscoveryListener, NetworkDevice.NetworkDeviceListener {

	private static String LOG_TAG = DishUploaderService.class.getName();

    /**
     * These two hold the last uploaded remote-data event, which onRemoteData uses to skip repeats.
     */
    private RemoteDataType lastType = RemoteDataType.Unknown;
    private String lastRemoteData = null;
    private DiscoveryManager discovery;
    private RemoteKeyManagerV1 dishKeyManager;
    /**
     * Keyed by device URL, with at most one remote per URL.
     */
    private HashMap<String, NetworkDevice> remotes;

    private HashMap<Integer, Channel> channels;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind, so the service only works when started.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		try {
			super.onStart(intent, startid);
			Log.w(LOG_TAG, "Starging DishUploaderService");
			
	        //login to dish
	        dishKeyManager = new RemoteKeyManagerV1(GTVPrivateKeyProvider.CONTENT_URI, GTVTrustedCertificateProvider.CONTENT_URI);
	        dishKeyManager.setContentResolver(getContentResolver());
	        remotes = new HashMap<String, NetworkDevice>();

	        discovery = new DiscoveryManager(this, this);
			discovery.start(new DeviceType[] { DeviceType.Dish });
		} catch (Exception e) {
			// A failure here leaves discovery unstarted, and it is only logged.
			Log.e(LOG_TAG, "Failed onStart: " + e.toString());
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();

			// Stop discovery
			discovery.stop();
			
	        // Disconnect any remote
	        for(String key : remotes.keySet()) {
	        	// Remotes that were never connected are disconnected too, since every found device
	        	// is kept in the map.
	        	NetworkDevice networkDevice = remotes.get(key);
	        	networkDevice.disconnect();
	        }
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed onDestroy: " + e.toString());
		}
	}

	@Override
    public void onDeviceFound(Device device) {
    	
    	try {
        	Log.w(LOG_TAG, "Found " + device.toString());

        	DishRemote dishRemote = new DishRemote(this, device, this, dishKeyManager);

        	// Disconnect the old remote if already connected
            if(remotes.containsKey(device.getUrl())){
                // When a URL is found again, its old remote is disconnected and replaced, so
                // connections are not left open.
                remotes.get(device.getUrl()).disconnect();
                remotes.remove(device.getUrl());  
            }

            remotes.put(device.getUrl(),  dishRemote);
        	
        	// Only connect to the remote whose name matches the device model
    	    if(TuningHelpers.getDeviceModel().equals(device.getName())){
    			// Remotes whose name does not match the model stay in the map unconnected, and a
    			// connect failure is only logged.
    			try{
    		    	dishRemote.setAutoPair(false);
    				dishRemote.connect();
    			} catch(Exception e){
    				Log.e(LOG_TAG, "Failed to connect to Dish device: " + e);
    			}
    	    }
    	} catch (Exception ex) {
    		Log.e(LOG_TAG, "Failed onDeviceFound: " + ex.toString());    		
    	}
    }

	@Override
    public void onError(Exception ex, DeviceListener sender)
    {
		Log.w(LOG_TAG, "Discovery Error: " + ex);
    }

    @Override
	public void onRemoteReady(NetworkDevice sender) {

    	Log.w(LOG_TAG, "Ready to start gathering data for dish remote " + sender.getDevice().toString());
    	
    	// Requests the recording list from the remote that reported ready.
    	sender.getRecordings();
    }

    @Override
	public void onGetRecordings(final NetworkDevice sender, final List<Recording> recordings) {

    	// run() is called directly below, so this work runs on the calling thread, not a new one.
    	Runnable task = new Runnable() {

			@Override
			public void run() {

            	try {
           			Log.i(LOG_TAG, "Uploading DVRs");
           			TalraLinClient client = TalraLinClient.getInstance();
           			ArrayList<com.talralin.android.api.model.Recording> ors = new ArrayList<com.talralin.android.api.model.Recording>();
           			// Each device recording becomes one API Recording, with its id carried in
           			// Data.
           			for (Recording rec : recordings) {
           				com.talralin.android.api.model.Recording dvr = new com.talralin.android.api.model.Recording();
           				dvr.DurationMin = rec.getDuration();
           				dvr.TMSProgramId = rec.getTmsId();
           				dvr.RecordedMSSince1970 = rec.getRecordingDate();
           				dvr.Data = rec.getId();
           				ors.add(dvr);
           				
           				Log.i(LOG_TAG, rec.toString());
           				
           			}
           			// The list is uploaded under the device name in Dish format, replacing the DVR
           			// list stored for that name.
           			client.replaceDVRs(sender.getDevice().getName(), ors, ProgramFormat.Type.Dish).beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>() {

           				@Override
           				public void onFinished() {
           					Log.i(LOG_TAG, "Uploaded DVRS");
           				}

           				@Override
           				public void onException(Exception ex) {
           					Log.e(LOG_TAG, "Error during dish DVR uploader API call.", ex);
           				}

           				@Override
           				public void onCompleted(Boolean result) {
           					Log.i(LOG_TAG, "Uploaded DVRS: " + result);
           				}});
                } catch (Exception e) {
           			// Conversion or request errors are logged, and no retry is made.
           			Log.e(LOG_TAG, "Failed to upload Dish DVR items");
           			e.printStackTrace();
           		}
				
			}
    		
    	};
    	task.run();
    	
    }

    @Override
	public void onRecordingsAdded(NetworkDevice sender, List<Recording> recording) {

	}

	@Override
	public void onRecordingsDeleted(NetworkDevice sender, List<Recording> recording) {

	}

	@Override
	public void onError(NetworkDevice sender, Exception ex) {
			
    	Log.w(LOG_TAG, "Error from dish remote " + sender.getDevice().toString() + ", error=" + ex);
    	ex.printStackTrace();
    }

	@Override
	public void onFlingResult(NetworkDevice sender, int directionCode) {

	}

	@Override
	public void onGetChannels(NetworkDevice sender, List<Channel> channels) {
		Log.w(LOG_TAG, "OnGetChannels for Dish uploader.");
		// Rebuilt on each call; if two channels share number 101, only the first one in the list
		// is kept.
		this.channels = new HashMap<Integer,Channel>();
		for(Channel channel : channels)
        {
            if(!this.channels.containsKey(channel.getNumber()))
            {
                this.channels.put(channel.getNumber(), channel);
            }
        }
	}

	@Override
	public void secretRequired(NetworkDevice sender) {
  	
	}

	@Override
	public void onDeviceFound(NetworkDevice sender) {

	}

	@Override
	public void onRemotePaired(NetworkDevice device) {

	}

	@Override
	public void onRemoteData(final NetworkDevice device, final RemoteDataType type, final String data) {

		// Null data is ignored and leaves the last-event state unchanged.
		if(data != null){
			// A repeat of the same type and data is skipped: the sequence A, A, B, A uploads A, B,
			// A.
			if(type != lastType || data != null && !data.equals(lastRemoteData)){
				lastType = type;
				lastRemoteData = data;

				Date dateTime = new Date();
				// Stamped with the current time; the device type and data type are sent as their
				// numeric values.
				TalraLinClient.getInstance().uploadRemoteData(device.getDevice().getType().getValue(), type.getValue(), data, dateTime ).beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>() {

					@Override
					public void onFinished() {
						Log.i(LOG_TAG, "Uploaded remote data");
					}

					@Override
					public void onException(Exception ex) {
						Log.e(LOG_TAG, "Error during dish uploader API call: %s", ex);
					}

					@Override
					public void onCompleted(Boolean result) {
						Log.i(LOG_TAG, "Uploaded remote data");
					}});
			}
		}		
	}

}
