/*
 * Receiving side of a Binder callback that carries one string per call. A subclass implements
 * onInputMethod. The Stub constructor registers the object under DESCRIPTOR, and onTransact
 * unpacks each incoming Parcel and passes the decoded string to onInputMethod.
 */
package android;

import android.os.IBinder;
import android.os.IInterface;

public interface INemuInitIMECallback extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public abstract static class Stub extends android.os.Binder implements INemuInitIMECallback
    {
        private static final java.lang.String DESCRIPTOR = "android.INemuInitIMECallback";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Descriptor queries are answered with DESCRIPTOR. The one call code checks the
            // interface token, reads a string, invokes onInputMethod and writes an empty success
            // reply. Any other code goes to Binder's default handling.
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onInputMethod:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onInputMethod(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * A sender reaches onInputMethod only by using this same code, the first user call number.
         */
        static final int TRANSACTION_onInputMethod = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onInputMethod(java.lang.String str) throws android.os.RemoteException;
}
