/*
 * Runs the library end to end under Robolectric against a local HTTP server, started on the port
 * of the configured PostMessageUrl, that records each posted body. Tests drive activities,
 * fragments and touches, let background tasks and the main looper run, then wait until the
 * expected substrings appear among the posted bodies. Absence is checked by logging a marker
 * gesture afterwards and asserting that nothing read up to the marker contains the excluded text.
 * Bodies and the live config are shared across tests, so config changes are put back at once.
 */
package com.tl.uic;

import static com.tl.uic.Touch.settle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ibm.eo.EOCore;
import com.sun.net.httpserver.HttpServer;
import com.tl.uic.app.UICActivity;
import com.tl.uic.model.LayoutPlaceHolder;
import com.tl.uic.util.LayoutUtil;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The capture jobs, each from its entry to the body posted to a collector listening at the
 * config's PostMessageUrl: layouts, pause and resume, capture once laid out, gestures and
 * sending.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Filled on the server's thread and drained by awaitPosted; a body that one test does not read
     * stays for the next.
     */
    private static final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();
    private static HttpServer collector;

    /**
     * Its only content is a TextView, so its layout carries the text Screen text.
     */
    public static class Screen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Screen text");
            setContentView(text);
        }
    }

    public static class NoSettings extends Activity {
    }

    public static class Shot extends UICActivity {
    }

    public static class Unsized extends UICActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The child is added at width 0 and height 0, so one view in this screen stays
            // unsized.
            frame.addView(new View(this), 0, 0);
            setContentView(frame);
        }
    }

    public static class NoUserEvents extends UICActivity {
    }

    public static class Gestures extends UICActivity {
    }

    /**
     * An AndroidX fragment and a framework fragment; their layouts are expected under their class
     * names without the package.
     */
    public static class Frag extends Fragment {
    }

    public static class AppFrag extends android.app.Fragment {
    }

    @BeforeClass
    public static void startCollector() throws Exception {
        // Listening on the configured port makes TLFCache post here; the context "/" takes any
        // path.
        int port = new URL(EOCore.getConfigItemString("PostMessageUrl", TealeafEOLifecycleObject.getInstance())).getPort();
        collector = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        collector.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 sends no body and makes TLFCache drop the messages it
            // sent.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
    }

    @AfterClass
    public static void stopCollector() {
        collector.stop(0);
    }

    /**
     * Lets the tasks a test started end while the main looper still runs, so that no placeholder
     * of this test is left empty.
     */
    @After
    public void settleTasks() throws InterruptedException {
        settle(1000);
    }

    /**
     * The bodies posted until all the given texts have been posted.
     */
    private static String awaitPosted(String... texts) throws InterruptedException {
        StringBuilder bodies = new StringBuilder();
        // Ten second deadline; each round idles the main looper so work posted to it can move on,
        // then waits up to 50 ms for a body.
        long end = System.currentTimeMillis() + 10000;
        while (!Arrays.stream(texts).allMatch(bodies.toString()::contains)) {
            assertTrue("not posted: " + Arrays.toString(texts), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            String body = posted.poll(50, TimeUnit.MILLISECONDS);
            if (body != null) {
                bodies.append(body);
            }
        }
        return bodies.toString();
    }

    private static void logMarker(String pageName) {
        // A gesture at (1, 1) used as a sync point: a session's queue is sent in order, so once
        // the marker arrives, everything queued before it has been sent.
        Tealeaf.logGestureEvent(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0), "marker", pageName);
    }

    @SuppressWarnings("unchecked")
    private static void setConfig(String key, Object value) throws Exception {
        // Reaches EOCore's static config map by reflection and edits the live entry for
        // TealeafLayoutConfig.json, which later tests also see.
        Field configs = EOCore.class.getDeclaredField("configs");
        configs.setAccessible(true);
        ((Map<String, JSONObject>) configs.get(null)).get("TealeafLayoutConfig.json").put(key, value);
    }

    @Test
    public void layoutsOfAScreenAndItsFragmentsArePosted() throws Exception {
        Activity screen = Robolectric.buildActivity(Screen.class).setup().get();
        LayoutUtil.doAutoLayout(screen, "Logged screen");
        LayoutUtil.doAutoLayoutFrag(screen, null, new Frag());
        LayoutUtil.doAutoLayoutFrag(screen, null, new AppFrag());

        String bodies = awaitPosted("{\"type\":10,\"name\":\"Logged screen\",\"controls\":[{", "\"text\":\"Screen text\"",
                "{\"type\":10,\"name\":\"CaptureTest$Frag\"", "{\"type\":10,\"name\":\"CaptureTest$AppFrag\"");
        // The posted envelope carries the session id next to the messages.
        assertTrue(bodies.contains("\"sessionId\":\"" + Tealeaf.getCurrentSessionId() + "\""));
    }

    @Test
    public void screenWithoutSettingsIsNotLoggedWhenAutoInstrumentationIsOff() throws Exception {
        // Switched off only around the capture of the screen without settings, then put back
        // before the marker.
        setConfig("DisableAutoInstrumentation", true);
        LayoutUtil.doAutoLayout(Robolectric.buildActivity(NoSettings.class).setup().get(), "unlogged screen");
        setConfig("DisableAutoInstrumentation", false);
        logMarker("after the screen without settings");

        assertFalse(awaitPosted("after the screen without settings").contains("unlogged screen"));
    }

    @Test
    public void screenWithoutUserEventsPausesCaptureUntilTheNextScreen() throws Exception {
        // Setting up this screen pauses capture, as the assertions below require; settle lets its
        // tasks finish before the marker.
        Robolectric.buildActivity(NoUserEvents.class).setup();
        settle(1000);
        logMarker("while paused");
        // The next screen's setup resumes capture, so this marker is posted.
        Robolectric.buildActivity(Gestures.class).setup();
        logMarker("next screen");
        String bodies = awaitPosted("next screen");
        assertFalse(bodies.contains("while paused"));
        assertFalse(bodies.contains("CaptureTest$NoUserEvents"));

        // A pause by the app itself is not resumed by the next screen.
        Tealeaf.pauseTealeafIsUsingPause(true);
        Robolectric.buildActivity(Gestures.class).setup();
        settle(1000);
        logMarker("paused by the app");
        // resumeTealeaf clears both pause flags, so the next marker is queued.
        Tealeaf.resumeTealeaf(true);
        logMarker("resumed by the app");
        assertFalse(awaitPosted("resumed by the app").contains("paused by the app"));
    }

    @Test
    public void laidOutScreenQueuesItsScreenshotAndLayoutOnce() throws Exception {
        ActivityController<Shot> controller = Robolectric.buildActivity(Shot.class).setup();
        // The first layout pass queues both the screenshot, with its image data, and the layout.
        awaitPosted("{\"type\":12,\"name\":\"CaptureTest$Shot\"", "\"image\":\"", "{\"type\":10,\"name\":\"CaptureTest$Shot\"");

        // Pausing and resuming registers another layout listener; dispatching a layout pass must
        // not queue a second screenshot or layout.
        controller.pause().resume();
        controller.get().findViewById(android.R.id.content).getViewTreeObserver().dispatchOnGlobalLayout();
        settle(1000);
        logMarker("after the second resume");
        assertFalse(awaitPosted("after the second resume").contains("CaptureTest$Shot"));

        // A screen with a view not yet sized is shot whole once that view's layout pass is called.
        Unsized unsized = Robolectric.buildActivity(Unsized.class).setup().get();
        unsized.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnGlobalLayout();
        awaitPosted("{\"type\":12,\"name\":\"CaptureTest$Unsized\"");
    }

    @Test
    public void gesturesAreQueuedWithTheCurrentPage() throws Exception {
        Activity screen = Robolectric.buildActivity(Gestures.class).setup().get();
        // Lets the screen's capture finish before the fragment sets the current page.
        settle(1000);
        LayoutUtil.doAutoLayoutFrag(screen, null, new Frag());
        Touch.tap(screen, 10, 10);
        Touch.doubleTap(screen, 10, 10);
        Touch.longPress(screen, 10, 10);
        Touch.fling(screen, 10, 10);

        String page = "\"page\":\"CaptureTest$Frag\"";
        // A long press is logged as tapHold and a fling as swipe; only the fling carries
        // velocities.
        awaitPosted("\"event\":\"tap\"," + page, "\"event\":\"doubleTap\"," + page, "\"event\":\"tapHold\"," + page,
                "\"event\":\"swipe\"," + page, "\"velocityX\":");

        // With this set to false the tap is not logged; the setting is put back before the marker.
        setConfig("SetGestureDetector", false);
        Touch.tap(screen, 10, 10);
        setConfig("SetGestureDetector", true);
        logMarker("after the switched off tap");
        assertFalse(awaitPosted("after the switched off tap").contains("\"event\":\"tap\""));
    }

    @Test
    public void onlyMessagesBeforeAnEmptyPlaceholderAreSentAndFailedPostsAreKept() throws Exception {
        String sessionId = Tealeaf.getCurrentSessionId();
        logMarker("before the placeholder");
        // Reserves a slot between two markers, so the second marker is held back by the empty
        // slot.
        LayoutPlaceHolder layoutPlaceHolder = TLFCache.addLayoutPlaceHolder(sessionId);
        logMarker("after the placeholder");
        assertFalse(awaitPosted("before the placeholder").contains("after the placeholder"));

        // Dropping the placeholder unblocks the queue, but updateMessage schedules no flush, so
        // one is requested here.
        TLFCache.updateMessage(null, layoutPlaceHolder);
        TLFCache.delayFlush(sessionId);
        awaitPosted("after the placeholder");

        // With the server stopped the post fails and the marker stays queued; after the restart on
        // the same port, an explicit flush sends it.
        stopCollector();
        logMarker("while the collector is down");
        settle(1000);
        startCollector();
        TLFCache.delayFlush(sessionId);
        awaitPosted("while the collector is down");
    }
}
