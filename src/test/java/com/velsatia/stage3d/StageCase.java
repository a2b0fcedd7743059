/*
 * Base for the Robolectric tests: it launches MainActivity through an ActivityController, tears it
 * down after each test, and reaches the WebView's client to fire page-finished events and
 * intercepted requests. Scripts come from the ScriptLog shadow. Tests move time in two ways: idle
 * only advances the paused main looper's clock, while until also sleeps in real time so that
 * socket and HTTP threads can post their results to the looper.
 */
package com.velsatia.stage3d;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

// MainActivity as the launcher starts it, and the WebView's part around it.
@RunWith(RobolectricTestRunner.class)
public abstract class StageCase {
    static final String START = "https://appassets.androidplatform.net/cue/3d/index.html";
    /**
     * Set by launch and cleared by destroy; app keeps pointing at the last activity even after it
     * is destroyed.
     */
    ActivityController<MainActivity> ctl;
    MainActivity app;

    MainActivity launch(Intent it) {
        // setup runs create, start, resume and visible, so the WebView has already been given its
        // start URL.
        ctl = Robolectric.buildActivity(MainActivity.class, it).setup();
        return app = ctl.get();
    }
    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }
    @After public void destroy() { if (ctl != null) ctl.pause().stop().destroy(); ctl = null; }

    WebViewClient client() { return shadowOf(app.web).getWebViewClient(); }
    /**
     * The app holds back scripts for the page until this event, as PageTest shows.
     */
    void pageFinished() { client().onPageFinished(app.web, START); }
    List<String> scripts() { return ((ScriptLog) Shadow.extract(app.web)).scripts; }

    /**
     * A main-frame GET with no gesture and no headers, enough for the client's URL checks.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
    WebResourceResponse get(String url) { return client().shouldInterceptRequest(app.web, request(url)); }
    static byte[] body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads until read returns 0 or -1, collecting the whole body.
        InputStream in = r.getData(); byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /**
     * Advances the main looper's clock by ms, running every task that comes due in that span.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    // runs the main looper in real time until c holds (at most 5 s)
    static void until(BooleanSupplier c) throws InterruptedException {
        // Each pass sleeps 10 ms of real time and then idles 10 ms of looper time, so both clocks
        // move together until c holds or five seconds have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10); idle(10);
        }
    }
}
