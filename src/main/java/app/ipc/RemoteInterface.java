/*
 * Minimal Android IInterface that wraps a given IBinder and returns it from asBinder.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;

public class RemoteInterface implements IInterface {
    private final IBinder binder;

    private final String descriptor;

    /**
     * Protected, so instances come from subclasses or from this package.
     */
    protected RemoteInterface(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
