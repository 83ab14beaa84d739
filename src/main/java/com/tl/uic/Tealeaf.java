/*
 * Holds capture state as volatile statics that are read from any thread: the current logical page,
 * the pause flags, and whether gestures are captured. logScreenLayout records the page and runs a
 * LogScreenTask on AsyncTask's thread pool, while logLayoutHelper builds a Layout by walking the
 * window's view tree. Gesture calls become type 11 JSON messages, queued with TLFCache under the
 * current session id unless capture is paused or gestures are off.
 */
package com.tl.uic;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ibm.eo.EOCore;
import com.tl.uic.model.BaseTarget;
import com.tl.uic.model.Layout;
import com.tl.uic.util.CustomAsyncTaskCompatUtil;
import com.tl.uic.util.LogInternal;
import com.tl.uic.util.LogScreenTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The capture module's entry points: session, logical page, pause and resume, and logging of
 * layouts (type 10) and gestures (type 11). While paused, nothing is queued.
 */
public final class Tealeaf {

    /**
     * Set by logScreenLayout and by logLayoutHelper; null until either one runs.
     */
    private static volatile String currentLogicalPage;
    private static volatile boolean paused = false;
    private static volatile boolean usingPause = false;
    /**
     * Changed only by resumeTealeaf; pausing leaves it as it was.
     */
    private static volatile boolean captureUserEvents = true;

    private Tealeaf() {
    }

    public static String getCurrentSessionId() {
        return EOCore.getCurrentSessionId();
    }

    public static String getCurrentLogicalPage() {
        return currentLogicalPage;
    }

    /**
     * Pauses capture; isUsingPause tells whether the app itself paused it.
     */
    public static void pauseTealeafIsUsingPause(boolean isUsingPause) {
        usingPause = isUsingPause;
        paused = true;
    }

    public static boolean isUsingPause() {
        return usingPause;
    }

    /**
     * Resumes capture; gestures are captured only when captureUserEvents is true.
     */
    public static void resumeTealeaf(Boolean captureUserEvents) {
        // Unboxing means a null argument throws NullPointerException before either flag changes.
        Tealeaf.captureUserEvents = captureUserEvents;
        usingPause = false;
        paused = false;
    }

    public static void logScreenLayout(Activity activity, String name, int delayMS) {
        currentLogicalPage = name;
        // The session id is read here, on the caller's thread, before the task starts.
        CustomAsyncTaskCompatUtil.executeParallel(new LogScreenTask(getCurrentSessionId(), activity, name, delayMS));
    }

    public static void logScreenLayout(Activity activity, String name) {
        logScreenLayout(activity, name, EOCore.getConfigItemInt("DefaultAutoLayoutDelay", TealeafEOLifecycleObject.getInstance()));
    }

    /**
     * The layout of the activity's window, one control per view; null for a null activity or while
     * paused. The caller queues it.
     */
    public static Layout logLayoutHelper(Activity activity, String name, boolean flag) {
        // While paused, nothing is built and the logical page is left unchanged.
        if (activity == null || paused) {
            return null;
        }

        currentLogicalPage = name;
        Layout layout = new Layout(name);
        // The decor view is the window's root, so the controls include the views around the
        // content as well as the content itself.
        addControls(activity.getWindow().getDecorView(), layout.getControls());
        return layout;
    }

    /**
     * Walks depth first, each parent before its children: a FrameLayout holding a TextView yields
     * [FrameLayout, TextView].
     */
    private static void addControls(View view, List<BaseTarget> controls) {
        controls.add(new BaseTarget(view));

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addControls(((ViewGroup) view).getChildAt(i), controls);
            }
        }
    }

    public static void logGestureEvent(Activity activity, MotionEvent event, String gesture, String pageName) {
        logGesture(gesture, pageName, event, null, 0, 0);
    }

    public static void logFlingGestureEvent(Activity activity, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, String gesture, String pageName) {
        logGesture(gesture, pageName, e1, e2, velocityX, velocityY);
    }

    private static void logGesture(String gesture, String pageName, MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        // Checked at each gesture, so a gesture made while paused is dropped, not kept for later.
        if (paused || !captureUserEvents) {
            return;
        }

        try {
            JSONObject message = new JSONObject().put("type", 11).put("event", gesture).put("page", pageName)
                    .put("x", start.getX()).put("y", start.getY());
            // Only the fling path passes an end event; it adds the end point and both velocities.
            if (end != null) {
                message.put("x2", end.getX()).put("y2", end.getY()).put("velocityX", velocityX).put("velocityY", velocityY);
            }
            TLFCache.addMessage(getCurrentSessionId(), message);
        } catch (JSONException e) {
            LogInternal.logException(e, "Error in " + Tealeaf.class.getSimpleName() + " logging " + gesture + ".");
        }
    }
}
