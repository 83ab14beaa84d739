// Stand-in for the core's internal log: writes to the Android log.
package com.ibm.eo.util;

import android.util.Log;

public final class LogInternal {

    private LogInternal() {
    }

    public static void log(String message) {
        Log.d("EOCore", message);
    }
}
