/*
 * Forwards taps, double taps, long presses and flings to Tealeaf's gesture logging, tagged with
 * the logical page current at that moment. Each handler checks the SetGestureDetector config item
 * on every event, so the item can be changed at runtime. A fling can also trigger an auto layout
 * capture first.
 */
package com.tl.uic.util;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ibm.eo.EOCore;
import com.tl.uic.Tealeaf;
import com.tl.uic.TealeafEOLifecycleObject;

/**
 * Logs taps, double taps, long presses and flings for an activity, tagged with the logical page
 * current when each gesture is logged.
 */
public class TLGestureDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * Passed to every logging and layout call, and used by LayoutUtil to look up this screen's
     * settings.
     */
    private final Activity activity;

    public TLGestureDetector(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The page name is read before the config check, so the layout and the swipe event both
        // use the same value.
        String pageName = Tealeaf.getCurrentLogicalPage();

        if (EOCore.getConfigItemBoolean("SetGestureDetector", TealeafEOLifecycleObject.getInstance()))
        // On fling up, down, left, or right
        {

            // A layout is captured on a fling only when this screen allows user events and
            // NumberOfWebViews is 0.
            if (LayoutUtil.canCaptureUserEvents(activity) && (EOCore.getConfigItemInt("NumberOfWebViews", TealeafEOLifecycleObject.getInstance()) == 0)) {
                LayoutUtil.doAutoLayout(activity, pageName);
            }

            // The swipe is logged even when no layout was captured above.
            Tealeaf.logFlingGestureEvent(activity, e1, e2, velocityX, velocityY, "swipe", pageName);
        }

        // Returns true whether or not logging is enabled.
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {

        if (EOCore.getConfigItemBoolean("SetGestureDetector", TealeafEOLifecycleObject.getInstance()))
        // On long tap gesture
        {
            Tealeaf.logGestureEvent(activity, e, "tapHold", Tealeaf.getCurrentLogicalPage());
        }

    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        if (EOCore.getConfigItemBoolean("SetGestureDetector", TealeafEOLifecycleObject.getInstance()))
        // On double tap gesture
        {
            // onDoubleTapEvent also fires for the move and up events of the second tap; filtering
            // on ACTION_DOWN logs one event per double tap.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Tealeaf.logGestureEvent(activity, e, "doubleTap", Tealeaf.getCurrentLogicalPage());
            }
        }

        return true;
    }

    /**
     * Runs only after the double-tap timeout has passed, so a double tap is not also logged as two
     * single taps.
     */
    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {

        if (EOCore.getConfigItemBoolean("SetGestureDetector", TealeafEOLifecycleObject.getInstance()))
        // On tap gesture
        {
            Tealeaf.logGestureEvent(activity, e, "tap", Tealeaf.getCurrentLogicalPage());
        }

        return true;
    }

}
