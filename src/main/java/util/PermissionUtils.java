/*
 * Checks a runtime permission through ContextCompat. The null test short-circuits, so
 * checkSelfPermission never receives a null context.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionUtils {
    private PermissionUtils() {
    }

    /**
     * Without a context no permission counts as granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
