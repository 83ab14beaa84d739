/*
 * Waits delayMS on a background thread, then asks EnhancedImageUtil.snapShot to capture the view
 * under the given names. When it finishes, it counts down an optional latch on the main thread so
 * a waiting caller can continue.
 */
package com.tl.uic.util;

import android.os.AsyncTask;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class ScreenShotTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * A weak reference so the task doesn't keep the view alive; once the view is collected, get()
     * returns null and that null goes to snapShot.
     */
    private WeakReference<View> viewWeakReference;
    private String name;
    private String logicalPageName;
    private String className;
    private int delayMS;
    private CountDownLatch countDownLatch;

    public ScreenShotTask(View view, String name, String logicalPageName, String className, int delayMS) {
        this.viewWeakReference = new WeakReference<View>(view);
        this.name = name;
        this.logicalPageName = logicalPageName;
        this.className = className;
        this.delayMS = delayMS;
    }

    public final CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public final void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        Boolean processed = false;

        try {

            if (this.viewWeakReference != null) {
                Thread.sleep(this.delayMS);

                processed = EnhancedImageUtil.snapShot(this.viewWeakReference.get(), this.name, this.logicalPageName, this.className);
            }

        } catch (Exception e) {
            LogInternal.logException(e, "Error in " + ScreenShotTask.class.getSimpleName() + ".");
        }

        // Stays false when snapShot reports false or when the sleep or capture throws.
        return processed;
    }

    @Override
    protected final void onPostExecute(Boolean processed) {
        // The result is not used; completion only releases the latch, if one was set.
        if (getCountDownLatch() != null) {
            getCountDownLatch().countDown();
        }
    }

}
