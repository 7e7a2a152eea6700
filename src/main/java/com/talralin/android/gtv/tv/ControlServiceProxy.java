package com.talralin.android.gtv.tv;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** 
 * Proxy for the {@link IControlService} AIDL-declared service. 
 */
public class ControlServiceProxy implements IControlService {
    /** Descriptor for transactions on this interface. */
    public String getInterfaceDescriptor() {
        // Must equal the descriptor the remote stub checks, or its interface check fails on every
        // transaction.
        return "com.google.tv.mediadevices.IControlService";
    }

    /**
     * Constructs a proxy around a binder object reference.
     *
     * @param remote Reference to the remote stub object.
     */
    ControlServiceProxy(IBinder remote) {
        mRemote = remote;
    }

    /** {@inheritDoc} */
    @Override
    public IControlClient connect() throws RemoteException {
        // Create parcels to carry data.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        // Transaction code 1 is connect and 2 is hasPairedDevices. These numbers must match the
        // stub's numbering.
        try {
            // Marshal the arguments.
            data.writeInterfaceToken(getInterfaceDescriptor());

            // Perform the IPC.
            mRemote.transact(IControlService.Stub.TRANSACTION_connect, data, reply, 0 /*flags*/);

            // Check for and return any exceptions.
            reply.readException();

            // Unmarshall and return the result;
            return IControlClient.Stub.asInterface(reply.readStrongBinder());
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasPairedDevices() throws RemoteException {
        // Create parcels to carry data.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        // The boolean comes back as an int, and any nonzero value means true.
        try {
            // Marshal the arguments.
            data.writeInterfaceToken(getInterfaceDescriptor());

            // Perform the IPC.
            mRemote.transact(IControlService.Stub.TRANSACTION_hasPairedDevices, data, reply, 0 /*flags*/);

            // Check for and return any exceptions.
            reply.readException();

            // Unmarshall and return the result;
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }


    /** {@inheritDoc} */
    @Override
    public IBinder asBinder() {
        // Returns the same binder passed to the constructor.
        return mRemote;
    }

    /** Maintains a reference to the remote AIDL stub object. */
    private IBinder mRemote;
}
