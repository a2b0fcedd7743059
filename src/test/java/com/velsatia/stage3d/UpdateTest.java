/*
 * Runs a JDK HttpServer on loopback at the port taken from MainActivity.SITE, serving the version
 * JSON from the stubs file unless a test replaces json. A check starts either through the page
 * bridge's update method or as the silent check after launch. Tests then watch alert dialogs,
 * toasts, DownloadManager requests, started activities and registered receivers, and asked counts
 * the responses served.
 */
package com.velsatia.stage3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

// The update site on 127.0.0.1, at the port that stage3d.site names (pom.xml).
public class UpdateTest extends StageCase {
    HttpServer site;
    /**
     * volatile because the test thread writes it while the server thread reads it.
     */
    volatile String json;
    final AtomicInteger asked = new AtomicInteger();

    @Before public void serve() throws Exception {
        json = new String(Files.readAllBytes(Paths.get("stubs/site/cue/stage3d-apk.json")), StandardCharsets.UTF_8);
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(MainActivity.SITE).getPort()), 0);
        site.createContext("/cue/stage3d-apk.json", x -> {
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
            // Counted only after the body is written, so asked reaching N means N full responses
            // were sent.
            asked.incrementAndGet();
        });
        site.start();
    }
    @After public void stopSite() { site.stop(0); }

    void update() throws Exception {   // the page's S3DAndroid.update()
        // Finds the public no-argument update method on the registered bridge object and calls it,
        // as the page script would.
        Object bridge = shadowOf(app.web).getJavascriptInterface("S3DAndroid");
        bridge.getClass().getMethod("update").invoke(bridge);
    }
    AlertDialog offer() throws Exception {
        // Waits in real time, because the check runs off the main thread and only then posts the
        // dialog.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
    void toastSays(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void offersANewerVersion() throws Exception {
        launch();
        update();
        AlertDialog d = offer();
        assertEquals("🎭 3D 가상 무대 새 판 1.1", shadowOf(d).getTitle().toString());
        String m = shadowOf(d).getMessage().toString();
        assertTrue(m, m.startsWith("지금 판: 1.0\n새 판: 1.1\n\n대역 업데이트 사이트"));
        d.dismiss();
        // A different JSON body, then a cleared dialog record, so offer must wait for a new dialog
        // that names 1.2.
        json = "{\"code\":2,\"name\":\"1.2\"}";
        ShadowAlertDialog.reset();
        update();
        assertEquals("🎭 3D 가상 무대 새 판 1.2", shadowOf(offer()).getTitle().toString());
    }

    @Test public void downloadsAndOpensTheInstaller() throws Exception {
        launch();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        update();
        // With installs allowed, accepting the offer must enqueue exactly one download into the
        // app's external Download directory.
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        assertEquals(1, sdm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(sdm.getRequest(app.dlId));
        assertEquals(MainActivity.SITE + "stage3d.apk?v=2", req.getUri().toString());
        assertEquals(new java.io.File(app.getExternalFilesDir("Download"), "3D가상무대-1.1.apk").getPath(), req.getDestination().getPath());

        // A completion broadcast for a different id starts nothing, and the latest toast is still
        // the one shown when the download started.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, app.dlId + 1));
        idle(10);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("새 판 받는 중… 다 받으면 설치 화면이 떠요", ShadowToast.getTextOfLatestToast());
        // For the app's own id, a request that has not succeeded gives the failure toast and no
        // installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, app.dlId));
        idle(10);
        assertEquals("새 판을 받지 못했어요", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Only a successful status opens the downloaded file with the APK MIME type.
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, app.dlId));
        idle(10);
        Intent inst = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, inst.getAction());
        assertEquals(dm.getUriForDownloadedFile(app.dlId), inst.getData());
        assertEquals("application/vnd.android.package-archive", inst.getType());
        destroy();
        // After destroy, the download receiver must no longer be registered.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app.getApplication()).getRegisteredReceivers())
            assertTrue(w.broadcastReceiver != app.dlRcv);
    }

    @Test public void asksToAllowInstallsFirst() throws Exception {
        launch();
        update();
        // Without install permission, the app shows a toast and opens the unknown-sources settings
        // page for its package, and nothing is enqueued.
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("「이 출처 허용」을 켜고 돌아와서 「앱 업데이트 확인」을 다시 눌러 주세요", ShadowToast.getTextOfLatestToast());
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.getAction());
        assertEquals("package:com.velsatia.stage3d", it.getDataString());
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test public void saysWhenUpToDateOrUnreachable() throws Exception {
        json = "{\"versionCode\":1,\"name\":\"1.0\"}";
        launch();
        // Eight seconds of looper time let the scheduled silent check start; until then waits for
        // the server to answer it once.
        idle(8000);                                  // the silent check: nothing to say
        until(() -> asked.get() == 1);
        idle(100);
        // A silent check that finds no newer version must show neither a dialog nor a toast.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
        update();
        toastSays("지금이 최신 판이에요 (1.0)");
        // With the server stopped, the same manual check must report that the site could not be
        // reached.
        site.stop(0);
        update();
        toastSays("새 판을 확인하지 못했어요 — 인터넷을 확인해 주세요");
    }

    @Test public void silentCheckOffersANewerVersion() throws Exception {
        launch();
        // With the stub file unchanged, the silent check alone must show the offer, with no update
        // call.
        idle(8000);
        assertEquals("🎭 3D 가상 무대 새 판 1.1", shadowOf(offer()).getTitle().toString());
    }
}
