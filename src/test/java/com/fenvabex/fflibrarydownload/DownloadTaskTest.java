/*
 * Runs DownloadTask against a JDK HttpServer on the loopback address that serves a 64 KiB random
 * file at /f.bin and collects posted log JSON at /log/downloaderrfileinfo. A download first asks
 * without a Range header, then with one, and the gate latch or the cut flag can hold or break that
 * ranged answer after PART bytes. Events, request ranges and logs are kept in copy-on-write lists
 * because server and task threads write them while the test thread reads. until polls these lists
 * and runs the main looper, which delivers the listener callbacks. Result JSON carries a code: 1
 * done, -1 HTTP error, -2 failed rename or broken connection, -3 MD5 mismatch.
 */
package com.fenvabex.fflibrarydownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** DownloadTask against a local HTTP server that answers RANGE requests. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private static final byte[] DATA = new byte[64 * 1024];
    /**
     * Where a held or cut answer stops, 16384 bytes; this is also the offset the cache records
     * before pause or cancel.
     */
    private static final int PART = 16 * 1024;

    static {
        // Seeded with 7, so the content and its MD5 are the same on every run.
        new Random(7).nextBytes(DATA);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private File dir;
    /** RANGE header of each file request, "-" for none. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** When set, a ranged answer stops after PART bytes until it opens. */
    private volatile CountDownLatch gate;
    /** When set, a ranged answer breaks the connection after PART bytes. */
    private volatile boolean cut;

    /**
     * Progress is ignored. Finish and error JSON go into events, and pause and cancel go in as
     * plain words, so events.get(0) is the first outcome.
     */
    private final DownloadListner listener = new DownloadListner() {
        public void onFinished(String r) { events.add(r); }
        public void onProgress(String r) { }
        public void onError(String r) { events.add(r); }
        public void onPause() { events.add("pause"); }
        public void onCancel() { events.add("cancel"); }
    };

    @Before
    public void setUp() throws IOException {
        dir = tmp.newFolder();
        // Port 0 takes any free port, and base is built from the port actually given.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/f.bin", this::serveFile);
        // Parses each log body as JSON and answers "ok" with length 2; a body that is not JSON
        // becomes an IOException and is not recorded.
        server.createContext("/log/downloaderrfileinfo", ex -> {
            try {
                logs.add(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        // A cached pool lets a held file answer block on the gate while log posts and other
        // requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? "-" : range);
        // Takes the start offset from a header such as bytes=16384-65535, giving 16384, and uses 0
        // when there is no header.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-\\d*", "$1"));
        // The declared length is always everything from the offset onward, even when the answer
        // stops early, so a cut answer ends short of what it declared.
        int len = DATA.length - from;
        // Only ranged answers stop early; the first, unranged request always gets the whole file.
        boolean stop = range != null && (gate != null || cut);
        ex.sendResponseHeaders(range == null ? 200 : 206, len);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(DATA, from, stop ? PART : len);
            out.flush();
            // A held answer blocks until the gate opens, then sends the rest of the file.
            if (stop && !cut) {
                gate.await();
                out.write(DATA, from + PART, len - PART);
            }
        } catch (IOException | InterruptedException ignored) {
            return; // the client went away
        }
        if (stop && cut) {
            throw new IOException("cut"); // the server drops the connection
        }
        out.close();
    }

    /**
     * Uses device id "dev1", log base base + "/log", and the temp folder as the target.
     */
    private DownloadTask task(String path, String md5) {
        return new DownloadTask("dev1", base + path, md5, base + "/log", dir.getPath(), listener);
    }

    /**
     * Polls every 5 ms for up to 20 s, running the main-looper tasks that are due on each pass.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private JSONObject firstEvent() throws Exception {
        until(() -> !events.isEmpty());
        return new JSONObject(events.get(0));
    }

    private JSONObject log(String key, String value) throws InterruptedException {
        until(() -> logs.stream().anyMatch(l -> value.equals(l.optString(key))));
        // Returns the first log whose key equals value, once one has arrived.
        return logs.stream().filter(l -> value.equals(l.optString(key))).findFirst().get();
    }

    private static String md5(byte[] data) throws Exception {
        // Lower-case hex padded to 32 digits; downloadsCheckedFileAndPostsLogs passes it
        // upper-case, showing that the comparison ignores case.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * Cache file for thread 0, named from the task's file name; it holds as text the number of
     * bytes written so far.
     */
    private File cache(DownloadTask task) {
        return new File(dir, "thread0_" + task.getFileName(base + "/f.bin") + ".cache");
    }

    /**
     * Returns the trimmed content, or an empty string while the file does not yet exist, so until
     * can poll it from the start.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Files in the download folder that this process still holds open (Linux's /proc). */
    private List<String> openFiles() throws IOException {
        List<String> open = new ArrayList<>();
        String folder = dir.getCanonicalPath();
        // Each fd entry links to its open target, and any target under the download folder is a
        // stream still held open.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    String target = Files.readSymbolicLink(fd).toString();
                    if (target.startsWith(folder)) open.add(target);
                } catch (IOException closedMeanwhile) {
                    // not a file any more
                }
            }
        }
        return open;
    }

    @Test
    public void downloadsCheckedFileAndPostsLogs() throws Exception {
        DownloadTask task = task("/f.bin", md5(DATA).toUpperCase());
        task.start();
        JSONObject r = firstEvent();
        assertEquals(1, r.getInt("code"));
        File file = new File(r.getString("data"));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // Only the finished file remains, with no cache or partial file left beside it.
        assertArrayEquals(new String[]{file.getName()}, dir.list());
        assertEquals(List.of(), openFiles());
        // One unranged request, then one ranged request for the whole file.
        assertEquals(List.of("-", "bytes=0-65535"), requests);
        // The log with downloaded "0" carries the file's MD5, length 65536, endpoint "1" and the
        // device id.
        JSONObject last = log("downloaded", "0");
        assertEquals(md5(DATA), last.getString("md5"));
        assertEquals("65536", last.getString("total_length"));
        assertEquals("1", last.getString("endpoint"));
        assertEquals("dev1", last.getString("deviceid"));
        // A pause log can also be posted on demand; it is found by game_pause "0".
        task.uploadActivityPauseLog();
        log("game_pause", "0");
    }

    @Test
    public void md5MismatchIsErrorMinus3AndFailedRenameMinus2() throws Exception {
        // Thirty-two zeros never match, which gives -3 and a log with downloaded "1" carrying the
        // real MD5.
        task("/f.bin", "0".repeat(32)).start();
        assertEquals(-3, firstEvent().getInt("code"));
        assertEquals(md5(DATA), log("downloaded", "1").getString("md5"));
        events.clear();
        DownloadTask task = task("/f.bin", md5(DATA));
        File taken = new File(dir, task.getFileName(base + "/f.bin"));
        // Removes the finished file from the first run and puts a non-empty folder under its name,
        // so the final rename fails with -2.
        assertTrue(taken.delete() && new File(taken, "x").mkdirs());// a folder holds the name
        task.start();
        assertEquals(-2, firstEvent().getInt("code"));
    }

    @Test
    public void httpErrorIsMinus1AndBrokenConnectionMinus2() throws Exception {
        // A path with no handler returns 404; the code is -1 and the message includes the status.
        task("/none.bin", md5(DATA)).start();
        JSONObject r = firstEvent();
        assertEquals(-1, r.getInt("code"));
        assertTrue(r.getString("message").contains("404"));
        events.clear();
        // With cut set, the ranged answer breaks after PART bytes; the task reports -2 and leaves
        // no file open.
        cut = true;
        task("/f.bin", md5(DATA)).start();
        assertEquals(-2, firstEvent().getInt("code"));
        assertEquals(List.of(), openFiles());
    }

    @Test
    public void pauseThenStartResumesFromCacheOffset() throws Exception {
        gate = new CountDownLatch(1);
        DownloadTask task = task("/f.bin", md5(DATA));
        File cache = cache(task);
        task.start();
        // Waits until the cache records 16384 bytes, the point where the held answer stops.
        until(() -> String.valueOf(PART).equals(read(cache)));
        task.pause();
        // Opening the gate after pause lets the server finish writing, yet the task still reports
        // pause.
        gate.countDown();
        until(() -> events.contains("pause"));
        assertEquals(List.of(), openFiles());
        gate = null;
        task.start();
        until(() -> events.size() == 2);
        assertEquals(1, new JSONObject(events.get(1)).getInt("code"));
        // The resumed start asks again without a range, then from 16384, the offset the cache
        // recorded.
        assertEquals(List.of("-", "bytes=0-65535", "-", "bytes=16384-65535"), requests);
        // A resumed download logs endpoint "0", where a fresh one logs "1".
        assertEquals("0", log("downloaded", "0").getString("endpoint"));
    }

    @Test
    public void cancelStopsAndRemovesPartialFiles() throws Exception {
        gate = new CountDownLatch(1);
        DownloadTask task = task("/f.bin", md5(DATA));
        File cache = cache(task);
        task.start();
        until(() -> String.valueOf(PART).equals(read(cache)));
        task.cancel();
        gate.countDown();
        until(() -> events.contains("cancel"));
        // Cancel deletes both the cache and the partial file, leaving the folder empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void presentFileWithMatchingMd5FinishesAtOnce() throws Exception {
        DownloadTask task = task("/f.bin", md5(DATA));
        File file = new File(dir, task.getFileName(base + "/f.bin"));
        // A file already at the task's name with the right MD5 makes start report done
        // synchronously: events.get(0) is read with no wait, and no request reaches the server.
        Files.write(file.toPath(), DATA);
        task.start();
        assertEquals(file.getAbsolutePath(), new JSONObject(events.get(0)).getString("data"));
        assertTrue(requests.isEmpty());
    }
}
