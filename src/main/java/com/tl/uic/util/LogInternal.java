package com.tl.uic.util;

import android.util.Log;

/**
 * Writes the library's errors, with their exception, to the Android log.
 */
public final class LogInternal {

    private LogInternal() {
    }

    public static void logException(Exception e, String message) {
        // All of the library's errors are logged under this one tag, so they can be filtered
        // together.
        Log.e("UICAndroid", message, e);
    }
}
