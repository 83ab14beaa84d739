/*
 * Returns false and queues nothing when the view is missing or unsized; otherwise it renders,
 * compresses and queues the shot, and returns true.
 */
package com.tl.uic.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import com.tl.uic.TLFCache;
import com.tl.uic.Tealeaf;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws a view into a PNG and queues it as a screenshot message (type 12) for the current session.
 */
public final class EnhancedImageUtil {

    private EnhancedImageUtil() {
    }

    public static Boolean snapShot(View view, String name, String logicalPageName, String className) throws JSONException {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }

        // At four bytes per pixel, a 1080 by 1920 view needs about 8.3 MB before compression.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        // Any JSONException from these puts reaches the caller; NO_WRAP keeps the Base64 text free
        // of line breaks.
        TLFCache.addMessage(Tealeaf.getCurrentSessionId(), new JSONObject().put("type", 12).put("name", name)
                .put("logicalPageName", logicalPageName).put("className", className)
                .put("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        return true;
    }
}
