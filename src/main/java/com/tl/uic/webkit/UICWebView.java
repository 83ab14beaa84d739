package com.tl.uic.webkit;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView whose layout pass is not waited on for a screen's capture.
 */
public class UICWebView extends WebView {

    /**
     * With only a Context constructor, this view can't be inflated from XML, which needs the
     * AttributeSet form.
     */
    public UICWebView(Context context) {
        super(context);
    }
}
