/*
 * A WebView subclass that adds only a constructor taking a Context.
 */
package com.zalverel.tools;

import android.content.Context;
import android.webkit.WebView;

public class MLWebView extends WebView {

    public MLWebView(Context context) {
        super(context);
    }
}
