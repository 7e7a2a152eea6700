package com.talralin.android.gtv.tv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The client handle that IControlService.connect returns over Binder.
 */
public interface IControlClient extends IInterface {

    /**
     * Server-side base for IControlClient.
     */
    public static abstract class Stub extends Binder implements IControlClient {
        private static final String DESCRIPTOR = "com.google.tv.mediadevices.IControlClient";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same-process callers get the implementation itself; remote callers get a handle that
         * holds the binder.
         */
        public static IControlClient asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iface != null) && ((iface instanceof IControlClient))) {
                return (IControlClient) iface;
            }
            return new IControlClient() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
