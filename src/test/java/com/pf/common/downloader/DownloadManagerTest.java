/*
 * Runs DownloadManager against a local HTTP server that serves an in-memory zip, honours Range
 * requests, and has a second path that always answers 500. One test downloads the zip in several
 * ranged parts, compares the bytes and unzips the result. Another expects a failing download to
 * end in DownloadErrorException with no target file. A third feeds UnzipHelper an entry that
 * climbs out of its target and expects a ZipException with nothing left behind. setUp starts the
 * server for each test and tearDown stops it.
 */
package com.pf.common.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.NamedThreadFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private byte[] zip;
    private byte[] big;
    /**
     * Range headers the server has answered, as a concurrent set because they are added on the
     * server's threads and read on the test thread.
     */
    private final Set<String> ranges = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Before
    public void setUp() throws IOException {
        PfCommon.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
        // Random(1) makes the content the same on every run, and random bytes barely compress, so
        // the zip stays near 700 KiB. That is large enough for the test to expect more than one
        // ranged request.
        big = new byte[700 * 1024];
        new Random(1).nextBytes(big);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry("dir/big.bin"));
        out.write(big);
        out.putNextEntry(new ZipEntry("small.txt"));
        out.write("hello".getBytes("UTF-8"));
        out.close();
        zip = bytes.toByteArray();

        // Serves the zip, or the byte range that a "Range: bytes=a-b" header asks for.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pack.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = 0, to = zip.length - 1, code = 200;
                if (range != null) {
                    // matches() must run before group() can be read; "bytes=100-199" gives from
                    // 100 and to 199, a 100-byte 206 answer, while "bytes=100-" runs to the zip's
                    // last byte.
                    Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
                    m.matches();
                    from = Integer.parseInt(m.group(1));
                    to = m.group(2).isEmpty() ? zip.length - 1 : Integer.parseInt(m.group(2));
                    code = 206;
                    ranges.add(range);
                    // For the example above this sends "bytes 100-199/" followed by the zip
                    // length, so the client can check the part and the total size.
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
                }
                exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
                // A HEAD request gets length -1, meaning headers only, so the size and range
                // support can be learned without any body bytes.
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                // The range is inclusive at both ends, hence the +1 in the length.
                exchange.sendResponseHeaders(code, head ? -1 : to - from + 1);
                if (!head) {
                    OutputStream body = exchange.getResponseBody();
                    body.write(zip, from, to - from + 1);
                }
                exchange.close();
            }
        });
        server.createContext("/broken", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Status 500 with length -1 answers every request as a failure with no body.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsInRangedPartsThenUnzips() throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/pack.zip");
        File target = new File(folder.getRoot(), "pack.zip");
        // The known file size is given up front, so the manager can split the download without
        // asking the server first.
        MultiPartTaskManager manager = new DownloadManager(3, NamedThreadFactory.numbered("download-"))
                .newBuilder()
                .setSourceAndTarget(uri, target)
                .setKey("pack")
                .setFileSize(zip.length)
                .build();
        ListenableFuture<MultiPartTaskManager.DownloadReport> future = manager.start();
        // Each round runs whatever is queued on the paused main looper and then sleeps 50 ms,
        // stopping once the future is done or after 600 rounds, about 30 s.
        for (int i = 0; i < 600 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        MultiPartTaskManager.DownloadReport report = future.get();
        assertEquals(target, report.file);
        // More than one distinct Range header shows the file arrived in parts rather than in one
        // request; the message lists them if the check fails.
        assertTrue("parts " + ranges, ranges.size() > 1);
        assertArrayEquals(zip, Files.toByteArray(target));

        File dir = new File(folder.getRoot(), "pack");
        UnzipHelper.unzipFile(target, dir);
        assertArrayEquals(big, Files.toByteArray(new File(dir, "dir/big.bin")));
        assertEquals("hello", Files.asCharSource(new File(dir, "small.txt"), com.google.common.base.Charsets.UTF_8).read());
        // Besides the entries, unzipping is expected to leave a .nomedia file in the target
        // folder.
        assertTrue(new File(dir, ".nomedia").exists());
    }

    @Test
    public void aDownloadThatKeepsFailingEndsInAnErrorAndLeavesNoFile() throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/broken");
        File target = new File(folder.getRoot(), "broken.bin");
        ListenableFuture<MultiPartTaskManager.DownloadReport> future = new DownloadManager(3, NamedThreadFactory.numbered("download-"))
                .newBuilder()
                .setSourceAndTarget(uri, target)
                .setKey("broken")
                .setFileSize(zip.length)
                .build()
                .start();
        // Twice the polling budget of the successful test, about 60 s, because this download only
        // ends after its attempts keep failing.
        for (int i = 0; i < 1200 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        try {
            future.get();
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            // The manager's error type must be the cause inside the ExecutionException, and the
            // message shows what the cause actually was.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof MultiPartTaskManager.DownloadErrorException);
        }
        // A failed download must not leave a partial target file.
        assertFalse(target.exists());
    }

    @Test
    public void anEntryOutsideTheTargetFailsTheUnzipAndLeavesNoFolder() throws Exception {
        File src = new File(folder.getRoot(), "evil.zip");
        ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(src));
        out.putNextEntry(new ZipEntry("ok.txt"));
        out.write(1);
        // "../evil.txt" resolves to the parent of the target folder; ok.txt comes first, so the
        // test also shows that an entry already extracted does not survive the failure.
        out.putNextEntry(new ZipEntry("../evil.txt"));
        out.write(2);
        out.close();
        File dir = new File(folder.getRoot(), "out");
        try {
            UnzipHelper.unzipFile(src, dir);
            fail();
        } catch (Exception e) {
            assertTrue(String.valueOf(e), e instanceof ZipException);
        }
        assertFalse(dir.exists());
        // The checks expect no "out_temp" folder next to the target either, so the work folder
        // must be removed on failure.
        assertFalse(new File(folder.getRoot(), "out_temp").exists());
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }
}
