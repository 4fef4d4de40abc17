/*
 * Tests the bridge's native downloader against a local HTTP server. The server's endpoints serve a
 * 3 MB random body with or without Range support, a paced body, a body that offers ranges but
 * always sends the whole file, and a 302 redirect to a 1000-byte body. Each test starts a download
 * through the bridge, then uses awaitScript to pump the main looper until the page callback it
 * expects is evaluated. It then checks the finished file in Downloads/TorsaTo, the absence of the
 * .part file, and the Range headers the server received.
 */
package com.torsato.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NativeDownloadTest {
    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes, which the app reports as '3.0 MB'.
     */
    private final byte[] big = new byte[3 * 1024 * 1024];
    private final byte[] small = new byte[1000];
    /**
     * Server handler threads add to this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final List<String> scripts = new ArrayList<>(); // only the test thread, running the main looper, adds
    private HttpServer server;
    private String base;
    private File folder;
    private MainActivity.AndroidBridgeInterface bridge;
    private ShadowWebView webView;

    @Before
    public void setUp() throws IOException {
        // Fixed seeds give repeatable bodies, compared byte for byte with the downloaded files.
        new Random(7).nextBytes(big);
        new Random(8).nextBytes(small);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets several ranged requests be answered at the same time instead of one
        // after another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/big", exchange -> serve(exchange, big, true, 0));
        server.createContext("/small", exchange -> serve(exchange, small, true, 0));
        // Unranged and paced at 50 ms per 64 KB chunk: 48 chunks, about 2.4 s. That leaves time to
        // see progress and to cancel.
        server.createContext("/slow", exchange -> serve(exchange, big, false, 50));
        server.createContext("/whole", exchange -> {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes"); // offered, but every answer is the whole file
            serve(exchange, big, false, 0);
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", base + "/small");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
        bridge = (MainActivity.AndroidBridgeInterface) webView.getJavascriptInterface("AndroidBridge");
        // The default download folder, where every completed file is expected.
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TorsaTo");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves the bytes, honouring Range when ranges are offered; a paced body sleeps between 64 KB chunks. */
    private void serve(HttpExchange exchange, byte[] body, boolean acceptRanges, long pauseMillis) throws IOException {
        // A "bytes=a-b" header is parsed into inclusive bounds. For example, "bytes=0-786431"
        // gives start 0 and end 786431, status 206 and 786,432 bytes. Only closed ranges are
        // handled.
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = body.length - 1;
        int status = 200;
        if (acceptRanges) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null) {
                ranges.add(range);
                String[] bounds = range.substring("bytes=".length()).split("-");
                start = Integer.parseInt(bounds[0]);
                end = Integer.parseInt(bounds[1]);
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            }
        }
        // The length is inclusive: end - start + 1.
        exchange.sendResponseHeaders(status, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes 64 KB slices. The 1000-byte body goes out in one write of 1000.
            for (int at = start; at <= end; at += 65536) {
                out.write(body, at, Math.min(65536, end + 1 - at));
                out.flush();
                // Sleeps 0 ms for unpaced endpoints.
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException closedByClient) {
            // the app dropped the connection
        }
    }

    /** Runs the main looper task by task, keeping each script evaluated, until one contains the text. */
    private String awaitScript(String text) throws InterruptedException {
        // Background download threads post their callbacks later, so an idle looper means waiting,
        // not finishing.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // After 30 s the test fails, listing every script seen.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            if (looper.isIdle()) {
                Thread.sleep(20);
                continue;
            }
            // Running one task at a time lets each progress script be seen before a later
            // evaluation replaces it.
            looper.runOneTask();
            String js = webView.getLastEvaluatedJavascript();
            // The identity comparison detects a new evaluation, since the last evaluated script
            // stays the same object until another is evaluated.
            if (js != null && (scripts.isEmpty() || js != scripts.get(scripts.size() - 1))) {
                scripts.add(js);
                if (js.contains(text)) return js;
            }
        }
        fail("no script with " + text + " in " + scripts);
        return null;
    }

    @Test
    public void largeFileComesDownOverRangedConnections() throws Exception {
        // Asks for 4 connections. With ranges offered, the server should see exactly 4 Range
        // requests.
        bridge.startNativeDownload(1, base + "/big", "big.bin", "application/octet-stream", 4);
        String done = awaitScript("onNativeDownloadComplete(");
        assertTrue(done, done.contains("onNativeDownloadComplete(1, \"big.bin\", '3.0 MB')"));
        assertArrayEquals(big, Files.readAllBytes(new File(folder, "big.bin").toPath()));
        assertFalse(new File(folder, "big.bin.part").exists());
        assertEquals(4, ranges.size());
        // Idling runs the completion toast before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download Complete: big.bin (3.0 MB)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rangesAnsweredWithWholeFileStillGiveTheFile() throws Exception {
        // The server advertises ranges but answers every request with status 200 and the whole
        // body. The file must still come out exact.
        bridge.startNativeDownload(7, base + "/whole", "whole.bin", null, 4);
        awaitScript("onNativeDownloadComplete(7, ");
        assertArrayEquals(big, Files.readAllBytes(new File(folder, "whole.bin").toPath()));
    }

    @Test
    public void serverWithoutRangesStreamsOneConnectionWithProgress() throws Exception {
        // Without Accept-Ranges the file streams over one connection, and progress must appear
        // before completion.
        bridge.startNativeDownload(2, base + "/slow", "slow.bin", null, 4);
        awaitScript("onNativeDownloadProgress(2, ");
        awaitScript("onNativeDownloadComplete(2, ");
        assertArrayEquals(big, Files.readAllBytes(new File(folder, "slow.bin").toPath()));
    }

    @Test
    public void redirectIsFollowedAndSmallFileTakesOneConnection() throws Exception {
        // The redirect is followed. The 1000-byte file is fetched without any Range request even
        // though 4 connections are asked for.
        bridge.startNativeDownload(3, base + "/moved", "small.bin", null, 4);
        awaitScript("onNativeDownloadComplete(3, ");
        assertArrayEquals(small, Files.readAllBytes(new File(folder, "small.bin").toPath()));
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void httpErrorAndEscapingNameReportErrors() throws Exception {
        // No context is registered for /missing, so the server answers 404.
        bridge.startNativeDownload(4, base + "/missing", "missing.bin", null, 1);
        awaitScript("onNativeDownloadError(4, \"Server HTTP error: 404\")");
        assertFalse(new File(folder, "missing.bin").exists());

        // A name escaping the folder is rejected: neither the file nor its .part appears in the
        // parent.
        bridge.startNativeDownload(5, base + "/small", "../x.bin", null, 1);
        awaitScript("onNativeDownloadError(5, \"Invalid file name\")");
        assertFalse(new File(folder.getParentFile(), "x.bin").exists());
        assertFalse(new File(folder.getParentFile(), "x.bin.part").exists());
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartFile() throws Exception {
        bridge.startNativeDownload(6, base + "/slow", "cancel.bin", null, 1);
        // Waiting for progress makes the cancel land mid-transfer.
        awaitScript("onNativeDownloadProgress(6, ");
        bridge.cancelNativeDownload(6);
        awaitScript("onNativeDownloadError(6, \"Download cancelled by user\")");
        assertFalse(new File(folder, "cancel.bin.part").exists());
        assertFalse(new File(folder, "cancel.bin").exists());
    }
}
