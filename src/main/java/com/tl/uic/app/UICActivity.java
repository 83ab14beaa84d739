/*
 * Wires capture into each screen's lifecycle. onCreate records whether to take a screenshot and
 * builds a detector that every touch goes through. Each onResume applies the screen's user-event
 * setting and listens for the content view's layout passes.
 */
package com.tl.uic.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tl.uic.util.LayoutUtil;
import com.tl.uic.util.TLGestureDetector;
import com.tl.uic.util.UICOnGlobalLayoutListener;

/**
 * The activity an app extends: it pauses or resumes capture for each screen, logs its layout and
 * screenshot once it is laid out, and logs its gestures.
 */
public class UICActivity extends Activity {

    private boolean takeSnapshotAfterCreate;
    private boolean tookImage;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        takeSnapshotAfterCreate = LayoutUtil.takeScreenShot(this);
        gestureDetector = new GestureDetector(this, new TLGestureDetector(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LayoutUtil.doCaptureUserEvents(this);
        View content = findViewById(android.R.id.content);
        // A new listener is added on every resume, for example after a pause and resume.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new UICOnGlobalLayoutListener(this, content, null));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector's result is ignored, so logging a gesture never consumes the touch.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public final boolean getTakeSnapshotAfterCreate() {
        return takeSnapshotAfterCreate;
    }

    public final boolean getTookImage() {
        return tookImage;
    }

    public final void setTookImage(boolean tookImage) {
        this.tookImage = tookImage;
    }
}
