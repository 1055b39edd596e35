package ipc.receiver;

import android.os.Build;

/**
 * Platform level checks for the receiver helpers.
 */
final class ApiVersion {
    private ApiVersion() {
    }

    /**
     * True from Android 13 (API 33), where registerReceiver takes the export flags.
     */
    static boolean isAtLeastT() {
        // Checks the platform the app is running on, not the target SDK.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
