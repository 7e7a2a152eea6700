/*
 * Settings screen that either adds a device by IP address (when _device is null) or edits an
 * existing one. onCreateView inflates the layout and wires the buttons. It limits the IP field to
 * a partial dotted address, hides the command delay for a new device, and has setDeviceInfo fill
 * the fields. For a new device, Done starts a ValidatorThread that queries the address off the UI
 * thread. On success it sets newDeviceValidated and posts CLOSE_WINDOW to the inherited
 * updateHandler; on failure it posts NOTIFY_INVALID_IP to direcTVUpdateHandler, which shows a
 * dialog. updateDeviceSettings either saves edits or registers the validated address as a manual
 * device.
 */
package com.talralin.mobile.remote.directv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.remote.DeviceSettingsFragment;

import org.apache.http.HttpResponse;

public class DirecTVSettingsFragment extends DeviceSettingsFragment
{
	private static final String LOG_TAG = DirecTVSettingsFragment.class.getName();
	/**
	 * Message codes read only by DirecTVSettingsUpdateHandler, not by the inherited updateHandler.
	 */
	protected static final int NOTIFY_INVALID_IP = 1;
	protected static final int SHOW_VALIDATE_TOAST = 2;
	
	/**
	 * A Handler made with no Looper argument binds to the looper of the thread that constructs the
	 * fragment, which is how the validator thread's messages come back to that thread.
	 */
	protected DirecTVSettingsUpdateHandler direcTVUpdateHandler = new DirecTVSettingsUpdateHandler();
	/**
	 * Written by the validator thread on success and read by updateDeviceSettings; nothing here
	 * resets it to false.
	 */
	protected boolean newDeviceValidated = false;

