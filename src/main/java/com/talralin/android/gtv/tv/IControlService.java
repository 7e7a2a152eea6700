/*
 * Declares a Binder service with two calls. connect returns a client object as a binder, and
 * hasPairedDevices answers with a boolean. Stub.onTransact checks the interface token, runs the
 * matching method and writes a success marker followed by the result. asInterface returns the
 * local implementation when the binder lives in the same process, and otherwise wraps it in
 * ControlServiceProxy.
 */
package com.talralin.android.gtv.tv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IControlService
        extends IInterface {
    public abstract IControlClient connect()
            throws RemoteException;

    public abstract boolean hasPairedDevices()
            throws RemoteException;

    public abstract class Stub
            extends Binder
            implements IControlService {
        /**
         * Every enforceInterface here compares against this literal, so callers must write the
         * same token.
         */
        private static final String DESCRIPTOR = "com.google.tv.mediadevices.IControlService";
        static final int TRANSACTION_connect = 1;
        static final int TRANSACTION_hasPairedDevices = 2;

        public Stub() {
            // Lets queryLocalInterface in asInterface find this object directly for same-process
            // callers.
            attachInterface(this, "com.google.tv.mediadevices.IControlService");
        }

        public static IControlService asInterface(IBinder binder) {
            IInterface iface = binder.queryLocalInterface("com.google.tv.mediadevices.IControlService");
            if ((iface != null) && ((iface instanceof IControlService))) {
                return (IControlService) iface;
            }
            return new ControlServiceProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean handled = true;
            switch (code) {
                case TRANSACTION_connect:
                    data.enforceInterface("com.google.tv.mediadevices.IControlService");
                    IControlClient client = connect();
                    reply.writeNoException();
                    // The client goes back as its binder. The other process receives a handle it
                    // can turn into an IControlClient through that interface's own asInterface.
                    IBinder clientBinder = client.asBinder();
                    reply.writeStrongBinder(clientBinder);
                    break;
                case TRANSACTION_hasPairedDevices:
                    data.enforceInterface("com.google.tv.mediadevices.IControlService");
                    // A reader of this reply takes 1 as true, and a missing int as 0, or false.
                    boolean hasPaired = hasPairedDevices();
                    reply.writeNoException();
                    // false is left unwritten and reads back as 0
                    if (hasPaired) {
                        reply.writeInt(1);
                    }
                    break;
                default:
                    handled = super.onTransact(code, data, reply, flags);
                    reply.writeString("com.google.tv.mediadevices.IControlService");
                    break;
            }
            return handled;
        }
    }
}
