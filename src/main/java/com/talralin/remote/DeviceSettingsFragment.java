/*
 * Shows an editable form for a network device's friendly name and command delay, and writes
 * changed values back to the device when Done is pressed. The device comes in through
 * setTargetDevice, which records the starting values and fills the fields if the view already
 * exists. onCreateView fills the fields again once they are inflated. The Done button posts
 * CLOSE_WINDOW to a Handler, which hides the keyboard, saves edits through updateDeviceSettings,
 * then pops the back stack.
 */
package com.talralin.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talralin.api.R;

import java.util.Locale;

public class DeviceSettingsFragment extends Fragment {
	private static final String LOG_TAG = DeviceSettingsFragment.class.getName();
	
	protected LinearLayout layout;
	protected EditText _friendlyNameView;
	protected EditText _commandDelayView;
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the creating thread's Looper
	 * and handles messages on that thread.
	 */
	protected DeviceSettingsUpdateHandler updateHandler = new DeviceSettingsUpdateHandler();
	
	/**
	 * Values carried in Message.what to pick the handler action.
	 */
	protected static final int CLOSE_WINDOW = 1;
	protected static final int VALIDATE_STATE = 2;
	
	protected NetworkDevice _device = null;
	protected String _deviceFriendlyName;
	protected String _deviceCommandDelay;

	/**
	 * {@link Handler} that closes and validates the device settings screen.
	 */
	public class DeviceSettingsUpdateHandler extends Handler {
		
		/**
		 * Create a {@link DeviceSettingsUpdateHandler}.
		 */
		protected DeviceSettingsUpdateHandler() {
			super();
		}
		
		/**
		 * Handle incoming messages.
		 */
		public void handleMessage(Message in_message) {
			// If shutting down, don't do anything
			if ((getActivity() == null) || (isDetached() == true))
				return;
			
			switch (in_message.what) {				
				case CLOSE_WINDOW:
					try {
						InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
						updateDeviceSettings();
						// With a null name and no flags, only the top back-stack entry is popped.
						getActivity().getSupportFragmentManager().popBackStack(null, 0);
					} catch (Exception ex) {
						// Any exception in the steps above is logged and the screen stays open.
						// This includes a NumberFormatException from parsing the delay.
						Logger.Log.e(LOG_TAG, "RemoteManagerUpdateHandler: Got an exception popping UI: " 
								+ ex.toString());
					}
					break;
				case VALIDATE_STATE:
					validateState();
					break;
				default:
					break;
			}
		}
	}
	
	public void validateState() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceData) {
		Logger.Log.v(LOG_TAG, "onCreateView()");
		layout = (LinearLayout)inflater.inflate(R.layout.device_settings,
				container, false);
		if (layout != null) {
			Button doneButton = (Button) layout.findViewById(R.id.device_settings_done_button);
			if (doneButton != null) {
				doneButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The close is posted rather than run here, so it happens on a later pass
						// of the handler's Looper.
						updateHandler.sendEmptyMessage(CLOSE_WINDOW);
					}
				});
			}
		}
		
		_friendlyNameView = (EditText) layout.findViewById(
				R.id.device_settings_friendlyname_string);
		_commandDelayView = (EditText) layout.findViewById(
				R.id.device_settings_command_delay_string);
		
		// Fills the fields if setTargetDevice ran before the view existed.
		setDeviceInfo();
		
		Logger.Log.v(LOG_TAG, "foo");
		
		return layout;
	}
	public void setTargetDevice(NetworkDevice device) {
		_device = device;
		if (_device != null) {
			_deviceFriendlyName = _device._registeredName;
			// Non-null only once a device has been set, and updateDeviceSettings uses it as the
			// gate for saving the delay.
			_deviceCommandDelay = String.format("%f", _device._commandDelay);
		}
		// The views are null before onCreateView, so this call changes nothing then.
		setDeviceInfo();
	}
	
	protected void setDeviceInfo() {
		if (_device != null) {
			if (_friendlyNameView != null) {
				_friendlyNameView.setText(_device._friendlyName);
			}
			if (_commandDelayView != null) {
				// The US locale keeps a period as the decimal mark, so Double.parseDouble can read
				// the text back.
				_commandDelayView.setText(String.format(Locale.US, "%f", _device._commandDelay));
			}
		}
	}
	
	protected void updateDeviceSettings() {
		if (_device != null) {
			if (_friendlyNameView != null) {
				String newFriendlyName = _friendlyNameView.getText().toString();
				// Saves only when the text differs from the name recorded in setTargetDevice.
				if (_deviceFriendlyName.equals(newFriendlyName) == false) {
					_device.saveFriendlyName(newFriendlyName);
				}
			}
			if (_deviceCommandDelay != null) {
				String newDelay = _commandDelayView.getText().toString();
				// Text such as "0.500000" parses to 0.5, which is then compared with the device's
				// current delay.
				double delay = Double.parseDouble(newDelay);
				if (delay != _device._commandDelay) {
					_device.saveCommandDelay(delay);
				}
			}
		}
	}
}
