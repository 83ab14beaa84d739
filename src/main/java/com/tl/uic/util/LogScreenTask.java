/*
 * Captures a screen layout after a delay and stores it in a cache slot that was reserved when the
 * task was created. The constructor reserves a LayoutPlaceHolder in TLFCache for the session.
 * doInBackground sleeps, then calls Tealeaf.logLayoutHelper. onPostExecute, on the main thread,
 * releases the optional latch. It then either fills the placeholder and schedules a delayed flush,
 * or tags the layout with its session and placeholder and hands it to TLFCache.setLayout for
 * later.
 */
package com.tl.uic.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ibm.eo.EOCore;
import com.tl.uic.TLFCache;
import com.tl.uic.Tealeaf;
import com.tl.uic.model.Layout;
import com.tl.uic.model.LayoutPlaceHolder;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class LogScreenTask extends AsyncTask<Void, Void, Layout> {

    /**
     * Holding the activity weakly keeps a pending task from keeping it alive; get() can return
     * null after collection, and that null is passed on to logLayoutHelper.
     */
    private WeakReference<Activity> activityWeakReference;
    private String name;
    private int delayMS;
    private String sessionId;
    private CountDownLatch countDownLatch;
    private LayoutPlaceHolder layoutPlaceHolder;

    public LogScreenTask(String sessionId, Activity activity, String name, int delayMS) {
        init(sessionId, activity, name, delayMS);
    }

    private void init(String sessionId, Activity activity, String name, int delayMS) {
        this.sessionId = sessionId;
        this.activityWeakReference = new WeakReference<Activity>(activity);
        // An empty name is resolved from the AutoLayout config, and the result may itself be null.
        this.name = TextUtils.isEmpty(name) ? LayoutUtil.getAutoLayoutScreenViewName(activity) : name;
        this.delayMS = delayMS;
        // The placeholder is taken on the constructing thread, before any delay or capture
        // happens.
        this.layoutPlaceHolder = TLFCache.addLayoutPlaceHolder(this.sessionId);
    }

    public final CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public final void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    @Override
    protected final Layout doInBackground(Void... params) {
        Layout layout = null;
        try {

            if (this.activityWeakReference != null) {

                Thread.sleep(this.delayMS);

                layout = Tealeaf.logLayoutHelper(this.activityWeakReference.get(), this.name, false);
            }
            else {
                com.ibm.eo.util.LogInternal.log("LogScreenTask for " + this.name + " Got Garbage Collected will not have type " + 10);
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in " + LogScreenTask.class.getSimpleName() + ".");
        }

        return layout;
    }

    @Override
    protected final void onPostExecute(Layout layout) {

        // The latch is released first, whatever the capture produced.
        if (getCountDownLatch() != null) {
            getCountDownLatch().countDown();
        }

        // A null layout counts as updatable, so the reserved placeholder is updated with null.
        Boolean canUpdate = (layout == null) ? true : layout.getCanUpdate();

        if (canUpdate) {
            TLFCache.updateMessage(layout, layoutPlaceHolder);

            // The flush uses Tealeaf's current session id when the task's id is the same String
            // instance that the core reports as current.
            String tempSessionId = (this.sessionId == EOCore.getCurrentSessionId()) ? Tealeaf.getCurrentSessionId() : this.sessionId;

            TLFCache.delayFlush(tempSessionId);
        }
        else {

            if (layout != null) {
                String sessionId = (this.sessionId == EOCore.getCurrentSessionId()) ? Tealeaf.getCurrentSessionId() : this.sessionId;
                layout.setSessionId(sessionId);
                layout.setLayoutPlaceHolder(this.layoutPlaceHolder);
            }

            // layout cannot be updated now, keep it to be processed later
            TLFCache.setLayout(layout);
        }

    }
}
