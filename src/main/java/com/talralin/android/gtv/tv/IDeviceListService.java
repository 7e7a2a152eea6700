/*
 * Declares a Binder interface whose two calls return the paired devices and the video ports as
 * untyped lists.
 */
package com.talralin.android.gtv.tv;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public abstract interface IDeviceListService
        extends IInterface {
    public abstract List<Object> getPairedDevices()
            throws RemoteException;

    public abstract List<Object> getVideoPorts()
            throws RemoteException;
}
