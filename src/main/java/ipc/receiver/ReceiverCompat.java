package ipc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public final class ReceiverCompat extends ContextCompat {
    @Deprecated
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (ApiVersion.isAtLeastT()) {
            // The flag is always RECEIVER_EXPORTED here, because this branch only runs when
            // isAtLeastT is already true.
            return context.registerReceiver(receiver, filter, ApiVersion.isAtLeastT() ? Context.RECEIVER_EXPORTED : 0);
        }
        // Older API levels take no export flag, so the plain overload is used.
        return context.registerReceiver(receiver, filter);
    }
}
