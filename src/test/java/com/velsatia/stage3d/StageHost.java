/*
 * Runs no assertions: it launches the activity, prints the start page's MIME type and size, fires
 * page-finished, and then for stage.seconds (60 by default) polls every 25 ms. Each pass prints
 * new scripts, toasts and dialogs, using the three counters to remember how many of each have
 * already been printed.
 */
package com.velsatia.stage3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebResourceResponse;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The start: plays the device's and the WebView's part for MainActivity and prints what the app shows.
// mvn -q test -Dtest=StageHost -Dstage.seconds=60 (not part of mvn test)
public class StageHost extends StageCase {
    @Test public void run() throws Exception {
        launch();
        WebResourceResponse page = get(START);
        System.out.println("page " + START + ": " + page.getMimeType() + ", " + body(page).length + " bytes");
        pageFinished();
        int scripts = 0, toasts = 0, dialogs = 0;
        // Long.getLong reads the system property and falls back to 60 seconds.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("stage.seconds", 60);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(25); idle(25);
            List<String> s = scripts();
            for (; scripts < s.size(); scripts++) System.out.println("script: " + s.get(scripts));
            // Only the latest toast's text is read, so two toasts in one 25 ms pass print just the
            // second.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<Dialog> d = ShadowDialog.getShownDialogs();
            for (; dialogs < d.size(); dialogs++) {
                // The cast expects every shown dialog to be an AlertDialog.
                AlertDialog a = (AlertDialog) d.get(dialogs);
                System.out.println("dialog: " + shadowOf(a).getTitle() + "\n" + shadowOf(a).getMessage());
            }
        }
    }
}
