/*
 * Holds a screen name and the controls a caller fills in, plus the session and placeholder that
 * TLFCache.flush uses to put a parked layout into its slot; getJSON renders it on each call.
 */
package com.tl.uic.model;

import com.tl.uic.util.LayoutUtil;
import com.tl.uic.util.LogInternal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named screen layout and its controls; its message is type 10.
 */
public class Layout {

    private final String name;
    private final List<BaseTarget> controls = new ArrayList<BaseTarget>();
    /**
     * Set to true and final, so it never changes.
     */
    private final Boolean canUpdate = true;
    private String sessionId;
    private LayoutPlaceHolder layoutPlaceHolder;

    public Layout(String name) {
        this.name = name;
    }

    public final List<BaseTarget> getControls() {
        return controls;
    }

    public final Boolean getCanUpdate() {
        return canUpdate;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final LayoutPlaceHolder getLayoutPlaceHolder() {
        return layoutPlaceHolder;
    }

    public final void setLayoutPlaceHolder(LayoutPlaceHolder layoutPlaceHolder) {
        this.layoutPlaceHolder = layoutPlaceHolder;
    }

    public final JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            // Controls are converted at call time, one JSON object per control; a JSONException
            // leaves whatever was put before it.
            json.put("type", 10).put("name", name).put("controls", LayoutUtil.getControlsJsonArray(this));
        } catch (JSONException e) {
            LogInternal.logException(e, "Error in " + Layout.class.getSimpleName() + ".");
        }
        return json;
    }
}
