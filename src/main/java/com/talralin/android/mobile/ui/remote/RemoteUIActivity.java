package com.talralin.android.mobile.ui.remote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.TalraLinApplication;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.utility.BtvUtils;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.mobile.remote.tivo.TiVoDevice;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.OnDeviceSelectedListener;
import com.talralin.remote.RemoteDataType;
import com.talralin.remote.RemoteDeviceManager;
import com.talralin.remote.anymote.AnymotePairingException;
import com.talralin.remote.model.Channel;
import com.talralin.remote.model.Recording;
import com.talralin.remote.ui.RemoteNavigation;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.util.List;

/**
 * The remote screen: the device list (remoteView), the navigation bar of the active device and its
 * remote (remote_view). "Gesture" and "Keyboard" are the generic remotes; the other buttons are the
 * device's own. It hears the active device's callbacks and asks the user for a PIN when one is
 * needed.
 */
public class RemoteUIActivity extends FragmentActivity implements OnDeviceSelectedListener, NetworkDevice.NetworkDeviceListener, View.OnClickListener {
    private static final String LOG_TAG = RemoteUIActivity.class.getName();
    private static final String SELECT_DEVICE = "SelectDevice";

    private RemoteDeviceManager mManager;
    private RemoteNavigation mNavigation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the preferred orientation before setContentView inflates the remote layout.
        ViewHelpers.preferredOrientation(this);

        setContentView(R.layout.remote_ui);

        mNavigation = new RemoteNavigation(this, this, (LinearLayout) findViewById(R.id.remote_navigation));
        mNavigation.setBaseOnClickListener(this);
        ((TalraLinApplication) getApplication()).setRemoteNavigation(mNavigation);

        mManager = BtvUtils.getRemoteManager(this);
        MobileNetworkDevices devices = MobileNetworkDevices.getInstance(this);
        mManager.setNetworkDevices(devices);
        mManager.setDeviceListener(this);
        mManager.setDeviceSelectedListener(this);
        // This screen can ask for a PIN, so a remembered device found again is announced to it.
        BtvUtils.setApplicationReadyForPINInput(true);

        FragmentManager fragments = getSupportFragmentManager();
        SelectDeviceFragment list = (SelectDeviceFragment) fragments.findFragmentByTag(SELECT_DEVICE);
        if (list == null) {
            list = SelectDeviceFragment.newInstance();
            fragments.beginTransaction().add(R.id.remoteView, list, SELECT_DEVICE).commit();
        }
        list.setListener(mManager);

        NetworkDevice active = mManager.get_activeDevice();
        if (active != null) {
            onDeviceSelected(active.deviceLookupKey());
        } else {
            // The remembered device becomes active when the list's search finds it.
            mManager.restoreRemoteInfo();
            devices.addObserver(mManager);
            ((TalraLinApplication) getApplication()).getRemoteNavigation();
        }
    }

    /**
     * The manager made the device active (possibly on a discovery thread): the bar gets its
     * buttons, and the gesture remote, the bar's first button, is shown.
     */
    @Override
    public void onDeviceSelected(String deviceId) {
        Logger.Log.v(LOG_TAG, "onDeviceSelected(%s)", deviceId);
        runOnUiThread(new Runnable() {
            public void run() {
                NetworkDevice device = mManager.get_activeDevice();
                ((TalraLinApplication) getApplication()).getRemoteNavigation();
                if (device != null && !isFinishing()) {
                    TalraLinRemoteUI ui = device.getRemoteUIActivity();
                    ui.setManager(mManager);
                    ui.setFragmentParams(getSupportFragmentManager(), R.id.remote_view);
                    showRemote(gestureRemote(device));
                }
            }
        });
    }

    @Override
    public void onDeviceSelectionPaused() {
        Logger.Log.v(LOG_TAG, "onDeviceSelectionPaused");
    }

    /**
     * A navigation button: the generic remotes are shown here, the rest by the device's remote UI.
     */
    @Override
    public void onClick(View view) {
        mNavigation.setSelectedButton(view);
        CharSequence title = ((Button) view).getText();
        NetworkDevice device = mManager.get_activeDevice();
        if ("Gesture".equals(title)) {
            showRemote(gestureRemote(device));
        } else if ("Keyboard".equals(title)) {
            showRemote(new KeyboardRemoteFragment(mManager));
        } else if (device != null) {
            device.getRemoteUIActivity().onNavigationClick(view);
        }
    }

    private Fragment gestureRemote(NetworkDevice device) {
        return device instanceof TiVoDevice ? new TiVoGestureRemoteFragment(mManager) : new GenericGestureRemoteFragment(mManager);
    }

    private void showRemote(Fragment remote) {
        getSupportFragmentManager().beginTransaction().replace(R.id.remote_view, remote).commitAllowingStateLoss();
    }

    /**
     * The device shows a PIN (Anymote, DISH pairing): the user types it, and it is handed to the
     * device off the UI thread, since the device answers over the network.
     */
    @Override
    public void secretRequired(final NetworkDevice device) {
        runOnUiThread(new Runnable() {
            public void run() {
                final EditText pin = new EditText(RemoteUIActivity.this);
                new AlertDialog.Builder(RemoteUIActivity.this)
                        .setTitle(getString(R.string.remote_pin_title, device.friendlyName()))
                        .setView(pin)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final String secret = pin.getText().toString();
                                new Thread(new Runnable() {
                                    public void run() {
                                        device.setSecret(secret);
                                    }
                                }).start();
                            }
                        })
                        // Cancel ends the connection and its pairing session, so picking the device
                        // again asks anew.
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        device.teardownSocket();
                                    }
                                }).start();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onRemoteReady(NetworkDevice device) {
        mManager.onRemoteReady(device);
    }

    @Override
    public void onRemotePaired(NetworkDevice device) {
        mManager.onRemotePaired(device);
    }

    @Override
    public void onError(NetworkDevice device, Exception e) {
        Logger.Log.v(LOG_TAG, "onError %s: %s", device, e);
        // A refused PIN: the user is told; the device asks for the code again.
        if (e instanceof AnymotePairingException) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(RemoteUIActivity.this, R.string.remote_pin_wrong, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onRemoteData(NetworkDevice device, RemoteDataType type, String data) {
    }

    @Override
    public void onFlingResult(NetworkDevice device, int code) {
    }

    @Override
    public void onGetChannels(NetworkDevice device, List<Channel> channels) {
    }

    @Override
    public void onGetRecordings(NetworkDevice device, List<Recording> recordings) {
    }

    @Override
    public void onRecordingsAdded(NetworkDevice device, List<Recording> recordings) {
    }

    @Override
    public void onRecordingsDeleted(NetworkDevice device, List<Recording> recordings) {
    }
}
