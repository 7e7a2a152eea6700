/*
 * Declares the callback interface a remote control service uses to report connection, location,
 * video and caption events, along with the Binder stub that receives those calls. When a call
 * arrives, Stub.onTransact maps the integer code to one interface method. It checks the interface
 * token, reads the arguments in the same order ControlListenerProxy wrote them, calls the method
 * and then writes a success marker into the reply. asInterface returns the local object when the
 * binder lives in the same process, and otherwise wraps it in ControlListenerProxy. The codes and
 * the descriptor string must match the proxy exactly, or the two ends decode each other's parcels
 * wrongly.
 */
package com.talralin.android.gtv.tv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IControlListener extends IInterface {
    void onCaptionData(Caption caption) throws RemoteException;

    void onCaptionStreamConnected() throws RemoteException;

    void onCaptionStreamDisconnected() throws RemoteException;

    void onConnected() throws RemoteException;

    void onDisconnected(boolean flag) throws RemoteException;

    void onLocationUnavailable(String location) throws RemoteException;

    void onMultipleLocationsAvailable(String location, List<String> locations) throws RemoteException;

    void onNewLocation(String location, EventSource eventSource) throws RemoteException;

    void onVideoSwitched(String video) throws RemoteException;

    static abstract class Stub extends Binder implements IControlListener {
        /**
         * Both ends must use this same token; each enforceInterface below compares the caller's
         * token with this literal.
         */
        private static final String DESCRIPTOR = "com.google.tv.mediadevices.IControlListener";
        /**
         * Codes run from 1 to 9, so every interface method has its own code. Changing a number
         * breaks the match with whatever the proxy sends.
         */
        static final int TRANSACTION_onCaptionData = 9;
        static final int TRANSACTION_onCaptionStreamConnected = 7;
        static final int TRANSACTION_onCaptionStreamDisconnected = 8;
        static final int TRANSACTION_onConnected = 1;
        static final int TRANSACTION_onDisconnected = 2;
        static final int TRANSACTION_onLocationUnavailable = 4;
        static final int TRANSACTION_onMultipleLocationsAvailable = 6;
        static final int TRANSACTION_onNewLocation = 5;
        static final int TRANSACTION_onVideoSwitched = 3;

        public Stub() {
            // Registering this object with the descriptor lets queryLocalInterface in asInterface
            // hand it back directly, so same-process callers skip parceling.
            attachInterface(this, "com.google.tv.mediadevices.IControlListener");
        }

        public static IControlListener asInterface(IBinder binder) {
            IInterface iface = binder.queryLocalInterface("com.google.tv.mediadevices.IControlListener");
            // A local object that does not implement this interface falls through to the proxy
            // path.
            if ((iface != null) && ((iface instanceof IControlListener))) {
                return (IControlListener) iface;
            }
            return new ControlListenerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Stays true for every code handled here; only unknown codes take the result of
            // super.onTransact.
            boolean handled = true;
            // One case per code; each reads exactly what ControlListenerProxy writes for it.
            switch (code) {
                default:
                    handled = super.onTransact(code, data, reply, flags);
                    break;
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query, so a caller can tell which
                    // interface this binder implements.
                    reply.writeString("com.google.tv.mediadevices.IControlListener");
                    break;
                case TRANSACTION_onConnected:
                    // The token comes first in the parcel, so it must be read before any argument.
                    // A mismatched token throws SecurityException before the method runs.
                    data.enforceInterface("com.google.tv.mediadevices.IControlListener");
                    onConnected();
                    // The success marker lets the caller's readException return normally.
                    reply.writeNoException();
                    break;
                case TRANSACTION_onDisconnected:
                    data.enforceInterface("com.google.tv.mediadevices.IControlListener");
                    // The boolean arrives as an int; any nonzero value, for example 1, becomes
                    // true, and 0 becomes false.
                    onDisconnected(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_onVideoSwitched:
                    data.enforceInterface("com.google.tv.mediadevices.IControlListener");
                    onVideoSwitched(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_onLocationUnavailable:
                    data.enforceInterface("com.google.tv.mediadevices.IControlListener");
                    onLocationUnavailable(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_onNewLocation:
                    data.enforceInterface("com.google.tv.mediadevices.IControlListener");
                    String location = data.readString();
                    // A leading 0 marks a null event source.
                    EventSource eventSource = data.readInt() != 0 ? EventSource.CREATOR.createFromParcel(data) : null;
                    onNewLocation(location, eventSource);
                    reply.writeNoException();
                    break;
                case TRANSACTION_onMultipleLocationsAvailable:
                    data.enforceInterface("com.google.tv.mediadevices.IControlListener");
                    // Reads the single location and then the list, in the order they were written.
                    // createStringArrayList returns null when the sender wrote a null list.
                    String firstLocation = data.readString();
                    ArrayList<String> locations = data.createStringArrayList();
                    onMultipleLocationsAvailable(firstLocation, locations);
                    reply.writeNoException();
                    break;
                case TRANSACTION_onCaptionStreamConnected:
                    data.enforceInterface("com.google.tv.mediadevices.IControlListener");
                    onCaptionStreamConnected();
                    reply.writeNoException();
                    break;
                case TRANSACTION_onCaptionStreamDisconnected:
                    data.enforceInterface("com.google.tv.mediadevices.IControlListener");
                    onCaptionStreamDisconnected();
                    reply.writeNoException();
                    break;
                case TRANSACTION_onCaptionData:
                    data.enforceInterface("com.google.tv.mediadevices.IControlListener");
                    // Uses the same marker as the event source: 0 means null, and nonzero means a
                    // Caption follows in the parcel.
                    Caption caption = data.readInt() != 0 ? Caption.CREATOR.createFromParcel(data) : null;
                    onCaptionData(caption);
                    reply.writeNoException();
                    break;
            }
            return handled;
        }
    }
}
