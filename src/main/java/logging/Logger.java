/*
 * Static logging helpers that all write to logcat under the single FaceSDK tag. Several names are
 * aliases for the same level: log and debug write debug entries, and i and logInfo write info
 * entries. w and warn log warnings with the stack trace. error, e, logError and logException write
 * error entries whose message is the throwable's own message.
 */
package logging;

import android.util.Log;

/**
 * The SDK's log: messages go to logcat under one tag, throwables with their stack trace.
 */
public final class Logger {
    private static final String TAG = "FaceSDK";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void w(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void warn(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }

    public static void logError(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }
}
