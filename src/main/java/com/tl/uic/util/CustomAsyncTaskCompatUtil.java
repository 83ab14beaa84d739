package com.tl.uic.util;

import android.os.AsyncTask;

/**
 * Runs tasks on AsyncTask's thread pool, so a slow capture does not hold up the next one.
 */
public final class CustomAsyncTaskCompatUtil {

    private CustomAsyncTaskCompatUtil() {
    }

    public static void executeParallel(AsyncTask<Void, ?, ?> task) {
        // An AsyncTask can run only once, so executing the same task again throws
        // IllegalStateException.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
