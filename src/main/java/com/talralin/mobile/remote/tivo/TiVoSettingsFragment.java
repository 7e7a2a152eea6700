/*
 * Settings screen for a TiVo device, built on the generic device settings layout, where the
 * command-delay field is relabelled and reused to edit the device's Media Access Key. onCreateView
 * inflates the layout, wires the done button, finds both edit fields and only then fills them
 * through setDeviceInfo. updateDeviceSettings writes the fields back: the friendly name only when
 * changed, and the key text onto a TiVoDevice.
 */
package com.talralin.mobile.remote.tivo;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talralin.api.R;
import com.talralin.remote.DeviceSettingsFragment;
import com.talralin.remote.Logger;

public class TiVoSettingsFragment extends DeviceSettingsFragment {

	LinearLayout settingsLayout;
	private static final String LOG_TAG = TiVoSettingsFragment.class.getName();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData) {
            Logger.Log.v(LOG_TAG, "onCreateView()");
            settingsLayout = (LinearLayout) inflater.inflate(R.layout.device_settings, container, false);
            if (settingsLayout != null) {
            	Button doneButton = (Button) settingsLayout.findViewById(R.id.device_settings_done_button);
                
            	if (doneButton != null) {
            		doneButton.setOnClickListener(new View.OnClickListener() {
            			public void onClick(View view) {
            				// Closing is posted as a CLOSE_WINDOW message to the inherited
            				// handler, not done directly in the click.
            				updateHandler.sendEmptyMessage(CLOSE_WINDOW);
            			}
            		});
            	}
            }
            _friendlyNameView = (EditText) settingsLayout.findViewById(R.id.device_settings_friendlyname_string);
            _commandDelayView = (EditText) settingsLayout.findViewById(R.id.device_settings_command_delay_string);
            // Needs both fields looked up first, since setDeviceInfo writes into
            // _commandDelayView.
            setDeviceInfo();
            TextView tv = (TextView) settingsLayout.findViewById(R.id.device_settings_commanddelay_text);
            if (tv != null) {
            	tv.setText("Media Access Key");
            }
            if (_commandDelayView != null) {
            	// Plain text input, so any characters of the key can be typed.
            	_commandDelayView.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            return settingsLayout;
    }

    public void setDeviceInfo() {
    	super.setDeviceInfo();
    	// For a TiVoDevice, whatever the base class put in the reused field is replaced by the
    	// device's Media Access Key.
    	if (TiVoDevice.class.isInstance(_device)) {
	    	if (_commandDelayView != null) {
				String mediaAccessKey = ((TiVoDevice)_device).getMediaAccessKey();
				_commandDelayView.setText(mediaAccessKey);
	    	}
    	}
    }

    protected void updateDeviceSettings() {
		if (_device != null) {
			if (_friendlyNameView != null) {
				String newFriendlyName = _friendlyNameView.getText().toString();
				// Saving is skipped when the text still equals the stored friendly name.
				if (!_deviceFriendlyName.equals(newFriendlyName)) {
					_device.saveFriendlyName(newFriendlyName);
				}
			}
	    	// The key is only written when _deviceCommandDelay is set and the device is a
	    	// TiVoDevice; it is then stored even if unchanged.
	    	if (_deviceCommandDelay != null) {
	    		if (TiVoDevice.class.isInstance(_device)) {
				if (_commandDelayView != null) {
					String tmpCommandDelay = _commandDelayView.getText().toString();
					((TiVoDevice)_device).setMediaAccessKey(tmpCommandDelay);
				}
	    		}
	    	}
		}
	}
}
