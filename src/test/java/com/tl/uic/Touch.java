/*
 * Feeds raw touch events straight to an activity's dispatchTouchEvent and advances Robolectric's
 * main-looper clock after each one, so gesture detection that depends on timing sees the gaps each
 * helper chooses.
 */
package com.tl.uic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

/**
 * Touches for an activity under Robolectric, with the main looper idled between them.
 */
public final class Touch {

    private Touch() {
    }

    /**
     * Lets background tasks run for about ms milliseconds, idling the main looper meanwhile.
     */
    public static void settle(int ms) throws InterruptedException {
        // Steps of 50 ms: settle(1000) idles and sleeps 20 times, about one second of real time.
        for (int waited = 0; waited < ms; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs work posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(Activity activity, int action, float x, float y, int idleMs) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Advances the looper clock by idleMs and runs whatever falls due, such as the detector's
        // delayed messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs));
    }

    public static void tap(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(activity, MotionEvent.ACTION_UP, x, y, 500);
    }

    public static void doubleTap(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y, 0);
        // Only 100 ms on the looper clock separate the first up from the second down.
        touch(activity, MotionEvent.ACTION_UP, x, y, 100);
        touch(activity, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(activity, MotionEvent.ACTION_UP, x, y, 500);
    }

    public static void longPress(Activity activity, float x, float y) {
        // The down is held for 1000 ms on the looper clock before the up, so a long-press timer
        // set on the down comes due.
        touch(activity, MotionEvent.ACTION_DOWN, x, y, 1000);
        touch(activity, MotionEvent.ACTION_UP, x, y, 500);
    }

    public static void fling(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y, 10);
        // Moves 100 px every 10 ms: 300 px in 30 ms in all, about 10 px per ms.
        touch(activity, MotionEvent.ACTION_MOVE, x + 100, y, 10);
        touch(activity, MotionEvent.ACTION_MOVE, x + 200, y, 10);
        touch(activity, MotionEvent.ACTION_UP, x + 300, y, 500);
    }
}
