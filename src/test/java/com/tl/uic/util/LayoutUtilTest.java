/*
 * Checks LayoutUtil against the test config: how a screen's entry is found and merged with the
 * global one, what each setting query returns for four screens, and how a layout's controls become
 * JSON. The four empty activities matter only through their class names, which are the keys looked
 * up.
 */
package com.tl.uic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.tl.uic.model.BaseTarget;
import com.tl.uic.model.Layout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings of a screen, the setting queries and controls as JSON, against the test config's
 * AutoLayout entries.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutUtilTest {

    public static class Page extends Activity {
    }

    public static class NoScreenChange extends Activity {
    }

    public static class NoUserEvents extends Activity {
    }

    public static class NoSettings extends Activity {
    }

    @Test
    public void pageEntryIsMergedWithTheGlobalOneAndOtherNamesGetTheGlobalEntry() throws Exception {
        // The merged entry for Page: its display name, layout timing and screenshot flag.
        JSONObject page = LayoutUtil.getLayoutInfo("LayoutUtilTest$Page");
        assertEquals("Named page", page.getString("DisplayName"));
        assertEquals(1, page.getInt("CaptureLayoutOn"));
        assertEquals(150, page.getInt("CaptureLayoutDelay"));
        assertFalse(page.getBoolean("ScreenShot"));

        // A name with no entry gets the global entry, which has an empty DisplayName and no
        // CaptureLayoutOn.
        JSONObject global = LayoutUtil.getLayoutInfo("Unknown");
        assertEquals("", global.getString("DisplayName"));
        assertFalse(global.has("CaptureLayoutOn"));
        // Empty and null names return the very same object as an unknown name.
        assertSame(global, LayoutUtil.getLayoutInfo(""));
        assertSame(global, LayoutUtil.getLayoutInfo(null));
    }

    private static String queries(Activity screen) {
        // Joins six results with spaces, in this order: user events, screen visits, layout-on,
        // screenshots-on, take screenshot, view name.
        return LayoutUtil.canCaptureUserEvents(screen) + " " + LayoutUtil.doCaptureScreenVisits(screen) + " "
                + LayoutUtil.doCaptureLayoutOn(screen) + " " + LayoutUtil.doCaptureScreenShotsOn(screen) + " "
                + LayoutUtil.takeScreenShot(screen) + " " + LayoutUtil.getAutoLayoutScreenViewName(screen);
    }

    @Test
    public void queriesGiveTheScreensSettingsOrTheCodesDefaults() {
        // The DisplayName of a nested class is found under the same key as its other settings.
        assertEquals("true true 1 1 false Named page", queries(new Page()));
        assertEquals("false false 0 0 true LayoutUtilTest$NoScreenChange", queries(new NoScreenChange()));
        assertEquals("false true 2 1 false LayoutUtilTest$NoUserEvents", queries(new NoUserEvents()));
        // With no entry at all, every query gives the code's default, and the name falls back to
        // the class name without the package.
        assertEquals("false false 0 0 false LayoutUtilTest$NoSettings", queries(new NoSettings()));
    }

    @Test
    public void controlsBecomeOneJsonObjectEach() throws Exception {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setText("Hello");
        Layout layout = new Layout("Screen");
        layout.getControls().add(new BaseTarget(text));
        layout.getControls().add(new BaseTarget(new Button(RuntimeEnvironment.getApplication())));

        // One object per control, in the order the controls were added.
        JSONArray controls = LayoutUtil.getControlsJsonArray(layout);
        assertEquals(2, controls.length());
        assertEquals("Hello", controls.getJSONObject(0).getString("text"));
        assertEquals("Button", controls.getJSONObject(1).getString("type"));
        // A null layout gives an empty array rather than an error.
        assertEquals(0, LayoutUtil.getControlsJsonArray(null).length());
    }
}
