package util;

import android.content.Context;

/**
 * Holds the application context from SDK initialisation on, for parts that have none of their own.
 */
public final class AppContextProvider {
    private static Context context;

    private AppContextProvider() {
    }

    /**
     * Null until setContext has run.
     */
    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        // Keeps the application context, not the argument, so no activity is held statically. A
        // null argument throws.
        AppContextProvider.context = context.getApplicationContext();
    }
}
