/*
 * Drives MainActivity's WebViewClient and back handling directly, passing fake requests to its
 * callbacks. URLs on the app's own assets host are served from bundled files, and links to other
 * hosts go to an outside ACTION_VIEW activity. Back steps through WebView history before
 * finishing. Files shared from another app's content provider are exposed to the page as numbered
 * /_open/ URLs, which the page learns about once loading has finished.
 */
package com.velsatia.stage3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PageTest extends StageCase {
    /**
     * The app's own origin; get returns null for any other host, which leaves the request to the
     * WebView.
     */
    static final String OWN = "https://appassets.androidplatform.net";

    @Test public void servesBundledPages() throws Exception {
        launch();
        // Bundled pages are sent with no-cache and a wildcard CORS header, and their head begins
        // with the S3D_APP script.
        WebResourceResponse r = get(START);
        assertEquals("text/html", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
        assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        String html = new String(body(r), StandardCharsets.UTF_8);
        assertTrue(html.contains("<head><script>window.S3D_APP={ver:'1.0',android:1};"));
        assertTrue(html.contains("__macOpen"));
        // The directory URL serves the same HTML as index.html, a missing asset gives 404, and a
        // foreign host is not intercepted.
        assertEquals(html, new String(body(get(OWN + "/cue/3d/")), StandardCharsets.UTF_8));
        assertEquals(404, get(OWN + "/cue/3d/none.js").getStatusCode());
        assertNull(get("https://example.com/cue/3d/index.html"));
    }

    @Test public void opensOtherHostsOutside() {
        launch();
        // true means the app took the navigation itself by starting an ACTION_VIEW intent.
        assertTrue(client().shouldOverrideUrlLoading(app.web, request("https://example.com/help")));
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://example.com/help", it.getDataString());
        // Its own host returns false, so the WebView loads the page and no activity starts.
        assertFalse(client().shouldOverrideUrlLoading(app.web, request(OWN + "/cue/3d/other.html")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void backGoesThroughHistoryThenLeaves() {
        launch();
        shadowOf(app.web).pushEntryToHistory(START);
        shadowOf(app.web).pushEntryToHistory(OWN + "/cue/3d/other.html");
        // With two history entries, the first back calls goBack and keeps the activity; the next
        // back finishes it.
        app.onBackPressed();
        assertEquals(1, shadowOf(app.web).getGoBackInvocations());
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    // the other app: a provider that names a.glb and leaves the other file unnamed
    public static class Files2 extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * One row holding only the display name, which is null for every segment but "a".
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[]{ u.getLastPathSegment().equals("a") ? "a.glb" : null });
            return c;
        }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            // Maps the last path segment to the temp file stage3d-<segment>, which the test writes
            // beforehand.
            return ParcelFileDescriptor.open(new File(System.getProperty("java.io.tmpdir"), "stage3d-" + u.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri u) { return "model/gltf-binary"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void opensFilesFromOtherApps() throws Exception {
        byte[] a = { 'g', 'l', 'T', 'F', 1 }, b = { 9, 8, 7 };
        Files.write(new File(System.getProperty("java.io.tmpdir"), "stage3d-a").toPath(), a);
        Files.write(new File(System.getProperty("java.io.tmpdir"), "stage3d-b").toPath(), b);
        Robolectric.setupContentProvider(Files2.class, "other.files");
        // A share with EXTRA_STREAM at launch; nothing reaches the page yet because the page has
        // not finished loading.
        launch(new Intent(Intent.ACTION_SEND).setType("model/gltf-binary")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.files/a")));
        assertTrue(scripts().isEmpty());
        pageFinished();
        // Once the page finishes, the queued share is sent as a JSON list holding a numbered
        // /_open/ URL and the provider's display name.
        assertTrue(scripts().get(0).endsWith("([{\"url\":\"https:\\/\\/appassets.androidplatform.net\\/_open\\/1\",\"name\":\"a.glb\"}])"));
        // A later VIEW intent on the running activity gets the next number, and since the provider
        // gives no name, the test expects a default name ending in .glb.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://other.files/b"), "application/octet-stream"));
        assertTrue(scripts().get(1).endsWith("([{\"url\":\"https:\\/\\/appassets.androidplatform.net\\/_open\\/2\",\"name\":\"세트.glb\"}])"));
        assertArrayEquals(a, body(get(OWN + "/_open/1")));
        assertArrayEquals(b, body(get(OWN + "/_open/2")));
        // Each number serves its own file's bytes, and a number that was never issued gives 404.
        assertEquals(404, get(OWN + "/_open/3").getStatusCode());
    }
}
