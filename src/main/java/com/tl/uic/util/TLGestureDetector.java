package com.tl.uic.util;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ibm.eo.EOCore;
import com.tl.uic.Tealeaf;
import com.tl.uic.TealeafEOLifecycleObject;

/**
 * Logs taps, double taps, long presses and flings for an activity, tagged with the logical page
 * current when the listener was created.
 */
public class TLGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private final Activity activity;
    private final String pageName;

    public TLGestureDetector(Activity activity) {
        super();
        this.activity = activity;
        // Captured once, so gestures keep this page name even after the logical page changes.
        pageName = Tealeaf.getCurrentLogicalPage();
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (EOCore.getConfigItemBoolean("SetGestureDetector", TealeafEOLifecycleObject.getInstance()))
        // On fling up, down, left, or right
        {

            // A fling triggers a fresh layout capture only when user events are allowed for the
            // screen and no web views are configured.
            if (LayoutUtil.canCaptureUserEvents(activity) && (EOCore.getConfigItemInt("NumberOfWebViews", TealeafEOLifecycleObject.getInstance()) == 0)) {
                LayoutUtil.doAutoLayout(activity, pageName);
            }

            Tealeaf.logFlingGestureEvent(activity, e1, e2, velocityX, velocityY, "swipe", pageName);
        }

        // Returning true marks the fling as consumed.
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {

        if (EOCore.getConfigItemBoolean("SetGestureDetector", TealeafEOLifecycleObject.getInstance()))
        // On long tap gesture
        {
            Tealeaf.logGestureEvent(activity, e, "tapHold", pageName);
        }

    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        if (EOCore.getConfigItemBoolean("SetGestureDetector", TealeafEOLifecycleObject.getInstance()))
        // On double tap gesture
        {
            // onDoubleTapEvent fires for each event of the second tap; restricting to ACTION_DOWN
            // logs one event per double tap.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Tealeaf.logGestureEvent(activity, e, "doubleTap", pageName);
            }
        }

        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {

        if (EOCore.getConfigItemBoolean("SetGestureDetector", TealeafEOLifecycleObject.getInstance()))
        // On tap gesture
        {
            Tealeaf.logGestureEvent(activity, e, "tap", pageName);
        }

        return true;
    }

}
