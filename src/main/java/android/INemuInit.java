/*
 * Client side of a Binder interface with one call, setInputMethodCallback, which hands an
 * INemuInitIMECallback to another process. asInterface turns a raw IBinder into an INemuInit. For
 * a remote binder, the private Proxy writes each call into a Parcel tagged with DESCRIPTOR and
 * sends it with TRANSACTION_setInputMethodCallback.
 */
package android;

public interface INemuInit extends android.os.IInterface
{
  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends android.os.Binder implements android.INemuInit
  {

    /**
     * Returns null for a null binder. Returns the object itself when queryLocalInterface finds an
     * INemuInit under DESCRIPTOR in this process, and otherwise wraps the binder in a new Proxy.
     */
    public static android.INemuInit asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof android.INemuInit))) {
        return ((android.INemuInit)iin);
      }
      return new Stub.Proxy(obj);
    }

    public static android.INemuInit getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }

    private static class Proxy implements android.INemuInit
    {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }

      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }

      @Override public void setInputMethodCallback(android.INemuInitIMECallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder, so the same call both registers and clears
          // the callback.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setInputMethodCallback, _data, _reply, 0);
          // When transact reports the code as not handled, the call goes to sDefaultImpl if one is
          // set, and the reply is not read.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setInputMethodCallback(callback);
            return;
          }
          // Rethrows any exception the remote side wrote into the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public static android.INemuInit sDefaultImpl;
    }

    static final int TRANSACTION_setInputMethodCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
  }

  public static final java.lang.String DESCRIPTOR = "android.INemuInit";

  public void setInputMethodCallback(android.INemuInitIMECallback callback) throws android.os.RemoteException;
}
