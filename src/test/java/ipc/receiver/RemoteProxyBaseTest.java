/*
 * Drives a RemoteProxyBase subclass against an in-process Binder to check the parcel layout and
 * error path of a call. The request parcel must start with the interface token the remote
 * enforces, followed by the argument. An exception the remote writes into the reply must come back
 * out of the proxy call.
 */
package ipc.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteProxyBaseTest {
    private static final String DESCRIPTOR = "ipc.receiver.test.IRemote";
    /**
     * Any code from FIRST_CALL_TRANSACTION upward is a user transaction; the exact value is
     * checked on the remote side.
     */
    private static final int CODE = Binder.FIRST_CALL_TRANSACTION + 3;

    /** Remote side: checks the token, records the argument and fails on negative values. */
    private static final class Remote extends Binder {
        int code;
        int value;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws unless the parcel starts with DESCRIPTOR, so the proxy's
            // request parcel must write that token first.
            data.enforceInterface(DESCRIPTOR);
            this.code = code;
            this.value = data.readInt();
            if (value < 0) {
                // Parcel.readException can rethrow an IllegalStateException with its message,
                // which the second test relies on.
                reply.writeException(new IllegalStateException("negative " + value));
            } else {
                reply.writeNoException();
            }
            return true;
        }
    }

    private static final class Proxy extends RemoteProxyBase {
        Proxy(Binder binder) {
            super(binder, DESCRIPTOR);
        }

        void send(int value) throws RemoteException {
            Parcel data = newRequestParcel();
            data.writeInt(value);
            // The test expects transactForResult to read the reply and rethrow any exception
            // written into it.
            transactForResult(CODE, data);
        }
    }

    @Test
    public void sendsTokenThenArgument() throws Exception {
        Remote remote = new Remote();
        new Proxy(remote).send(42);
        assertEquals(CODE, remote.code);
        assertEquals(42, remote.value);
    }

    @Test
    public void rethrowsExceptionWrittenByRemote() {
        Remote remote = new Remote();
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> new Proxy(remote).send(-5));
        assertEquals("negative -5", thrown.getMessage());
        // The value was recorded before the exception was written, which shows the call reached
        // the remote.
        assertEquals(-5, remote.value);
    }
}
