/*
 * Registers a receiver through ReceiverCompat.registerReceiverCompat, sends a matching broadcast
 * from the same application context and checks that it arrives once with its action and extra
 * intact.
 */
package ipc.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverCompatTest {
    private static final String ACTION = "ipc.receiver.test.PING";

    @Test
    @SuppressWarnings("deprecation")
    public void registeredReceiverGetsBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        ReceiverCompat.registerReceiverCompat(context, receiver, new IntentFilter(ACTION));

        context.sendBroadcast(new Intent(ACTION).putExtra("n", 7));
        // Robolectric queues broadcast delivery on the main looper, so the looper must be idled
        // before the list is read; without this step the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one delivery shows that the receiver was registered once for the filter's
        // action.
        assertEquals(1, received.size());
        assertEquals(ACTION, received.get(0).getAction());
        assertEquals(7, received.get(0).getIntExtra("n", 0));
    }
}
