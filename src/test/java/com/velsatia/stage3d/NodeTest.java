/*
 * Tests the app's network node by sending hand-built UDP datagrams from a loopback socket, usually
 * to port 6454, and then checking the node's counters and the scripts the activity hands the page.
 * The dmx and chunk helpers build Art-Net DMX frames and patch chunks with a "Q3D-PT" header byte
 * by byte, and send delivers them. The since, first and status helpers read back only what the
 * page received after a remembered script count. Each test waits with until for a node counter to
 * move, then idles the main looper so that the queued scripts run.
 */
package com.velsatia.stage3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class NodeTest extends StageCase {
    /**
     * Sending socket on an ephemeral loopback port (port 0), created for each test instance and
     * closed after each test.
     */
    final DatagramSocket out;
    { try { out = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0)); } catch (Exception e) { throw new RuntimeException(e); } }
    @After public void closeOut() { out.close(); }

    void send(byte[] p, int port) throws Exception {
        out.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), port));
    }
    /**
     * ArtDmx layout: 8-byte ID, opcode 0x5000 little-endian (byte 9 = 0x50), protocol version 14
     * at byte 11, SubUni at 14, Net at 15, and the data length at 16..17 with only the low byte
     * set, so at most 255 levels fit; levels start at byte 18. For example, dmx(5, 0, 255) is 19
     * bytes long.
     */
    static byte[] dmx(int sub, int net, int... levels) {
        byte[] p = new byte[18 + levels.length];
        System.arraycopy("Art-Net\0".getBytes(StandardCharsets.US_ASCII), 0, p, 0, 8);
        p[9] = 0x50; p[11] = 14; p[14] = (byte) sub; p[15] = (byte) net; p[17] = (byte) levels.length;
        for (int i = 0; i < levels.length; i++) p[18 + i] = (byte) levels[i];
        return p;
    }
    /**
     * Patch chunk: an 8-byte header, the patch id at byte 11, then the part index and the part
     * total as 16-bit big-endian values at bytes 12..13 and 14..15, and the payload from byte 16;
     * chunk(7, 2, 3, 5) is 17 bytes long.
     */
    static byte[] chunk(int id, int idx, int tot, byte... data) {
        byte[] p = new byte[16 + data.length];
        System.arraycopy("Q3D-PT\0\0".getBytes(StandardCharsets.US_ASCII), 0, p, 0, 8);
        p[11] = (byte) id; p[12] = (byte) (idx >> 8); p[13] = (byte) idx; p[14] = (byte) (tot >> 8); p[15] = (byte) tot;
        System.arraycopy(data, 0, p, 16, data.length);
        return p;
    }
    List<String> since(int from) { return scripts().subList(from, scripts().size()); }
    static String first(List<String> scripts, String start) {
        for (String s : scripts) if (s.startsWith(start)) return s;
        throw new AssertionError("no " + start);
    }
    /**
     * Idling one second of looper time lets the per-second status script run; substring(28) cuts
     * exactly the 28-character prefix "window.__appNode&&__appNode(" and the trailing parenthesis,
     * which leaves the JSON object.
     */
    JSONObject status() throws Exception {
        int n = scripts().size(); idle(1000);
        String s = first(since(n), "window.__appNode&&__appNode(");
        return new JSONObject(s.substring(28, s.length() - 1));
    }

    @Test public void dmxReachesThePage() throws Exception {
        launch(); pageFinished();
        // The test expects only the low seven bits of the Net byte to count, so 0x81 acts as 1.
        send(dmx(3, 0x81, 10, 20, 30), 6454);   // universe 3 + (1 << 8)
        send(dmx(5, 0, 255), 6454);
        // Both frames must be counted before reading scripts, since the node receives them on its
        // own thread.
        until(() -> app.node.dmx == 2);
        int n = scripts().size(); idle(25);
        String js = first(since(n), "window.__artIn&&__artIn(");
        assertTrue(js, js.contains("__artIn(5,'"));
        // 13 is the length of "__artIn(259,'"; the base64 text runs up to the next quote.
        String b64 = js.substring(js.indexOf("__artIn(259,'") + 13); b64 = b64.substring(0, b64.indexOf('\''));
        // A three-level frame must reach the page padded with zeros to a full 512-byte universe.
        byte[] levels = new byte[512]; levels[0] = 10; levels[1] = 20; levels[2] = 30;
        assertArrayEquals(levels, Base64.decode(b64, Base64.DEFAULT));
        // Another 100 ms with no new frames must bring no further __artIn, so each frame is
        // forwarded once.
        n = scripts().size(); idle(100);
        for (String s : since(n)) assertTrue(s, !s.contains("__artIn("));
    }

    @Test public void directFramesOutrankBroadcastForThreeSeconds() throws Exception {
        launch(); pageFinished();
        DatagramSocket mine = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        try {
            // Adds a second socket that the node treats as a direct source, which gives its
            // universes priority over frames that reach 6454.
            app.node.listen(mine, true);
            send(dmx(1, 0, 1), mine.getLocalPort());
            until(() -> app.node.dmx == 1);
            send(dmx(1, 0, 2), 6454);
            send(dmx(2, 0, 3), 6454);
            // The broadcast frame for universe 1 is dropped because a direct source already holds
            // it, while universe 2, which has no direct source, still counts.
            until(() -> app.node.dropped == 1 && app.node.dmx == 2);
            JSONObject st = status();
            assertEquals(1, st.getInt("dropped"));
            assertEquals(Arrays.asList("127.0.0.1 모두에게", "127.0.0.1 직접"),
                Arrays.asList(sorted(st.getJSONObject("senders").getJSONArray("1").join(",").replace("\"", "").split(","))));
            assertEquals("[\"127.0.0.1 모두에게\"]", st.getJSONObject("senders").getJSONArray("2").toString());
            // Real sleep, not looper time, carries the test past the three-second window, after
            // which broadcast frames for universe 1 count again and dropped stays at 1.
            Thread.sleep(3100);
            send(dmx(1, 0, 4), 6454);
            until(() -> app.node.dmx == 3);
            assertEquals(1, app.node.dropped);
        } finally { mine.close(); }
    }
    static String[] sorted(String[] a) { Arrays.sort(a); return a; }

    @Test public void countsPollsAndBuildsTheReply() throws Exception {
        launch();
        byte[] poll = new byte[14];
        System.arraycopy("Art-Net\0".getBytes(StandardCharsets.US_ASCII), 0, poll, 0, 8);
        // A 14-byte ArtPoll: opcode 0x2000 (byte 9 = 0x20) and protocol version 14.
        poll[9] = 0x20; poll[11] = 14;
        send(poll, 6454);
        until(() -> app.node.polls == 1);
        // The reply is built directly for a chosen address, so its bytes can be checked without
        // catching a sent packet.
        byte[] r = app.node.reply("10.1.2.3");
        assertEquals(239, r.length);
        assertEquals("Art-Net\0", new String(r, 0, 8, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{ 0x00, 0x21, 10, 1, 2, 3, 0x36, 0x19 }, Arrays.copyOfRange(r, 8, 16));
        assertEquals("Q3D Stage", new String(r, 26, 9, StandardCharsets.US_ASCII));
        // The 9-character short name must be followed by a zero byte.
        assertEquals(0, r[35]);
        assertEquals(MainActivity.Node.NAME, new String(r, 44, MainActivity.Node.NAME.getBytes(StandardCharsets.UTF_8).length, StandardCharsets.UTF_8));
        assertEquals("#0001 [0001] 3D virtual stage OK", new String(r, 108, 32, StandardCharsets.US_ASCII));
        // Four ports, each with port type 0x80, outputting universes 0 to 3; the bind address
        // repeats the reply IP.
        assertEquals(4, r[173]);
        assertArrayEquals(new byte[]{ (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80 }, Arrays.copyOfRange(r, 174, 178));
        assertArrayEquals(new byte[]{ 0, 1, 2, 3 }, Arrays.copyOfRange(r, 190, 194));
        assertArrayEquals(new byte[]{ 10, 1, 2, 3 }, Arrays.copyOfRange(r, 207, 211));
    }

    @Test public void patchesArriveWholeInIndexOrder() throws Exception {
        launch(); pageFinished();
        // Chunks 2 and 0 of 3 arrive out of order; the node holds both but emits nothing until
        // chunk 1 completes the set.
        send(chunk(7, 2, 3, (byte) 5), 6454);
        send(chunk(7, 0, 3, (byte) 1, (byte) 2), 6454);
        until(() -> app.node.pparts == 2);
        idle(25);
        for (String s : scripts()) assertTrue(s, !s.contains("__patchIn64("));
        send(chunk(7, 1, 3, (byte) 3, (byte) 4), 6454);
        until(() -> app.node.pdone == 1);
        int n = scripts().size(); idle(25);
        // Payloads are joined in index order (1, 2 | 3, 4 | 5) and sent to the page as one base64
        // script.
        assertEquals("window.__patchIn64&&__patchIn64('" + Base64.encodeToString(new byte[]{ 1, 2, 3, 4, 5 }, Base64.NO_WRAP) + "')",
            first(since(n), "window.__patchIn64"));
    }

    @Test public void patchRulesDropBadChunksAndOldIds() {
        // A bare Node with no activity, so patchPart and takePatch run synchronously.
        MainActivity.Node node = new MainActivity.Node();
        byte[] bad;
        node.patchPart(bad = chunk(1, 1, 1, (byte) 9), bad.length);      // index past total
        node.patchPart(bad = chunk(1, 0, 0, (byte) 9), bad.length);      // total 0
        node.patchPart(bad = chunk(1, 0, 2001, (byte) 9), bad.length);   // total above 2000
        assertTrue(node.parts.isEmpty());
        // Seven ids each start a two-part patch; the test expects the oldest pending id to be gone
        // by the end, while id 7 is kept.
        for (int id = 1; id <= 7; id++) { byte[] c = chunk(id, 0, 2, (byte) id); node.patchPart(c, c.length); }
        byte[] c = chunk(1, 1, 2, (byte) 0); node.patchPart(c, c.length);   // id 1 was dropped: only a part again
        c = chunk(7, 1, 2, (byte) 0); node.patchPart(c, c.length);
        // takePatch yields a completed patch once and then returns null.
        assertArrayEquals(new byte[]{ 7, 0 }, node.takePatch());
        assertEquals(null, node.takePatch());
    }

    @Test public void statusReportsTheNodeEachSecond() throws Exception {
        // Holding 6454 first makes the node fail to bind, and status must then report that failure
        // in err; the activity is destroyed before the held socket closes.
        try (DatagramSocket taken = bind6454()) {
            launch(); pageFinished();
            assertTrue(status().getString("err").startsWith("아트넷 6454 번을 열지 못했어요"));
            destroy();
        }
        launch(); pageFinished();
        send(dmx(0, 0, 1), 6454);
        until(() -> app.node.dmx == 1);
        JSONObject st = status();
        // Every listed key must be present even when its value is empty.
        for (String k : new String[]{ "ips", "polls", "dmx", "dropped", "senders", "from", "pparts", "pdone", "err" }) assertTrue(k, st.has(k));
        assertEquals(1, st.getInt("dmx"));
        assertEquals("127.0.0.1", st.getString("from"));
        assertEquals("", st.getString("err"));
        assertEquals("1.0 (안드로이드)", st.getString("ver"));
    }

    @Test public void destroyingFreesThePort() throws Exception {
        launch(); pageFinished();
        destroy();
        // After destroy, two seconds of looper time must produce no more scripts, and the port
        // must be free to bind again.
        int n = scripts().size(); idle(2000);
        assertEquals(n, scripts().size());   // the status line stops too
        bind6454().close();
    }
    // binds 6454 with no reuse flag; a closed socket frees it once its receiving thread has woken
    static DatagramSocket bind6454() throws Exception {
        // Up to 101 attempts, 20 ms apart, which is about two seconds, before the BindException is
        // rethrown.
        for (int i = 0; ; i++)
            try { return new DatagramSocket(6454); }
            catch (java.net.BindException e) { if (i == 100) throw e; Thread.sleep(20); }
    }
}
