/*
 * A VideoView that finds a TV input and plays it. startTv binds to a device list service. When the
 * connection arrives, the callback asks the service for devices and video ports with raw Binder
 * transactions and picks a default device and the first visible port. It then adds this view to
 * the root layout and plays the port's video URI. The connection, defaultDevice and
 * defaultVideoPort fields are shared between startTv and that callback, which runs later, after
 * bindService succeeds.
 */
package com.talralin.android.gtv.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * Wrapper to manage a TV view
 *
 * @see android.widget.VideoView
 */
public class TvView extends VideoView {
    private static String LOG_TAG = TvView.class.getName();
    private RelativeLayout root;
    private Context context;
    private Device defaultDevice;
    private VideoPort defaultVideoPort;
    /**
     * Holds the binding made by the latest startTv until detachFromService releases it.
     */
    private ServiceConnection connection = null;

    public TvView(Context context, RelativeLayout root) {
        super(context);
        this.context = context;
        this.root = root;
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
    }

    /**
     * Releases an earlier binding before startTv makes a new one, so repeated calls hold only one
     * connection. It does nothing when there is no binding.
     */
    private void detachFromService() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }

    /**
     * Returns false only if playback is already running. Otherwise it returns true even when
     * binding fails, so the result means binding was tried, not that TV is playing.
     */
    public boolean startTv() {
        if (getIsTvAlreadyPlaying())
                return false;
        detachFromService();

        // This action must match the device list service, or bindService returns false. A service
        // intent must also name the platform package that holds the service.
        final Intent intent = new Intent("com.google.tv.mediadevices.BIND_DEVICE_LIST_SERVICE").setPackage("com.google.tv.mediadevices");
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.v(LOG_TAG, "onServiceConnected");
                try {
                    // get the devices
                    Parcel outBuffer = Parcel.obtain();
                    // Uses the service's own descriptor as the token, so the service's interface
                    // check accepts this request.
                    outBuffer.writeInterfaceToken(iBinder.getInterfaceDescriptor());

                    Parcel deviceBuffer = Parcel.obtain();
                    // The reply to code 1 is read as a typed array of Device.
                    iBinder.transact(1, outBuffer, deviceBuffer, 0);
                    // Rethrows any exception the service wrote into the reply, so the catch below
                    // handles remote failures too.
                    deviceBuffer.readException();
                    Device[] devices = deviceBuffer.createTypedArray(Device.CREATOR);
                    defaultDevice = null;
                    for (Device device : devices) {
                        Log.v(LOG_TAG, device.toString());
                        // If several devices report isDefault, the last one wins. If none does,
                        // the first device is used.
                        if (device.isDefault() || defaultDevice == null) {
                            defaultDevice = device;
                        }
                    }
                    // Reached only when the service returned an empty device array. This early
                    // return also skips stopService.
                    if (defaultDevice == null) {
                        Log.e(LOG_TAG, "Failed to find a TV device.  TV will not be viewable.");
                        return;
                    }

                    // get the ports and choose the visible one.
                    Parcel videoPortBuffer = Parcel.obtain();
                    // Sends the same request parcel, which holds only the token, again with code
                    // 2. The reply is read as VideoPort objects.
                    iBinder.transact(2, outBuffer, videoPortBuffer, 0);
                    videoPortBuffer.readException();
                    VideoPort[] videoPorts = videoPortBuffer.createTypedArray(VideoPort.CREATOR);
                    defaultVideoPort = null;
                    for (VideoPort vp : videoPorts) {
                        // The first port that is not hidden is chosen. Later ports are only
                        // logged.
                        if ((defaultVideoPort == null) && (!vp.isHidden())) {
                            defaultVideoPort = vp;
                        }
                        Log.v(LOG_TAG, vp.toString());
                    }

                    if (defaultVideoPort == null) {
                        Log.e(LOG_TAG, "Failed to find a visible TV port.  TV will not be viewable.");
                        return;
                    }

                    Log.v(LOG_TAG, String.format("Sam Device Id: %s", defaultDevice.getId()));
                    TvUriUtils.addDeviceId(TvUriUtils.PASSTHROUGH_URI, defaultDevice.getId());
                    ViewGroup.LayoutParams params = root.getLayoutParams();
                    // MATCH_PARENT in both directions makes the view fill the root layout once it
                    // is added.
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    setLayoutParams(params);

                    root.addView(TvView.this);

                    Log.v(LOG_TAG, "Starting video for " + defaultVideoPort.getVideoUri());
                    setVideoURI(defaultVideoPort.getVideoUri());
                    stopPlayback();
                    start();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, e.toString());
                }
                // Runs after success or a caught exception, but not after the two early returns
                // above.
                context.stopService(intent);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.v(LOG_TAG, "onServiceDisconnected");
                context.stopService(intent);
            }
        };

        // try to bind to the service. This should give us an IBinder
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.e(LOG_TAG, "Failed to bind to media service - tv will not be viewable.");
        }
        return true;

    }

    private boolean getIsTvAlreadyPlaying() {
        // Uses VideoView's playback state, so a view that is only bound but not yet started counts
        // as not playing.
        return isPlaying();
    }
}
