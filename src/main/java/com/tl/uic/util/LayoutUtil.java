/*
 * Reads per-screen capture settings from the "AutoLayout" config item as JSON and answers
 * questions about one screen at a time. The JSON is parsed lazily into a static object on the
 * first lookup. getLayoutInfo maps a screen's simple class name to its settings: it falls back to
 * the global entry, and it fills a page entry's missing keys from the global settings. The
 * doAutoLayout methods use the result to call Tealeaf.logScreenLayout with a display name and a
 * delay. The capture queries combine a per-screen key with the ScreenChange gate. Failures are
 * logged and turned into default values, not thrown.
 */
package com.tl.uic.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.ibm.eo.EOCore;
import com.tl.uic.Tealeaf;
import com.tl.uic.TealeafEOLifecycleObject;
import com.tl.uic.model.BaseTarget;
import com.tl.uic.model.Layout;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LayoutUtil {

    /**
     * Layout delays at or below this many milliseconds are replaced by DefaultAutoLayoutDelay in
     * doAutoLayoutHelper; for example, a configured 100 is replaced and 101 is kept.
     */
    private final static int MIN_DELAY = 100;
    private volatile static LayoutUtil _myInstance = null;
    private static String layoutData;
    /**
     * Parsed AutoLayout config, shared by every lookup; it stays null until a parse succeeds, so
     * getLayoutInfo calls load again on each call while it is null.
     */
    private static JSONObject jsonObject;
    /**
     * Key of the entry used for any screen without its own entry, and the source of the defaults
     * merged into page entries.
     */
    public static final String TLF_IBM_GLOBAL_SCREEN_SETTINGS = "IBMGlobalScreenSettings";

    private LayoutUtil() {
    }

    /**
     * All working methods are static, so the instance returned here carries no state of its own.
     */
    public static LayoutUtil getInstance() {
        if (_myInstance == null) {
            synchronized (LayoutUtil.class) {
                _myInstance = new LayoutUtil();
            }
        }

        return _myInstance;
    }

    /**
     * jsonObject is assigned only after the JSONObject constructor returns, so a missing item or a
     * parse error leaves it null and the next lookup tries again.
     */
    private static void load() {

        try {
            layoutData = EOCore.getConfigItemString("AutoLayout", TealeafEOLifecycleObject.getInstance());
            if (layoutData != null) {
                jsonObject = new JSONObject(layoutData);
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in AutoLayout reading AutoLayout from TealeafLayoutConfig.json.");
        }

    }

    /**
     * Returns null when the config can't be loaded, and also when neither the page's entry nor the
     * global entry exists, because pageName then points at a missing key. With
     * {"IBMGlobalScreenSettings":{...},"LoginActivity":{"ScreenShot":true}}, "LoginActivity"
     * yields its own object plus the global keys it lacks, while "Other" yields the global object
     * unchanged. Built-in defaults only fill page entries; they are never returned alone.
     */
    public static JSONObject getLayoutInfo(String pageToFind) {

        Boolean emptyPageName = false;

        // A null or empty name skips the page lookup and goes straight to the global entry.
        if (pageToFind == null || "".equals(pageToFind)) {
            emptyPageName = true;
        }

        try {
            if (jsonObject == null) {
                load();
            }

            if (jsonObject == null) {
                Log.e("UICAndroid", "Please review json data in TealeafLayoutConfig.json it might not be valid json format.");
                return null;
            }

            String pageName = pageToFind;

            if (emptyPageName) {
                pageName = TLF_IBM_GLOBAL_SCREEN_SETTINGS;
            }
            else {
                // use global setting
                if (!jsonObject.has(pageName)) {
                    pageName = TLF_IBM_GLOBAL_SCREEN_SETTINGS;
                }
            }

            JSONObject globalSettingsForAllPages = null;

            if (jsonObject.has(TLF_IBM_GLOBAL_SCREEN_SETTINGS)) {
                globalSettingsForAllPages = jsonObject.getJSONObject(TLF_IBM_GLOBAL_SCREEN_SETTINGS);
            }
            else {
                // no global settings in json data, fall back to built-in defaults
                globalSettingsForAllPages = new JSONObject();
                globalSettingsForAllPages.put("ScreenChange", true);
                globalSettingsForAllPages.put("DisplayName", "");
                // The built-in delay comes from the DefaultAutoLayoutDelay config item, not a
                // fixed number.
                globalSettingsForAllPages.put("CaptureLayoutDelay", EOCore.getConfigItemInt("DefaultAutoLayoutDelay", TealeafEOLifecycleObject.getInstance()));
                globalSettingsForAllPages.put("ScreenShot", false);
                globalSettingsForAllPages.put("numberOfWebviews", 0);
                globalSettingsForAllPages.put("CaptureUserEvents", true);
                globalSettingsForAllPages.put("CaptureScreenVisits", false);
                globalSettingsForAllPages.put("CaptureLayoutOn", 2);
                globalSettingsForAllPages.put("CaptureScreenshotOn", 0);

                // This message is logged on every call for as long as the global entry is absent.
                Log.e("UICAndroid", "Please review json data in TealeafLayoutConfig.json it might not be valid json format.");
            }

            JSONObject pageSettings = null;

            if (jsonObject.has(pageName)) {
                pageSettings = jsonObject.getJSONObject(pageName);
            }

            // page specific settings found, fill in missing keys from global settings
            if (pageName != TLF_IBM_GLOBAL_SCREEN_SETTINGS && pageSettings != null) {
                // Only keys absent from the page are copied, so page values win. pageSettings is
                // the object held inside jsonObject, so the copied keys stay in the cached config,
                // and callers receive that shared object.
                Iterator<String> keysIterator = globalSettingsForAllPages.keys();

                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    if (!pageSettings.has(key)) {
                        pageSettings.put(key, globalSettingsForAllPages.get(key));
                    }
                }
            }

            return pageSettings;
        } catch (Exception e) {
            // Reached, for example, when an entry is not a JSON object and getJSONObject throws;
            // the caller then sees the same null as for missing settings.
            LogInternal.logException(e, "Error in " + LayoutUtil.class.getSimpleName() + " getting value " + pageToFind +
                    " AutoLayout from TealeafLayoutConfig.json.");
            return null;
        }
    }

    /**
     * The activity's simple class name is the key looked up in the AutoLayout config.
     */
    public static  Boolean doAutoLayout(Activity activity, String logicalPageName) {
        return doAutoLayoutHelper(activity, logicalPageName, getClassName(activity));
    }

    /**
     * The androidx fragment's class name chooses the settings, but the layout is still logged
     * against the activity.
     */
    public static  Boolean doAutoLayoutFrag(Activity activity, String logicalPageName, Fragment screenFrag) {
        return doAutoLayoutHelper(activity, logicalPageName, getClassName(screenFrag));
    }

    /**
     * Same as the androidx overload, for framework fragments.
     */
    public static  Boolean doAutoLayoutFrag(Activity activity, String logicalPageName, android.app.Fragment screenFrag) {
        return doAutoLayoutHelper(activity, logicalPageName, getClassName(screenFrag));
    }

    /**
     * Strips the package: "com.example.app.LoginActivity" becomes "LoginActivity". A name with no
     * dot stays whole, because lastIndexOf gives -1 and substring(0) is used. A null object gives
     * null, which getLayoutInfo treats as empty and answers with the global settings.
     */
    private static String getClassName(Object object) {
        if (object == null) return null;
        return object.getClass().getName().substring(object.getClass().getName().lastIndexOf('.')  + 1);
    }

    /**
     * Works in one of two modes, chosen by LogViewLayoutOnScreenTransition. Returns true in every
     * path, whether or not a layout was logged.
     */
    private static Boolean doAutoLayoutHelper(Activity activity, String logicalPageName, String pageName) {
        if (EOCore.getConfigItemBoolean("LogViewLayoutOnScreenTransition", TealeafEOLifecycleObject.getInstance())) {
            try {
                JSONObject layoutData = getLayoutInfo(pageName);
                // Without any settings, layout is taken unless auto instrumentation is disabled;
                // with settings, ScreenChange decides, and a missing key counts as on.
                Boolean takeLayout = (layoutData == null) ? !EOCore.getConfigItemBoolean("DisableAutoInstrumentation", TealeafEOLifecycleObject.getInstance()) : layoutData.optBoolean("ScreenChange", true);
                // getString throws when DisplayName is absent from the merged settings; the catch
                // below then skips logging for this screen.
                String displayName = (layoutData == null) ? null : layoutData.getString("DisplayName");

                // The caller's logical name wins, then the configured DisplayName, then the class
                // name; with "" and "" the result is, for example, "LoginActivity".
                if (!TextUtils.isEmpty(logicalPageName)) {
                    displayName = logicalPageName;
                }
                else if (TextUtils.isEmpty(displayName)) {
                    displayName = pageName;
                }

                int defaultLayoutDelay = EOCore.getConfigItemInt("DefaultAutoLayoutDelay", TealeafEOLifecycleObject.getInstance());
                // getInt also throws on a missing or non-numeric CaptureLayoutDelay, which
                // likewise ends in the catch.
                int layoutDelay = (layoutData == null) ? defaultLayoutDelay : layoutData.getInt("CaptureLayoutDelay");

                // A configured 50 ms is replaced by the default; the default itself is used
                // without this check.
                if (layoutDelay <= MIN_DELAY) {
                    com.ibm.eo.util.LogInternal.log("Log screen delay value should be greater than " + MIN_DELAY + "ms, defaulted to " + defaultLayoutDelay);

                    layoutDelay = defaultLayoutDelay;
                }

                if (takeLayout) {
                    Tealeaf.logScreenLayout(activity, displayName, layoutDelay);
                }
            } catch (Exception e) {
                LogInternal.logException(e, "Error in ");
            }
        } else if (!EOCore.getConfigItemBoolean("DisableAutoInstrumentation", TealeafEOLifecycleObject.getInstance())) {
            Tealeaf.logScreenLayout(activity, logicalPageName);
        }
        return true;
    }

    /**
     * Pauses or resumes Tealeaf for this screen and returns whether user events are captured. A
     * manual pause returns false and leaves the pause state alone. Missing settings still pause,
     * because isLoggingTurnedForScreen is false when there is no layout data. If an exception
     * occurs, the method falls through to resumeTealeaf with whatever value was set before the
     * failure.
     */
    public static Boolean doCaptureUserEvents(Activity activity) {
        Boolean captureUserEvents = false;

        try  {

            if (Tealeaf.isUsingPause()) {
                return captureUserEvents; // user is manually pausing, so don't resume
            }

            JSONObject layoutData = getLayoutInfo(getClassName(activity));
            captureUserEvents = (layoutData == null) ? true : (layoutData.has("CaptureUserEvents") ? layoutData.getBoolean("CaptureUserEvents") : true); // if key does not exist turn on by default

            if (!isLoggingTurnedForScreen(activity) || !captureUserEvents) {
                com.ibm.eo.util.LogInternal.log("CaptureUserEvents for display name:" + ((layoutData == null) ? null : layoutData.opt("DisplayName")));

                Tealeaf.pauseTealeafIsUsingPause(false);
                return false;
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        Tealeaf.resumeTealeaf(captureUserEvents);

        return captureUserEvents;
    }

    /**
     * Makes the same decision as doCaptureUserEvents, without pausing or resuming Tealeaf; the
     * settings are looked up twice, here and inside isLoggingTurnedForScreen.
     */
    public static Boolean canCaptureUserEvents(Activity activity) {
        Boolean captureUserEvents = false;

        try {
            JSONObject layoutData = getLayoutInfo(getClassName(activity));

            if (!isLoggingTurnedForScreen(activity)) {
                return false;
            }

            captureUserEvents = (layoutData == null) ? true : (layoutData.has("CaptureUserEvents") ? layoutData.getBoolean("CaptureUserEvents") : true); // if key does not exist turn on by default

        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return captureUserEvents;
    }

    /**
     * The default true here applies only when the merged settings lack the key; a page entry
     * merged with built-in defaults receives false from them.
     */
    public static Boolean doCaptureScreenVisits(Activity activity) {
        Boolean captureScreenVisits = false;

        try {
            JSONObject layoutData = getLayoutInfo(getClassName(activity));

            if (!isLoggingTurnedForScreen(activity)) {
                return false;
            }

            captureScreenVisits = (layoutData == null) ? true : (layoutData.has("CaptureScreenVisits") ? layoutData.getBoolean("CaptureScreenVisits") : true); // if key does not exist turn on by default
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return captureScreenVisits;
    }

    // returns 0 when logging is turned off for the screen
    public static int doCaptureLayoutOn(Activity activity) {
        int captureLayoutOn = 2;

        try {
            JSONObject layoutData = getLayoutInfo(getClassName(activity));

            if (!isLoggingTurnedForScreen(activity)) {
                return 0;
            }

            captureLayoutOn = (layoutData == null ) ? 2 : (layoutData.has("CaptureLayoutOn") ? layoutData.getInt("CaptureLayoutOn") : 2);  // 2 if key does not exist

        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return captureLayoutOn;
    }

    // returns 0 when logging is turned off for the screen
    public static int doCaptureScreenShotsOn(Object activity) {

        int captureScreenshotOn = 1;

        try {

            JSONObject layoutData = getLayoutInfo(getClassName(activity));

            if (!isLoggingTurnedForScreen(activity)) {
                return 0;
            }

            captureScreenshotOn = (layoutData == null) ? 1 : (layoutData.has("CaptureScreenshotOn") ? layoutData.getInt("CaptureScreenshotOn") : 1);  // 1 if key not set
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return captureScreenshotOn;
    }

    /**
     * Returns null for a null object or when transition logging is off; otherwise the configured
     * DisplayName, or the simple class name when that is empty. A missing DisplayName key throws
     * inside, and the method returns null.
     */
    public static String getAutoLayoutScreenViewName(Object activity) {

        String screenViewName = null;
        try {
            if (activity != null && EOCore.getConfigItemBoolean("LogViewLayoutOnScreenTransition", TealeafEOLifecycleObject.getInstance())) {

                String pageName = getClassName(activity);
                JSONObject layoutData = getLayoutInfo(pageName);
                screenViewName = (layoutData == null) ? null : layoutData.getString("DisplayName");

                screenViewName = TextUtils.isEmpty(screenViewName) ? pageName : screenViewName;
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return screenViewName;
    }

    /**
     * Adds each control's getJSON() in list order; a null layout or an empty control list gives an
     * empty array, never null.
     */
    public static JSONArray getControlsJsonArray(Layout layout)
    {
        JSONArray controlsArray = new JSONArray();
        if (layout != null && layout.getControls() != null) {
            List<BaseTarget> controls = layout.getControls();

            if (controls != null && controls.size() > 0) {
                for (int c = 0; c < controls.size(); c++) {
                    BaseTarget control = controls.get(c);
                    controlsArray.put(control.getJSON());
                }
            }
        }
        return controlsArray;
    }

    /**
     * getBoolean throws when ScreenShot is absent; that is caught here, and the method returns
     * false, as it does for missing settings.
     */
    public static boolean takeScreenShot(Object activity) {
        JSONObject layoutData = getLayoutInfo(getClassName(activity));

        try {
            return (layoutData == null) ? false : (layoutData.getBoolean("ScreenShot"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The ScreenChange gate shared by the capture queries; an exception during the lookup leaves
     * the starting value true.
     */
    private static boolean isLoggingTurnedForScreen(Object activity) {
        boolean captureScreenChange = true;
        try {
            JSONObject layoutData = getLayoutInfo(getClassName(activity));
            captureScreenChange = (layoutData == null) ? false : (layoutData.has("ScreenChange") ? layoutData.getBoolean("ScreenChange") : true);  // off without layout data, on if key does not exist
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return captureScreenChange;
    }

}
