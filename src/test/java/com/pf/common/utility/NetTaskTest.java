/*
 * Drives NetTask against a local HttpServer whose /echo handler replies with the method, raw
 * query, content type, body and running hit count, joined by "|". The tests cover GET query
 * encoding, form and multipart POST bodies, and a 404 with no body. They also cover answers from
 * the cache database under TimeGapPolicy and ForceExpiredPolicy, the keep-alive refresh, and a
 * default retry after a dropped connection. Every handler bumps the shared hits counter, so the
 * counts asserted include every request a test made.
 */
package com.pf.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.pf.common.PfCommon;
import com.pf.common.cache.CachePolicies;
import com.pf.common.database.CacheDatabase;
import com.renvivel.model.Cache;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetTaskTest {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private HttpServer server;
    private String base;
    /**
     * JUnit creates a new instance for each test, so the counter starts at zero every time.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        PfCommon.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the method, the query, the content type and the body it got.
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.incrementAndGet();
                String body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), UTF_8);
                // For example, a first form POST would be echoed as
                // "POST|null|application/x-www-form-urlencoded|name=v|1"; a missing query or
                // header prints as "null".
                String answer = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
                        + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body + "|" + hits.get();
                byte[] bytes = answer.getBytes(UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getSendsTheEncodedQueryAndPostsSendAFormOrAMultipartBody() throws Exception {
        NetRequest get = new NetRequest(base + "/echo?a=1");
        // The added parameter is appended to the query already in the URL, with the space encoded
        // as %20 rather than +.
        get.addParam("b", "x y");
        NetTask.HttpResponse response = NetTask.getNoRetry().start(get).get();
        assertEquals(200, response.statusCode);
        assertTrue(response.body, response.body.startsWith("GET|a=1&b=x%20y|"));

        NetRequest form = new NetRequest(base + "/echo");
        // With this tag the POST goes out as a url-encoded form; the later request with a file and
        // no tag goes out as multipart instead.
        form.setTag("application/x-www-form-urlencoded");
        form.addParam("name", "v");
        String formBody = NetTask.postNoRetry().start(form).get().body;
        assertTrue(formBody, formBody.startsWith("POST|null|application/x-www-form-urlencoded|name=v|"));

        NetRequest multipart = new NetRequest(base + "/echo");
        multipart.addParam("name", "v");
        multipart.addFile("file", "DATA".getBytes(UTF_8), "text/plain", "f.txt");
        String multipartBody = NetTask.postNoRetry().start(multipart).get().body;
        assertTrue(multipartBody, multipartBody.startsWith("POST|null|multipart/form-data; boundary="));
        // Each multipart part puts its headers, a blank line and then its data, all separated by
        // CRLF.
        assertTrue(multipartBody, multipartBody.contains("name=\"name\"\r\n\r\nv\r\n"));
        assertTrue(multipartBody, multipartBody.contains("filename=\"f.txt\"\r\nContent-Type: text/plain\r\n\r\nDATA\r\n"));
    }

    @Test
    public void anErrorStatusWithoutABodyIsAnsweredWithItsStatus() throws Exception {
        server.createContext("/missing", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Status 404 with length -1 gives a reply with no body, which must still report
                // its status.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        assertEquals(404, NetTask.getNoRetry().start(new NetRequest(base + "/missing")).get().statusCode);
    }

    @Test
    public void anAsyncRequestIsAnsweredFromTheCacheUntilItsPolicyExpires() throws Exception {
        NetRequest first = new NetRequest(base + "/echo?cached=1");
        first.setAsync(true);
        first.setCachePolicy(new CachePolicies.TimeGapPolicy(60000L));
        first.setKeepAlive(true);
        String fromServer = NetTask.getNoRetry().start(first).get().body;

        // The copy keeps the URL and settings of the first request, so it is answered from the
        // cache and hits stays at 1.
        NetRequest again = new NetRequest(first);
        assertEquals(fromServer, NetTask.getNoRetry().start(again).get().body);
        assertEquals(1, hits.get());

        NetRequest expired = new NetRequest(first);
        // ForceExpiredPolicy treats the cached entry as stale, so the server is asked again: hits
        // becomes 2 and the body ends in "|2".
        expired.setCachePolicy(new CachePolicies.ForceExpiredPolicy());
        String fresh = NetTask.getNoRetry().start(expired).get().body;
        assertEquals(2, hits.get());
        assertTrue(fresh, fresh.endsWith("|2"));
    }

    /**
     * Writes a cache row keyed by the URL whose last-modified time is 7,200,000 ms, that is 2 h,
     * in the past.
     */
    private static void storeOld(String url, String data) {
        Cache old = new Cache();
        old.id = url;
        old.lastModified = new Date(System.currentTimeMillis() - 7200000L);
        old.data = data;
        CacheDatabase.getStore().saveCache(old);
    }

    @Test
    public void anEntryOlderThanItsGapIsFetchedAnewAndKeepAliveRefreshesAnOldOneBehindTheCachedAnswer() throws Exception {
        String url = base + "/echo?aged=1";
        storeOld(url, "old");
        NetRequest expired = new NetRequest(url);
        expired.setAsync(true);
        // The 2 h age exceeds the 3,600,000 ms (1 h) gap, so the server is asked and its answer
        // replaces the row.
        expired.setCachePolicy(new CachePolicies.TimeGapPolicy(3600000L));
        String fresh = NetTask.getNoRetry().start(expired).get().body;
        assertTrue(fresh, fresh.endsWith("|1"));
        assertEquals(fresh, CacheDatabase.getStore().getDataById(url));

        // Still valid for its cache policy, but past its refresh gap: answered from the cache and
        // fetched again behind it.
        storeOld(url, "old");
        NetRequest keepAlive = new NetRequest(url);
        keepAlive.setAsync(true);
        // The 86,400,000 ms (24 h) cache policy still holds for a 2 h old row, while the 1 h retry
        // gap is exceeded, which triggers the background refresh.
        keepAlive.setCachePolicy(new CachePolicies.TimeGapPolicy(86400000L));
        keepAlive.setKeepAlive(true);
        keepAlive.setRetryPolicy(new CachePolicies.TimeGapPolicy(3600000L));
        assertEquals("old", NetTask.getNoRetry().start(keepAlive).get().body);
        // Polls for up to 1200 × 50 ms, about 60 s, until the refresh behind the cached answer has
        // replaced "old".
        for (int i = 0; i < 1200 && "old".equals(CacheDatabase.getStore().getDataById(url)); i++) {
            Thread.sleep(50);
        }
        // This is the test's second server hit, after the fetch above, hence "|2".
        assertTrue(CacheDatabase.getStore().getDataById(url).endsWith("|2"));
    }

    @Test
    public void defaultRetryMakesAnotherAttemptAfterAFailedOne() throws Exception {
        // The first request is cut off without an answer; the retry, 3 s later, gets one.
        server.createContext("/flaky", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The first request is closed without any response headers, so the client sees a
                // failed attempt.
                if (hits.incrementAndGet() == 1) {
                    exchange.close();
                    return;
                }
                byte[] bytes = "ok".getBytes(UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        NetTask.HttpResponse response = NetTask.getWithDefaultRetry().start(new NetRequest(base + "/flaky")).get();
        assertEquals("ok", response.body);
        // Exactly one failed attempt and one successful retry reached the server.
        assertEquals(2, hits.get());
    }
}
