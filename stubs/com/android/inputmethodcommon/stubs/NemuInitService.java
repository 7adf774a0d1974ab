/*
 * Stand-in for the emulator's nemuinit system service, which can't be had off the emulator. It
 * does the service's side of INemuInit: it keeps the callback that the IME registers and delivers
 * strings to it the way the emulator does. Its ShadowServiceManager hands it out as the raw binder
 * of ServiceManager.getService("nemuinit"), so the IME reaches it through INemuInit's Proxy.
 */
package com.android.inputmethodcommon.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NemuInitService extends Binder {
    public static final NemuInitService INSTANCE = new NemuInitService();

    private volatile IBinder callback;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION + 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("android.INemuInit");
        // A null binder clears the registration.
        callback = data.readStrongBinder();
        reply.writeNoException();
        return true;
    }

    public IBinder getCallback() {
        return callback;
    }

    /** Sends one message to the registered callback, as the emulator does. */
    public void deliver(String message) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.INemuInitIMECallback");
            data.writeString(message);
            callback.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** Answers "nemuinit" with the stand-in; every other name as Robolectric does. */
    @Implements(ServiceManager.class)
    public static class ShadowServiceManager extends org.robolectric.shadows.ShadowServiceManager {
        @Implementation
        protected static IBinder getService(String name) {
            return "nemuinit".equals(name) ? INSTANCE
                    : org.robolectric.shadows.ShadowServiceManager.getService(name);
        }
    }
}
