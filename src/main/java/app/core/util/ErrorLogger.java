/*
 * Writes errors and debug lines to the Android log under one tag; a null exception message logs as
 * "null".
 */
package app.core.util;

import android.util.Log;

public class ErrorLogger {
    private static final String TAG = "App";

    public static void logException(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
