/*
 * Runs a full-screen WebView page served from bundled assets under a virtual https host, and feeds
 * it Art-Net DMX frames and assembled patch blobs received over UDP port 6454. Node's listener
 * threads write into maps guarded by its lock. The pump runnable on the main looper drains those
 * maps every 25 ms and hands them to page functions through evaluateJavascript, which only runs
 * once pageReady is set. The status runnable reports diagnostics once a second and refreshes the
 * per-address sockets every tenth tick. Files received by intent are exposed to the page as
 * /_open/<n> URLs, and a remote JSON file is checked for a newer APK to download and install.
 */
package com.velsatia.stage3d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {
    WebView web;
    /**
     * Base URL for both the update JSON and the APK; file names are appended directly, so the
     * value must end with a slash. It can be overridden through a system property.
     */
    static final String SITE = System.getProperty("stage3d.site", "https://stage3d.example/cue/");
    /**
     * Requests to this host are answered by local() from assets and kept inside the WebView;
     * navigation to any other host is handed to an outside activity.
     */
    static final String HOST = "appassets.androidplatform.net";
    String VER = "1.0";                      // 기기 설치본 버전(매니페스트 versionName)
    final Handler handler = new Handler(Looper.getMainLooper());
    final Node node = new Node();
    /**
     * Set on the first onPageFinished and never cleared; until then js() drops its scripts, so
     * pump and status output sent before load is lost, while takeOpen stashes its script in
     * pendingOpen.
     */
    boolean pageReady = false;
    /**
     * openMap is synchronized because local() reads it from the WebView's request thread while
     * takeOpen writes it on the UI thread. pendingOpen holds a single script, so a second open
     * before page load replaces the first.
     */
    final HashMap<String,Uri> openMap = new HashMap<>(); int openSeq = 0; String pendingOpen = null;
    long dlId = -1L;                          // 업데이트 다운로드 id
    BroadcastReceiver dlRcv;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Disk file URLs are refused; page assets reach the WebView only through the intercepted
        // virtual host.
        ws.setAllowFileAccess(false);
        ws.setUseWideViewPort(true); ws.setLoadWithOverviewMode(true);

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                return local(req.getUrl());    // 같은 도메인 = 번들 자산 서빙
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning false keeps navigation on the virtual host inside the WebView. Any
                // other URL goes to an ACTION_VIEW activity, and returning true cancels the
                // in-WebView load even when no activity can take it.
                if (HOST.equals(u.getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                pageReady = true;
                // The stashed open script is cleared before it runs, so it is delivered only once.
                if (pendingOpen != null) { String js = pendingOpen; pendingOpen = null; v.evaluateJavascript(js, null); }
            }
        });
        setContentView(web);
        immersive();

        // The application context is passed so the node does not keep a reference to the activity.
        node.ctx = getApplicationContext();
        node.start();
        // Replaces the default "1.0" with the installed versionName; if the lookup fails the
        // default stays.
        try { VER = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) {}
        // 웹에서 업데이트 확인을 부르는 JS 인터페이스
        web.addJavascriptInterface(new Object() {
            // JavascriptInterface methods run on a WebView background thread, so the call moves to
            // the UI thread before checkApp, which shows toasts and dialogs.
            @android.webkit.JavascriptInterface public void update() {
                runOnUiThread(new Runnable() { public void run() { checkApp(true); } });
            }
        }, "S3DAndroid");
        // local() resolves this to assets/www/cue/3d/index.html.
        web.loadUrl("https://" + HOST + "/cue/3d/index.html");
        // 자동 업데이트 확인 (조용히, 새 판일 때만 띄움)
        handler.postDelayed(() -> checkApp(false), 8000);
        handler.post(pump);
        handler.postDelayed(status, 1000);
        // Handles a file shared into the app at launch; later shares arrive through onNewIntent.
        takeOpen(getIntent());
    }
    // 공유 시트/보기 인텐트로 받은 content:// URI 를 /_open/<n> 주소로 웹에 넘긴다.
    @Override protected void onNewIntent(Intent it) { super.onNewIntent(it); takeOpen(it); }
    /**
     * Accepts one URI from an ACTION_SEND stream extra, or from an ACTION_VIEW whose data uses the
     * content scheme. Any other intent, or a missing URI, returns without touching the page.
     */
    void takeOpen(Intent it) {
        if (it == null) return;
        List<Uri> uris = new ArrayList<>();
        try {
            if (Intent.ACTION_SEND.equals(it.getAction())) {
                Uri u = it.getParcelableExtra(Intent.EXTRA_STREAM);
                if (u != null) uris.add(u);
            } else if (Intent.ACTION_VIEW.equals(it.getAction()) && it.getData() != null
                       && "content".equals(it.getData().getScheme())) {
                uris.add(it.getData());
            }
        } catch (Exception e) {}
        if (uris.isEmpty()) return;
        org.json.JSONArray arr = new org.json.JSONArray();
        for (Uri u : uris) {
            String nm = null;
            try {
                // The display name comes from the provider; query failures are ignored so the
                // fallback name is used.
                Cursor c = getContentResolver().query(u, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (c != null) { try { if (c.moveToFirst()) nm = c.getString(0); } finally { c.close(); } }
            } catch (Exception e) {}
            if (nm == null || nm.isEmpty()) nm = "세트.glb";
            // Pre-increment makes the first key "1", so its URL ends in /_open/1, which local()
            // maps back to this URI.
            String key = String.valueOf(++openSeq);
            synchronized (openMap) { openMap.put(key, u); }
            try {
                JSONObject o = new JSONObject();
                o.put("url", "https://" + HOST + "/_open/" + key);
                o.put("name", nm);
                arr.put(o);
            } catch (Exception e) {}
        }
        // Calls window.__macOpen with the list right away and then once a second until it returns
        // truthy. Because t is incremented before the check against 90, it stops after 90 attempts
        // in total (about 89 seconds), which covers page code that registers the hook after
        // onPageFinished.
        String js = "(function(l){var t=0;(function go(){if(!(window.__macOpen&&window.__macOpen(l))){if(++t<90)setTimeout(go,1000);}})();})(" + arr + ")";
        if (pageReady) web.evaluateJavascript(js, null);
        else pendingOpen = js;
    }

    // 25ms 주기 배출 펌프 (웹 3D 엔진에 DMX + 패치를 밀어넣기)
    final Runnable pump = new Runnable(){ public void run(){
        // Only universes updated since the last tick are returned, each with its newest frame, so
        // several packets for one universe between ticks become a single call.
        List<Object[]> us = node.take();
        if (!us.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Object[] p : us) {
                // Each universe becomes __artIn(universe, 'base64 of 512 bytes'). The
                // window.__artIn&& guard makes the call do nothing until the page defines it, and
                // all universes go out in one script.
                sb.append("window.__artIn&&__artIn(").append((int)p[0]).append(",'")
                  .append(Base64.encodeToString((byte[])p[1], Base64.NO_WRAP)).append("');");
            }
            js(sb.toString());
        }
        byte[] ph = node.takePatch();
        // Drains completed patches oldest first, one script each, until takePatch returns null.
        while (ph != null) { js("window.__patchIn64&&__patchIn64('" + Base64.encodeToString(ph, Base64.NO_WRAP) + "')"); ph = node.takePatch(); }
        // Reschedules itself; onDestroy removes it along with all other handler callbacks.
        handler.postDelayed(this, 25);
    }};
    // 1Hz 진단+소유 갱신
    int tick = 0;
    final Runnable status = new Runnable(){ public void run(){
        // At one tick per second, tick % 10 == 0 rebinds every 10 s, which picks up addresses
        // gained since the last check.
        tick++; if (tick % 10 == 0) node.bindMine();     // 10초마다 내 IP 바인드 갱신
        try {
            JSONObject o = new JSONObject();
            org.json.JSONArray ips = new org.json.JSONArray();
            // Each IPv4 interface is shown as "address (interface name)".
            for (String[] a : Node.ifaces()) ips.put(a[1] + " (" + a[0] + ")");
            o.put("ips", ips);
            o.put("polls", node.polls); o.put("dmx", node.dmx);
            o.put("dropped", node.dropped); o.put("senders", node.senders());
            o.put("from", node.lastFrom);
            o.put("pparts", node.pparts); o.put("pdone", node.pdone); o.put("err", node.err);
            o.put("ver", VER + " (안드로이드)");
            js("window.__appNode&&__appNode(" + o.toString() + ")");
        } catch (Exception e) {}
        handler.postDelayed(this, 1000);
    }};

    // ────────── 자동 업데이트 ──────────
    int myCode() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception e) { return 0; } }
    /**
     * Uses the activity context, so it must be called on the UI thread.
     */
    void toast(final String s) { android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_LONG).show(); }
    // 최신 판 정보만 가져오기(네트워크). 실패면 null.
    JSONObject latest() {
        try {
            // The millisecond timestamp in the query string makes each request URL unique, so no
            // cached copy is returned. This call blocks and must run off the main thread.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(SITE + "stage3d-apk.json?t=" + System.currentTimeMillis()).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setUseCaches(false);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192]; int r; while ((r = in.read(buf)) > 0) b.write(buf, 0, r);
            } finally { c.disconnect(); }
            // Any failure, including timeouts, HTTP error responses and JSON that does not parse,
            // ends in the catch below and returns null.
            return new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) { return null; }
    }
    // manual=true: 최신이어도 알려줌 + 실패 시 알림 / false: 조용히(새 판일 때만 대화창)
    void checkApp(final boolean manual) {
        // The network read runs on a new thread, and the result is handled back on the UI thread.
        new Thread(() -> {
            final JSONObject j = latest();
            runOnUiThread(() -> {
                if (j == null) { if (manual) toast("새 판을 확인하지 못했어요 — 인터넷을 확인해 주세요"); return; }
                // The versionCode key is used first, then code, then 0. For example, a remote 12
                // against an installed 11 opens the dialog; an equal code only produces a toast,
                // and only when manual is true.
                final int code = j.optInt("versionCode", j.optInt("code"));
                final String name = j.optString("name");
                if (code > myCode()) {
                    new android.app.AlertDialog.Builder(MainActivity.this)
                        .setTitle("🎭 3D 가상 무대 새 판 " + name)
                        .setMessage("지금 판: " + VER + "\n새 판: " + name + (j.optString("notes").isEmpty() ? "" : "\n\n" + j.optString("notes")) + "\n\n받아서 설치할까요? (공연 중이면 나중에)")
                        .setPositiveButton("받기", (d, w) -> downloadApk(code, name))
                        .setNegativeButton("나중에", null).show();
                } else if (manual) toast("지금이 최신 판이에요 (" + VER + ")");
            });
        }).start();
    }
    // APK 받아서 설치 띄우기 (출처 허용 안내 포함)
    void downloadApk(final int code, final String name) {
        // From Android O, installing an APK requires the unknown-sources permission. The user is
        // sent to that settings page and nothing is downloaded, so the check has to be started
        // again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            toast("「이 출처 허용」을 켜고 돌아와서 「앱 업데이트 확인」을 다시 눌러 주세요");
            try { startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); } catch (Exception e) {}
            return;
        }
        try {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // The version code in the query gives each version a different download URL.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(SITE + "stage3d.apk?v=" + code));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setMimeType("application/vnd.android.package-archive");
            req.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, "3D가상무대-" + name + ".apk");
            // The id is kept so the receiver reacts only to this download; a later enqueue
            // overwrites it, so only the latest download opens the installer.
            dlId = dm.enqueue(req);
            // The receiver is created and registered once and reused for later downloads; it reads
            // dlId when the broadcast arrives.
            if (dlRcv == null) {
                dlRcv = new BroadcastReceiver() {
                    public void onReceive(Context c, Intent i) {
                        // The default of -2 never equals a stored id, including the initial -1.
                        if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2) != dlId) return;
                        // Returns null when the download did not succeed, which leads to the
                        // failure toast.
                        Uri u = dm.getUriForDownloadedFile(dlId);
                        if (u == null) { toast("새 판을 받지 못했어요"); return; }
                        Intent inst = new Intent(Intent.ACTION_VIEW);
                        inst.setDataAndType(u, "application/vnd.android.package-archive");
                        // Grants the installer read access to the downloaded content URI.
                        inst.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { startActivity(inst); } catch (Exception ex) { toast("설치 화면을 못 열었어요: " + ex.getMessage()); }
                    }
                };
                // From Android 13 an export flag is passed to registerReceiver; earlier versions
                // use the form without flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(dlRcv, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
                else registerReceiver(dlRcv, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            toast("새 판 받는 중… 다 받으면 설치 화면이 떠요");
        } catch (Exception e) { toast("받지 못했어요: " + e.getMessage()); }
    }
    void immersive() {
        // Hides the status and navigation bars in sticky immersive mode; onWindowFocusChanged
        // calls this again because the bars can come back while focus is lost.
        web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }
    /**
     * Back steps through the WebView's history first and leaves the activity only when there is
     * none.
     */
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    /**
     * Stops the node's sockets and threads and removes the pump and status callbacks, so nothing
     * calls into the WebView after destruction.
     */
    @Override protected void onDestroy() { node.stop(); handler.removeCallbacksAndMessages(null);
        if (dlRcv != null) try { unregisterReceiver(dlRcv); } catch (Exception e) {}
        super.onDestroy(); }

    /**
     * Scripts sent before the first page load finishes are dropped, not queued.
     */
    void js(String s) { if (pageReady) web.evaluateJavascript(s, null); }

    // ── 번들 자산 서빙 (앱 자체가 정적 서버) ──
    WebResourceResponse local(Uri u) {
        // Returning null lets the WebView fetch other hosts itself.
        if (!HOST.equals(u.getHost())) return null;
        if (u.getPath() != null && u.getPath().startsWith("/_open/")) {    // 공유 시트로 받은 GLB 임시 접근
            // substring(7) strips "/_open/" (seven characters), so /_open/3 looks up key "3"; an
            // unknown key or a failed open returns 404.
            Uri ou; synchronized (openMap) { ou = openMap.get(u.getPath().substring(7)); }
            try { return new WebResourceResponse("application/octet-stream", null, getContentResolver().openInputStream(ou)); }
            catch (Exception e) { return notFound(); }
        }
        String p = u.getPath();
        // A missing, empty or slash-ending path gets index.html, so "/cue/3d/" becomes
        // "/cue/3d/index.html" and a null path becomes "/index.html".
        if (p == null || p.isEmpty() || p.endsWith("/")) p = (p == null ? "/" : p) + "index.html";
        if (p.contains("..")) return notFound();
        try {
            InputStream in = getAssets().open("www" + p);
            // Takes the text after the last dot. A path with no dot yields the whole path, which
            // matches no entry and is served as octet-stream.
            String ext = p.substring(p.lastIndexOf('.') + 1).toLowerCase();
            String mime = ext.equals("html") ? "text/html" : ext.equals("js") ? "text/javascript"
                : ext.equals("json") ? "application/json" : ext.equals("css") ? "text/css"
                : ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
                : ext.equals("dae") ? "model/vnd.collada+xml" : ext.equals("tga") ? "image/x-tga"
                : ext.equals("webp") ? "image/webp" : "application/octet-stream";
            // Only HTML is buffered into memory and rewritten; every other type is streamed
            // straight from the asset.
            if (ext.equals("html")) {   // 앱임을 알리는 플래그 1줄 주입
                ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int r;
                while ((r = in.read(buf)) > 0) bo.write(buf, 0, r); in.close();
                String html = new String(bo.toByteArray(), StandardCharsets.UTF_8);
                String inj = "<script>window.S3D_APP={ver:'" + VER + "',android:1};"
                    + "window.__errs=[];addEventListener('error',function(e){__errs.push(String(e.message||e))},true);</script>";
                // Inserts the script just after the first exact "<head>" (six characters). Tags
                // with attributes do not match, and the script is then prepended to the document.
                int idx = html.indexOf("<head>");
                if (idx >= 0) html = html.substring(0, idx + 6) + inj + html.substring(idx + 6); else html = inj + html;
                in = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
            }
            // A charset is declared only for text types and JSON.
            WebResourceResponse w = new WebResourceResponse(mime, (mime.startsWith("text/") || mime.equals("application/json")) ? "utf-8" : null, in);
            Map<String,String> h = new HashMap<>();
            // no-cache stops the WebView from reusing stale asset responses, and the wildcard
            // origin lets any page origin read them.
            h.put("Cache-Control", "no-cache");
            h.put("Access-Control-Allow-Origin", "*");
            w.setResponseHeaders(h);
            return w;
        } catch (Exception e) { return notFound(); }
    }
    WebResourceResponse notFound() {
        // A 404 with an empty body is used for every lookup or read failure.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
            new ByteArrayInputStream(new byte[0]));
    }

    // ────────── Art-Net 노드 (안드로이드 UDP) ──────────
    static final class Node {
        /**
         * These counters are written by listener threads and read by the status runnable on the
         * main thread, so they are volatile. err is set only when the wildcard socket cannot bind.
         */
        volatile String err = "";
        volatile int polls = 0, dmx = 0, dropped = 0, pparts = 0, pdone = 0;
        volatile String lastFrom = "";
        /**
         * Must be set before start(), which uses it to get the Wi-Fi service.
         */
        Context ctx;
        WifiManager.MulticastLock mlock;
        /**
         * The wildcard socket on 6454 receives broadcast traffic and also sends every poll reply.
         */
        DatagramSocket any;
        final HashMap<String, DatagramSocket> mine = new HashMap<>(); // 내 진짜 IP에 소유한 소켓
        /**
         * Guards unis, dirty, directAt, seen, patches, parts and order, which are shared between
         * listener threads and the main thread.
         */
        final Object lock = new Object();
        final HashMap<Integer, byte[]> unis = new HashMap<>();        // 최신 유니버스 프레임
        /**
         * Universes updated since the last take(); take() clears it.
         */
        final HashSet<Integer> dirty = new HashSet<>();
        /**
         * Per universe, the time in milliseconds of the last packet received on an address-bound
         * socket.
         */
        final HashMap<Integer, Long> directAt = new HashMap<>();
        /**
         * Per universe, the last time each "address:port label" sender key was heard.
         */
        final HashMap<Integer, HashMap<String, Long>> seen = new HashMap<>();
        final List<byte[]> patches = new ArrayList<>();
        volatile boolean run = true;
        // 패치 청크 조립
        final HashMap<Long, HashMap<Integer, byte[]>> parts = new HashMap<>();
        /**
         * Ids of patches still being assembled, in arrival order, used to evict the oldest.
         */
        final List<Long> order = new ArrayList<>();

        /**
         * Only IPv4 addresses of interfaces that are up and not loopback are listed; the broadcast
         * entry is "" when the interface has none.
         */
        static List<String[]> ifaces() {   // [name, ip, broadcast, prefixLen]
            List<String[]> out = new ArrayList<>();
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!ni.isUp() || ni.isLoopback()) continue;
                    for (java.net.InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        InetAddress a = ia.getAddress();
                        if (!(a instanceof Inet4Address)) continue;
                        InetAddress b = ia.getBroadcast();
                        out.add(new String[]{ ni.getName(), a.getHostAddress(),
                            b != null ? b.getHostAddress() : "", String.valueOf(ia.getNetworkPrefixLength()) });
                    }
                }
            } catch (Exception e) {}
            return out;
        }

        /**
         * The multicast lock is not reference counted, so the single release in stop() frees it.
         * Address reuse on the wildcard socket lets bindMine bind the same port on each address
         * afterwards. If the bind fails, err is set and no address-bound sockets are created.
         */
        void start() {
            try {
                WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) { mlock = wm.createMulticastLock("stage3d-artnet"); mlock.setReferenceCounted(false); mlock.acquire(); }
            } catch (Exception e) {}
            try {
                DatagramSocket s = new DatagramSocket(null);
                s.setReuseAddress(true); s.setBroadcast(true);
                s.bind(new InetSocketAddress(6454));   // 와일드카드 (정찰/모두에게용)
                any = s;
                listen(s, false);
            } catch (Exception e) { err = "아트넷 6454 번을 열지 못했어요 (" + e.getMessage() + ")"; return; }
            bindMine();
        }
        /**
         * Clearing run ends the listener loops, and closing the sockets unblocks their receive
         * calls, whose threads then exit because the socket is closed.
         */
        void stop() { run = false;
            try { if (any != null) any.close(); } catch (Exception e) {}
            synchronized (mine) { for (DatagramSocket s : mine.values()) try { s.close(); } catch (Exception e) {} }
            try { if (mlock != null) mlock.release(); } catch (Exception e) {} }

        // 현재 내 IP들에 각각 구체 바인드 → 그 IP로 오는 직접 송신 = 명확히 "내 것"
        void bindMine() {
            // Each address is bound at most once; a failed bind is retried on the next ten-second
            // tick.
            if (any == null) return;
            for (String[] f : ifaces()) {
                String ip = f[1];
                synchronized (mine) { if (mine.containsKey(ip)) continue; }
                try {
                    DatagramSocket s = new DatagramSocket(null);
                    s.setReuseAddress(true); s.setBroadcast(true);
                    s.bind(new InetSocketAddress(InetAddress.getByName(ip), 6454));
                    synchronized (mine) { mine.put(ip, s); }
                    listen(s, true);
                } catch (Exception e) {}
            }
        }

        /**
         * Each socket gets its own thread and a 2048-byte buffer that is reused for every packet.
         */
        void listen(final DatagramSocket s, final boolean direct) {
            new Thread(new Runnable() { public void run() {
                byte[] buf = new byte[2048];
                DatagramPacket pk = new DatagramPacket(buf, buf.length);
                while (run) {
                    int n;
                    // The length is reset before each receive because receive shrinks it to the
                    // last packet's size.
                    try { pk.setLength(buf.length); s.receive(pk); n = pk.getLength(); }
                    catch (Exception e) { if (s.isClosed()) break; continue; }
                    String from = pk.getAddress().getHostAddress();
                    // Patch chunks are recognised by a four-byte tag, a zero at byte 7 and at
                    // least a 16-byte header.
                    if (n >= 16 && buf[0] == 'Q' && buf[1] == '3' && buf[2] == 'D' && buf[3] == '-' && buf[7] == 0x00) {
                        patchPart(buf, n);
                    } else if (n >= 12 && buf[0] == 'A' && buf[7] == 0x00) {
                        // The Art-Net opcode is stored low byte first at bytes 8 and 9.
                        int op = (buf[8] & 0xFF) | ((buf[9] & 0xFF) << 8);
                        if (op == 0x5000 && n >= 18) {
                            // The universe uses byte 14 as the low byte and the low seven bits of
                            // byte 15 as the high byte; bytes 0x03 and 0x01 give 259.
                            int uni = (buf[14] & 0xFF) | ((buf[15] & 0x7F) << 8);
                            int len = ((buf[16] & 0xFF) << 8) | (buf[17] & 0xFF);
                            // The declared length is big-endian and is clamped to the bytes
                            // received and to 512. For example, a 118-byte packet declaring 512
                            // copies 100 bytes, and the rest of the fresh 512-byte frame stays
                            // zero.
                            len = Math.min(len, n - 18); len = Math.min(len, 512);
                            byte[] d = new byte[512];
                            System.arraycopy(buf, 18, d, 0, Math.max(0, len));
                            long now = System.currentTimeMillis();
                            String key = from + ":" + pk.getPort() + (direct ? " 직접" : " 모두에게");
                            synchronized (lock) {
                                HashMap<String, Long> hs = seen.get(uni);
                                if (hs == null) { hs = new HashMap<>(); seen.put(uni, hs); }
                                hs.put(key, now);
                                // Address-bound traffic takes priority: wildcard frames for a
                                // universe that had a direct packet within 3000 ms are only
                                // counted as dropped. Senders are still recorded in seen either
                                // way.
                                if (direct) directAt.put(uni, now);
                                Long da = directAt.get(uni);
                                if (!direct && da != null && now - da <= 3000) dropped++;
                                else { unis.put(uni, d); dirty.add(uni); dmx++; lastFrom = from; }
                            }
                        } else if (op == 0x2000) answer(from);
                    }
                }
            }}).start();
        }

        /**
         * For each universe, lists the senders heard within the last 5000 ms as host address plus
         * label, with the port removed; the set merges duplicates. Universes with no recent sender
         * are left out.
         */
        JSONObject senders() {
            JSONObject jo = new JSONObject();
            long now = System.currentTimeMillis();
            synchronized (lock) {
                for (Map.Entry<Integer, HashMap<String, Long>> e : seen.entrySet()) {
                    HashSet<String> hosts = new HashSet<>();
                    for (Map.Entry<String, Long> s : e.getValue().entrySet())
                        if (now - s.getValue() < 5000) {
                            String k = s.getKey(); String[] p = k.split(" ");
                            hosts.add(p[0].split(":")[0] + " " + (p.length > 1 ? p[1] : ""));
                        }
                    if (!hosts.isEmpty()) {
                        org.json.JSONArray a = new org.json.JSONArray();
                        for (String h : hosts) a.put(h);
                        try { jo.put(String.valueOf(e.getKey()), a); } catch (Exception ex) {}
                    }
                }
            }
            return jo;
        }

        // ── ArtPollReply ──
        static void put(byte[] a, int off, String s, int max) {
            // Copies at most max UTF-8 bytes; the bytes after the copied text are the array's zero
            // fill.
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(b, 0, a, off, Math.min(max, b.length));
        }
        byte[] reply(String fromIp) {
            // Builds a 239-byte ArtPollReply. The opcode is written low byte first, the IP is
            // written at 10 and again at 207, and port 6454 is written as bytes 0x36 and 0x19.
            byte[] r = new byte[239];
            put(r, 0, "Art-Net", 7); r[7] = 0x00;
            r[8] = 0x00; r[9] = 0x21;
            String[] pp = fromIp.split("\\.");
            for (int i = 0; i < 4; i++) { r[10 + i] = (byte) Integer.parseInt(pp[i]);
                r[207 + i] = (byte) Integer.parseInt(pp[i]); }
            r[14] = 0x36; r[15] = 0x19; r[16] = 0x00; r[17] = 14; r[18] = 0x00; r[19] = 0x00; r[20] = 0x00; r[21] = (byte) 0xFF; r[22] = 0x00; r[23] = (byte) 0xD0;
            put(r, 26, "Q3D Stage", 17);
            put(r, 44, NAME, 63);
            // The report text carries the poll count modulo 10000 as four digits, for example
            // 12345 polls gives 2345.
            put(r, 108, "#0001 [" + String.format("%04d", polls % 10000) + "] 3D virtual stage OK", 63);
            r[173] = 0x04;
            // Declares four ports: count at 173, 0x80 in the four-byte tables at 174 and 182, and
            // output universe numbers 0 to 3 at 190.
            for (int i = 0; i < 4; i++) { r[174 + i] = (byte) 0x80; r[182 + i] = (byte) 0x80; r[190 + i] = (byte) i; }
            r[211] = 0x01; r[212] = 0x08;
            return r;
        }
        static long ipToLong(String ip) {
            try { byte[] b = InetAddress.getByName(ip).getAddress();
                // Packs the four address bytes big-endian into an unsigned 32-bit value; a failed
                // parse gives 0.
                return ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
            } catch (Exception e) { return 0; }
        }
        // ArtPoll 답장: 송신자와 같은 IP, 없으면 같은 서브넷에 있는 내 인터페이스 주소로 답을 만들어
        // 그 인터페이스의 브로드캐스트와 송신자에게 보낸다.
        void answer(String fromIp) {
            // Polls are counted even when there is no socket to answer with.
            synchronized (lock) { polls++; }
            if (any == null) return;
            long from = ipToLong(fromIp);
            String[] f = null;
            for (String[] a : ifaces()) if (a[1].equals(fromIp)) { f = a; break; }
            if (f == null) {
                for (String[] a : ifaces()) {
                    int pl = Integer.parseInt(a[3]);
                    // A prefix of 24 gives mask 0xFFFFFF00; a prefix of 0 gives mask 0, which
                    // matches any poller.
                    long mask = pl <= 0 ? 0 : (0xFFFFFFFFL << (32 - pl)) & 0xFFFFFFFFL;
                    if ((ipToLong(a[1]) & mask) == (mask & from)) { f = a; break; }
                }
            }
            // With no interface matching the poller by address or subnet, no reply is sent.
            if (f == null) return;
            byte[] pr = reply(f[1]);
            // The reply goes to the interface's broadcast address, when it has one, and directly
            // to the poller, always from the wildcard socket.
            String[] targets = new String[]{ f[2], fromIp };
            for (String t : targets) if (t != null && !t.isEmpty())
                try { any.send(new DatagramPacket(pr, pr.length, InetAddress.getByName(t), 6454)); } catch (Exception e) {}
        }

        // ── 3D 패치 패킷 조립 (UDP 청크 → 전체 패치) ──
        void patchPart(byte[] p, int n) {
            // The patch id is big-endian in bytes 8 to 11, the chunk index in bytes 12 and 13 and
            // the total in bytes 14 and 15; the payload starts at byte 16.
            long id = ((p[8] & 0xFFL) << 24) | ((p[9] & 0xFFL) << 16) | ((p[10] & 0xFFL) << 8) | (p[11] & 0xFFL);
            int idx = ((p[12] & 0xFF) << 8) | (p[13] & 0xFF);
            int tot = ((p[14] & 0xFF) << 8) | (p[15] & 0xFF);
            // The chunk is counted before validation, so rejected chunks are included in pparts.
            synchronized (lock) { pparts++; }
            // Chunks with a total outside 1 to 2000 or an index at or beyond the total are
            // discarded.
            if (tot < 1 || tot > 2000 || idx >= tot) return;
            synchronized (lock) {
                HashMap<Integer, byte[]> m = parts.get(id);
                if (m == null) { m = new HashMap<>(); parts.put(id, m); order.add(id);
                    // At most six patches are assembled at once; a seventh id evicts the oldest
                    // along with its chunks.
                    while (order.size() > 6) parts.remove(order.remove(0)); }
                byte[] c = new byte[n - 16];
                System.arraycopy(p, 16, c, 0, c.length);
                // A repeated index overwrites its chunk without raising the count.
                m.put(idx, c);
                byte[] full = null;
                // Completion only needs the count of distinct indexes to reach the total. Chunks
                // 0, 2 and 1 of a three-chunk patch are joined in index order when the third
                // arrives.
                if (m.size() == tot) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    for (int i = 0; i < tot; i++) { byte[] cc = m.get(i); bo.write(cc, 0, cc.length); }
                    full = bo.toByteArray(); parts.remove(id); order.remove(Long.valueOf(id));
                }
                if (full != null) { patches.add(full); pdone++; }
            }
        }
        List<Object[]> take() { // → [uni, byte[512]] 리스트
            List<Object[]> out = new ArrayList<>();
            synchronized (lock) {
                // Each stored frame is a new array created per packet, so the references handed
                // out are not overwritten later.
                for (int u : dirty) out.add(new Object[]{ u, unis.get(u) });
                dirty.clear();
            }
            return out;
        }
        /**
         * Returns the oldest completed patch, or null when none are waiting.
         */
        byte[] takePatch() { synchronized (lock) { return patches.isEmpty() ? null : patches.remove(0); } }

        /**
         * Used as the reply's long name, truncated to 63 UTF-8 bytes.
         */
        static final String NAME = "Q작업실 3D 무대 (태블릿)";
    }
}
