/*
 * Base for Binder proxies. A request is built with newRequestParcel, which writes the interface
 * token first, and is then sent with transactForResult or transactOneway. Both methods recycle the
 * request parcel, so it must not be used after sending.
 */
package ipc.receiver;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxyBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel newRequestParcel() {
        Parcel requestParcel = Parcel.obtain();
        requestParcel.writeInterfaceToken(this.descriptor);
        return requestParcel;
    }

    protected final void transactForResult(int code, Parcel requestData) throws RemoteException {
        Parcel replyData = Parcel.obtain();
        try {
            this.binder.transact(code, requestData, replyData, 0);
            // readException rethrows any exception the remote side wrote into the reply.
            replyData.readException();
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            requestData.recycle();
            replyData.recycle();
        }
    }

    /**
     * Sends one-way, with FLAG_ONEWAY, and no reply parcel; the code parameter is ignored and
     * transaction code 1 is always sent.
     */
    protected final void transactOneway(int code, Parcel requestData) {
        try {
            try {
                this.binder.transact(1, requestData, null, IBinder.FLAG_ONEWAY);
            } finally {
                requestData.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception such as RemoteException without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
