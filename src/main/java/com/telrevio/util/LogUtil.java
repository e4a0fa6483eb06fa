/*
 * Forwards messages to android.util.Log at info, debug or error level, and only the two-argument
 * info method lets the caller pick the tag.
 */
package com.telrevio.util;

import android.util.Log;

/**
 * Log helper of the app: one tag, or the caller's tag.
 */
public class LogUtil {
    private static final String TAG = "Zeroner";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
