/*
 * Waits until a screen's unsized views are laid out, then starts the screenshot and layout capture
 * tasks. On its callback, a listener checks its view's grandchildren (the children of each child)
 * and registers further listeners on those that still have zero width or height. Every listener
 * shares the screen listener's counter. Each callback removes its own listener and decrements that
 * counter. When the counter reaches 0 and the capture conditions hold, a new thread posts to the
 * UI thread, which starts the tasks and releases the screen listener's latch.
 */
package com.tl.uic.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ibm.eo.EOCore;
import com.tl.uic.Tealeaf;
import com.tl.uic.TealeafEOLifecycleObject;
import com.tl.uic.app.UICActivity;
import com.tl.uic.webkit.UICWebView;

import java.util.concurrent.CountDownLatch;

// adds global layout listeners to child views that are not laid out yet, and captures the screen
// once the last pending listener has been called
@SuppressLint("NewApi")
public class UICOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private Activity activity;
    private View view;
    private String logicalPageName;
    /**
     * Counted on the screen's listener: starts at 1 for its own pending callback; each child
     * listener added increments it, each callback decrements it, and the capture runs only when it
     * reaches 0.
     */
    private int numOnGlobalLayoutListener = 1;
    // the listener registered for the whole screen; child listeners count and capture through it
    private UICOnGlobalLayoutListener screenListener = this;
    /**
     * Passed on to both capture tasks as their sleep before capturing.
     */
    private int delayMS;
    /**
     * When false, only the screenshot can be taken; the LogScreenTask is skipped.
     */
    private Boolean takeLogScreenLayout;
    /**
     * Only the screen listener's latch is counted down, once the capture has been started.
     */
    private CountDownLatch countDownLatch;

    /**
     * Uses a 1 ms delay and takes the layout log.
     */
    public UICOnGlobalLayoutListener(Activity activity, View view, String logicalPageName) {
        init(activity, view, logicalPageName, 1, true);
    }

    public UICOnGlobalLayoutListener(Activity activity, View view, String logicalPageName, int delayMS) {
        init(activity, view, logicalPageName, delayMS, true);
    }


    public UICOnGlobalLayoutListener(Activity activity, View view, String logicalPageName, int delayMS, Boolean takeLogScreenLayout) {
        init(activity, view, logicalPageName, delayMS, takeLogScreenLayout);
    }

    private void init(Activity activity, View view, String logicalPageName, int delayMS, Boolean takeLogScreenLayout) {
        this.activity = activity;
        this.view = view;
        this.logicalPageName = logicalPageName;
        this.delayMS = delayMS;
        this.takeLogScreenLayout = takeLogScreenLayout;
    }

    public final CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public final void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    public final void onGlobalLayout() {

        if (this.view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) this.view).getChildCount(); i++) {
                View childView = ((ViewGroup) this.view).getChildAt(i);
                this.setListenersOnChildren(childView);
            }
        }

        // Removing the listener makes each one run once, so each one decrements the counter
        // exactly once.
        this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Children were counted in setListenersOnChildren before this decrement. For a screen with
        // two unsized grandchildren, the counter goes 1 to 3, then 2 here; the two child callbacks
        // take it to 1 and then to 0, and the second one starts the capture.
        this.screenListener.numOnGlobalLayoutListener--;

        // only take screen shot when the last one is called and there are no onGlobal layouts remaining in the activity.
        if (!(this.screenListener.view instanceof UICWebView) &&
                ((this.activity instanceof UICActivity && ((UICActivity)this.activity).getTakeSnapshotAfterCreate())
                        || EOCore.getConfigItemBoolean("LogViewLayoutOnScreenTransition", TealeafEOLifecycleObject.getInstance())) &&
                (!(this.activity instanceof UICActivity) || !(((UICActivity)this.activity).getTookImage())) &&
                (this.screenListener.numOnGlobalLayoutListener == 0)) {

            // Runs only when the screen view is not a UICWebView, a UICActivity snapshot or
            // transition logging is wanted, a UICActivity has not already taken its image, and no
            // listener is pending.
            Thread bgThread = new Thread() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (activity instanceof UICActivity && ((UICActivity) activity).getTakeSnapshotAfterCreate()) {

                                // The simple class name, stripped of its package as in
                                // LayoutUtil.getClassName.
                                String className = activity.getClass().getName().substring(activity.getClass().getName().lastIndexOf('.') + 1);
                                // prefer logical page name over class name
                                String name = logicalPageName != null ? logicalPageName : className;

                                // Captures the screen listener's view, not the child view whose
                                // callback got here. Marking the image as taken right after makes
                                // the check above block later captures for that activity.
                                ScreenShotTask screenShotTask = new ScreenShotTask(screenListener.view, name, logicalPageName, className, delayMS);
                                CustomAsyncTaskCompatUtil.executeParallel(screenShotTask);
                                ((UICActivity) activity).setTookImage(true);
                            }

                            if (takeLogScreenLayout && EOCore.getConfigItemBoolean("LogViewLayoutOnScreenTransition", TealeafEOLifecycleObject.getInstance())) {
                                // The layout task reserves its cache slot under the session that
                                // is current at this moment.
                                LogScreenTask task = new LogScreenTask(Tealeaf.getCurrentSessionId(), activity, logicalPageName, delayMS);
                                CustomAsyncTaskCompatUtil.executeParallel(task);
                            }

                            if (screenListener.getCountDownLatch() != null) {
                                screenListener.getCountDownLatch().countDown();
                            }
                        }
                    });
                }
            };

            bgThread.start();
        }
    }

    /**
     * Skips ListView, ImageView, LinearLayout and TextView (along with their subclasses), and any
     * view that already has both a width and a height. The direct child passed in is not checked
     * itself; only its children are.
     */
    public final void setListenersOnChildren(View childView) {

        if (childView instanceof ViewGroup) {

            ViewGroup viewGroup = (ViewGroup) childView;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {

                final View kid = viewGroup.getChildAt(i);

                if ((!(kid instanceof ListView))  && (!(kid instanceof ImageView))  && (!(kid instanceof LinearLayout)) && (!(kid instanceof TextView)) && ((kid.getHeight() == 0) || (kid.getWidth() == 0))) {
                    // child is not laid out yet, wait for its own global layout before capturing
                    UICOnGlobalLayoutListener kidListener = new UICOnGlobalLayoutListener(this.activity, kid, logicalPageName, delayMS, takeLogScreenLayout);
                    // Each new listener reports to the screen listener, so nested levels all share
                    // one counter and one capture.
                    kidListener.screenListener = this.screenListener;
                    kid.getViewTreeObserver().addOnGlobalLayoutListener(kidListener);
                    // The counter is incremented before the calling listener decrements it, so it
                    // can't reach 0 while listeners are still being added.
                    this.screenListener.numOnGlobalLayoutListener++;
                }
            }

        }

    }
}
