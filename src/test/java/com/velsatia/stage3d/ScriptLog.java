/*
 * Shadows WebView so that every script the app passes to evaluateJavascript is recorded in call
 * order, and then the normal shadow behaviour runs. StageCase reads the list through
 * Shadow.extract.
 */
package com.velsatia.stage3d;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Robolectric's WebView, keeping every script the app hands the page (registered in robolectric.properties).
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
    /**
     * Grows for the life of the WebView; tests remember its size and read only the entries added
     * after it.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