    /**
     * Listener for the invalid-address dialog; both callbacks do nothing, so the dialog is only
     * dismissed.
     */
    private DialogListener mDialogListener = new DialogListener()
    {
        public void onComplete(View view)
        {

        }

        public void onCancel()
        {

        }
    };
	LinearLayout layout;
	Button _doneButton;
	EditText _ipAddressView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData)
	{
		Logger.Log.v(LOG_TAG, "onCreateView()");
		
		layout = (LinearLayout) inflater.inflate(R.layout.directv_device_settings, container, false);

		if (layout != null)
		{
			_doneButton = (Button) layout.findViewById(R.id.directv_device_settings_done_button);
			if (_doneButton != null)
			{
				_doneButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A new device must be validated first: the keyboard is hidden, the check
						// starts on its own thread, and a toast reports it. An existing device
						// closes at once through CLOSE_WINDOW.
						if (_device == null)
						{
							InputMethodManager imManager = (InputMethodManager) getActivity()
									.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
							imManager.hideSoftInputFromWindow(DirecTVSettingsFragment.this.getView().getWindowToken(), 0);
							validateState();
			                direcTVUpdateHandler.sendEmptyMessage(SHOW_VALIDATE_TOAST);
						}
						else
						{
				           updateHandler.sendEmptyMessage(CLOSE_WINDOW);						
						}
					}
				});
			}

			Button cancelButton = (Button) layout.findViewById(R.id.directv_device_settings_cancel_button);
			if (cancelButton != null)
			{
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						close();
					}
				});
			}
			
			Button deleteButton = (Button) layout.findViewById(R.id.directv_device_settings_delete_button);
			if (deleteButton != null)
			{
				// Only manually added devices can be deleted; for any other device the button gets
				// no listener and is made unclickable.
				if (_device != null && _device.isManualDevice())
				{
					deleteButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The manual entry is removed by the device's current address before
							// the screen closes.
							DirecTVDevice.removeManualDevice(_device.address());
							close();
						}
					});
				}
				else
				{
					deleteButton.setClickable(false);
				}
			}
		}
		
    	_ipAddressView = (EditText) layout.findViewById(R.id.directv_device_settings_ipAddress_string);
    	if (_ipAddressView != null)
    	{
			// Checks each insertion against the whole text it would produce. The result must be
			// one to four dot-separated groups of 1–3 digits, with an optional trailing dot, and
			// no group may exceed 255. For example, typing "." after "192.168.1" gives
			// "192.168.1.", which is accepted, while typing "6" after "25" gives "256", which is
			// rejected. Returning "" drops the insertion; null keeps it unchanged.
			InputFilter[] filters = new InputFilter[1]; 
			filters[0] = new InputFilter() {
			    @Override
			    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, 
			                               int dstart, int dend) {
			        // Pure deletions (end == start) skip the check and are always kept.
			        if(end > start)
			        {
			            String destTxt = dest.toString();
			            String resultingTxt = destTxt.substring(0, dstart) +
			                    source.subSequence(start, end) +
			                    destTxt.substring(dend);
			            if (!resultingTxt.matches ("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) { 
			                return "";
			            } else {
			                // split drops a trailing empty piece, so "192." yields just {"192"},
			                // and the regex has already limited each piece to three digits.
			                String[] splits = resultingTxt.split("\\.");
			                for (int i=0; i<splits.length; i++) {
			                    if (Integer.valueOf(splits[i]) > 255) {
			                        return "";
			                    }
			                }
			            }
			        }
			        return null;
			    }
			};
			_ipAddressView.setFilters(filters);
			_ipAddressView.addTextChangedListener(new TextWatcher() {
		        public void onTextChanged(CharSequence c, int start, int before, int count) {
		        }

		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		        }

		        // Done is enabled only while the IP field holds at least one character.
		        public void afterTextChanged(Editable s)
		        {
					if (_doneButton != null && s != null)
					{
						if (s.length() > 0)
						{
							_doneButton.setEnabled(true);
						}
						else
						{
							_doneButton.setEnabled(false);
						}
					}
		        }
		    }); 
		}
		_friendlyNameView = (EditText) layout.findViewById(R.id.directv_device_settings_friendlyname_string);
		_commandDelayView = (EditText) layout.findViewById(R.id.directv_device_settings_command_delay_string);
		// For a new device the delay field and its label are hidden; INVISIBLE keeps their space
		// in the layout.
		if (_device == null && _commandDelayView != null)
		{
			_commandDelayView.setVisibility(View.INVISIBLE);
			TextView delayLabel = (TextView) layout.findViewById(R.id.directv_device_settings_commanddelay_text);
			if (delayLabel != null)
			{
			   delayLabel.setVisibility(View.INVISIBLE);
			}
		}
		// Runs after the view fields are assigned, because it writes into them.
		setDeviceInfo();
		
		return layout;
	}	
	
	/**
	 * Closes the screen without saving.
	 */
	private void close()
	{
		try
		{
			getActivity().getSupportFragmentManager().popBackStack(null, 0);
		}
		catch (Exception ex)
		{
			Logger.Log.logException(LOG_TAG, ex);
		}
	}

	protected class DirecTVSettingsUpdateHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
	        switch (msg.what)
	        {
	            case NOTIFY_INVALID_IP:
	        		// The activity is null once the fragment has detached, and in that case the
	        		// message is dropped.
	        		FragmentActivity activity = getActivity();
			    	if (activity != null)
			    	{
			    		try
			    		{
			    			DialogCreator.createInvalidManualDirecTVDeviceDialog(activity, mDialogListener);
			    		}
			            catch (IllegalStateException ise)
			            {
			                Logger.Log.logException(LOG_TAG, ise);
			            }
			    	}
	                break;
	            case SHOW_VALIDATE_TOAST:
	        		activity = getActivity();
			    	if (activity != null)
			    	{
			    		try
			    		{
			    			Toast.makeText(activity.getApplicationContext(), "Validating IP Address", Toast.LENGTH_LONG).show();
			    		}
			            catch (IllegalStateException ise)
			            {
			                Logger.Log.logException(LOG_TAG, ise);
			            }
			    	}
	                break;
	            default:
	                break;
	        }
		}
	};
	
	/**
	 * Performs the network check away from the UI thread and reports back only through handler
	 * messages and the newDeviceValidated flag.
	 */
	private class ValidatorThread implements Runnable
	{
		public String _ipAddress;

		public void run()
		{
			Logger.Log.v(LOG_TAG, "ValidatorThread, testing %s on thread %d", _ipAddress, Thread.currentThread().getId()); 
			if (_ipAddress != null)
			{
				// Any non-null response counts as a reachable device; the status code is not
				// examined.
				HttpResponse response = DirecTVDevice.getVersionInfoForAddress(_ipAddress);

				if (response != null)
				{
					newDeviceValidated = true;
				    updateHandler.sendEmptyMessage(CLOSE_WINDOW);
				}
				else
				{
		   		    direcTVUpdateHandler.sendEmptyMessage(NOTIFY_INVALID_IP);
				}
			}
		}
	}
	
	/**
	 * Reads the field text on the calling thread and hands the string to a new thread. Every call
	 * starts another thread, so repeated taps run checks in parallel.
	 */
	public void validateState()
	{
		Logger.Log.v(LOG_TAG, "validateState on thread %d", Thread.currentThread().getId());
		
		if (_ipAddressView != null)
		{
			ValidatorThread validator = new ValidatorThread();
			validator._ipAddress = _ipAddressView.getText().toString();
		    new Thread(validator).start();
		}
	}
	
    /**
     * The base class fills the shared fields first. An existing device of this type then gets its
     * address shown, and a new device gets a default delay of "0.5".
     */
    public void setDeviceInfo()
    {
    	super.setDeviceInfo();
    	
    	if (DirecTVDevice.class.isInstance(_device))
    	{
	    	if (_ipAddressView != null)
	    	{
	    		_ipAddressView.setText(_device.address());
	    	}
    	}
    	else if (_device == null)
    	{
        	if (_commandDelayView != null)
        	{
        		_commandDelayView.setText("0.5");
        	}
    	}
    }
    
    /**
     * For an existing device, the friendly name is saved only when it differs from
     * _deviceFriendlyName, and the delay only when it differs from the stored value. For a new
     * device, nothing is saved unless validation succeeded, and then the address and name are
     * added as a manual device.
     */
    protected void updateDeviceSettings()
    {
    	if (_device != null)
    	{
	    	if (_ipAddressView != null)
	    	{
	    		String newIpAddress = _ipAddressView.getText().toString();
	    		if (newIpAddress != null)
	    		{
	    			newIpAddress.equals(_device.address());
	    		}
	    	}

	    	if (_friendlyNameView != null)
	    	{
                String newFriendlyName = _friendlyNameView.getText().toString();
                if (!_deviceFriendlyName.equals(newFriendlyName))
                {
                	_device.saveFriendlyName(newFriendlyName);
                }
	    	}
	    	
	    	if (_deviceCommandDelay != null)
	    	{
    			String newDelay = _commandDelayView.getText().toString();
    			// Double.parseDouble throws NumberFormatException on empty or non-numeric text.
    			double delay = Double.parseDouble(newDelay);
    			if (delay != _device.getCommandDelay())
    			{
    				_device.saveCommandDelay(delay);
    			}
	    	}
    	}
    	else
    	{
			if (newDeviceValidated)
			{
		    	String newIpAddress = null;
		    	String newFriendlyName = null;
		    	if (_ipAddressView != null)
		    	{
		    		newIpAddress = _ipAddressView.getText().toString();
		    		if (newIpAddress == null)
		    		{
		    			return;
		    		}
		    	}

		    	if (_friendlyNameView != null)
		    	{
		    		newFriendlyName = _friendlyNameView.getText().toString();
		    		if (newFriendlyName == null)
		    		{
		    			return;
		    		}
		    	}

		    	Logger.Log.v(LOG_TAG, "Manual config of DirecTV Device %s, %s", newFriendlyName, newIpAddress); 
		    	// Either value stays null if its view was not found in the layout.
		    	DirecTVDevice.addManualDevice(newIpAddress, newFriendlyName);
			}
    	}
    }

}
