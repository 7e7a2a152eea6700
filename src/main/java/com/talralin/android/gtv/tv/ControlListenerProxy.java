package com.talralin.android.gtv.tv;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Proxy for a remote IControlListener: each call is marshalled with the transaction code and
 * layout that IControlListener.Stub reads.
 */
public class ControlListenerProxy implements IControlListener {
    private static final String DESCRIPTOR = "com.google.tv.mediadevices.IControlListener";

    private final IBinder mRemote;

    ControlListenerProxy(IBinder remote) {
        mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    /**
     * Sends one call: the interface token, then whatever the writer adds, and rethrows a remote
     * failure.
     */
    private void call(int code, Writer writer) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (writer != null) {
                writer.write(data);
            }
            mRemote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private interface Writer {
        void write(Parcel data);
    }

    @Override
    public void onCaptionData(final Caption caption) throws RemoteException {
        call(IControlListener.Stub.TRANSACTION_onCaptionData, new Writer() {
            public void write(Parcel data) {
                data.writeInt(caption != null ? 1 : 0);
                if (caption != null) {
                    caption.writeToParcel(data, 0);
                }
            }
        });
    }

    @Override
    public void onCaptionStreamConnected() throws RemoteException {
        call(IControlListener.Stub.TRANSACTION_onCaptionStreamConnected, null);
    }

    @Override
    public void onCaptionStreamDisconnected() throws RemoteException {
        call(IControlListener.Stub.TRANSACTION_onCaptionStreamDisconnected, null);
    }

    @Override
    public void onConnected() throws RemoteException {
        call(IControlListener.Stub.TRANSACTION_onConnected, null);
    }

    @Override
    public void onDisconnected(final boolean flag) throws RemoteException {
        call(IControlListener.Stub.TRANSACTION_onDisconnected, new Writer() {
            public void write(Parcel data) {
                data.writeInt(flag ? 1 : 0);
            }
        });
    }

    @Override
    public void onLocationUnavailable(final String location) throws RemoteException {
        call(IControlListener.Stub.TRANSACTION_onLocationUnavailable, new Writer() {
            public void write(Parcel data) {
                data.writeString(location);
            }
        });
    }

    @Override
    public void onMultipleLocationsAvailable(final String location, final List<String> locations) throws RemoteException {
        call(IControlListener.Stub.TRANSACTION_onMultipleLocationsAvailable, new Writer() {
            public void write(Parcel data) {
                data.writeString(location);
                data.writeStringList(locations);
            }
        });
    }

    @Override
    public void onNewLocation(final String location, final EventSource eventSource) throws RemoteException {
        call(IControlListener.Stub.TRANSACTION_onNewLocation, new Writer() {
            public void write(Parcel data) {
                data.writeString(location);
                data.writeInt(eventSource != null ? 1 : 0);
                if (eventSource != null) {
                    eventSource.writeToParcel(data, 0);
                }
            }
        });
    }

    @Override
    public void onVideoSwitched(final String video) throws RemoteException {
        call(IControlListener.Stub.TRANSACTION_onVideoSwitched, new Writer() {
            public void write(Parcel data) {
                data.writeString(video);
            }
        });
    }
}
