/*
 * Copies the view's fields into JSON once, in the constructor, so later changes to the view are
 * not seen.
 */
package com.tl.uic.model;

import android.view.View;
import android.widget.TextView;

import com.tl.uic.util.LogInternal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One view of a layout: its id, class, position in the window, size and, for a TextView, its text.
 */
public class BaseTarget {

    private final JSONObject json = new JSONObject();

    public BaseTarget(View view) {
        int[] position = new int[2];
        // Coordinates are relative to the window, not the screen.
        view.getLocationInWindow(position);

        try {
            json.put("id", view.getId()).put("type", view.getClass().getSimpleName())
                    .put("x", position[0]).put("y", position[1]).put("width", view.getWidth()).put("height", view.getHeight());
            // Subclasses such as EditText and Button also match, so their text is recorded.
            if (view instanceof TextView) {
                json.put("text", ((TextView) view).getText().toString());
            }
        } catch (JSONException e) {
            LogInternal.logException(e, "Error in " + BaseTarget.class.getSimpleName() + ".");
        }
    }

    public final JSONObject getJSON() {
        return json;
    }
}
