package com.tl.uic.example;

import android.view.View;

import com.tl.uic.Touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts ExampleActivity under Robolectric, lets it lay out, taps its button, flings, and waits for
 * the session to be sent to the collector (java stubs/Collector.java).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Lets the first layout pass and its capture finish before any touch.
        Touch.settle(1000);

        View button = activity.findViewById(1);
        int[] position = new int[2];
        button.getLocationInWindow(position);
        // Taps the button's centre, in window coordinates.
        Touch.tap(activity, position[0] + button.getWidth() / 2f, position[1] + button.getHeight() / 2f);
        Touch.fling(activity, 20, 20);
        // Long enough for the 300 ms flush delays and their posts to finish.
        Touch.settle(2000);
    }
}
