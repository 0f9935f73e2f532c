/*
 * Runs HTTP requests over HttpURLConnection as promised tasks, with per-attempt timeouts, retries,
 * a response cache and per-request metrics. The static factories build one GET or POST task per
 * attempt, each with timeouts scaled by the retry option and a start delay, and combine them with
 * PromisedTask.firstSuccess. Each HttpTask first tries the cache database for async requests,
 * which may start a synchronous background refresh. On a miss it opens a connection, writes any
 * body, re-runs itself on 301/302/303, reads the body or error stream, and records metrics in a
 * shared bounded map. A timer thread shared by all tasks enforces the whole-request timeout by
 * closing the reader and rejecting the task.
 */
package com.pf.common.utility;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.renvivel.model.Cache;
import com.pf.common.android.DeveloperMode;
import com.pf.common.cache.CachePolicies;
import com.pf.common.database.CacheDatabase;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

public class NetTask {
    /**
     * Shared metrics map keyed by metrics id; getMetricsById creates it lazily with a limit of 100
     * unless setCacheSize was called first.
     */
    private static Map<Integer, RequestMetrics> metricsById;

	/**
	 * Builds a synchronized, access-ordered LinkedHashMap that drops its least recently accessed
	 * entry once size exceeds the limit; the initial capacity is 1.5 times the limit, e.g. 100
	 * gives 150.
	 */
	private static <K, V> Map<K, V> createLruCache(final int resizeMemoryEntryCount) {
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(resizeMemoryEntryCount * 3 / 2, 0.7f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                    return size() > resizeMemoryEntryCount;
                }
            });
    }

    /**
     * Replaces the map with an empty one of the given limit, so all earlier metrics are discarded.
     */
    public static void setCacheSize(int size) {
        metricsById = createLruCache(size);
    }

    /**
     * Synchronized so two tasks that reach this first do not each create a map.
     */
    public static synchronized Map<Integer, RequestMetrics> getMetricsById() {
        if (metricsById == null) {
            setCacheSize(100);
        }
        return metricsById;
    }

    /**
     * Stores the built metrics under the id, replacing any earlier entry; execute calls this at
     * start, on response and in its finally block with the same id.
     */
    public static void putMetrics(int id, RequestMetrics.Builder builder) {
        getMetricsById().put(id, builder.build());
    }

    /**
     * One attempt with the 30-second default timeouts.
     */
    public static PromisedTask<Request, Float, HttpResponse> postNoRetry() {
        return postWithRetry(TimeoutConfig.DEFAULT, RetryOption.NoRetry);
    }
    public static PromisedTask<Request, Float, HttpResponse> postNoRetryAlt() {
        return postWithRetry(TimeoutConfig.DEFAULT, RetryOption.NoRetry);
    }
    /**
     * Up to three attempts, starting at 3 s connect and read timeouts that double with each
     * attempt.
     */
    public static PromisedTask<Request, Float, HttpResponse> postWithDefaultRetry() {
        return postWithRetry(TimeoutConfig.SHORT_TIMEOUT, RetryOption.DefaultRetry);
    }

    public static PromisedTask<Request, Float, HttpResponse> getNoRetry() {
        return getWithRetry(TimeoutConfig.DEFAULT, RetryOption.NoRetry);
    }

    public static PromisedTask<Request, Float, HttpResponse> getWithDefaultRetry() {
        return getWithRetry(TimeoutConfig.SHORT_TIMEOUT, RetryOption.DefaultRetry);
    }

    /**
     * Builds retry.maxCount attempt tasks up front; attempt i gets connect and read timeouts
     * multiplied by multiple^i and a start delay of i times the interval. For DefaultRetry with
     * SHORT_TIMEOUT, attempt 0 uses 3000 ms at delay 0, attempt 1 uses 6000 ms at delay 3000, and
     * attempt 2 uses 12000 ms at delay 6000. The request timeout is copied unscaled.
     */
    public static PromisedTask<Request, Float, HttpResponse> postWithRetry(TimeoutConfig timeouts, RetryOption retry) {
        List<PromisedTask<Request, Float, HttpResponse>> attemptTasks = new ArrayList<PromisedTask<Request, Float, HttpResponse>>();
        for (int i = 0; i < retry.maxCount; ++i) {
            // Copies the base so the shared DEFAULT and SHORT_TIMEOUT constants are never changed.
            TimeoutConfig attemptTimeouts = new TimeoutConfig(timeouts);
            double multiple = Math.pow(retry.retryTimeoutMultiple, i);
            attemptTimeouts.connectTimeoutMs = (int)(timeouts.connectTimeoutMs * multiple);
            attemptTimeouts.readTimeoutMs = (int)(timeouts.readTimeoutMs * multiple);
            // Each attempt is a separate task instance, because HttpTask keeps per-run state such
            // as its closer, metrics and redirect target.
            PromisedTask<Request, Float, HttpResponse> attemptTask = createPostTask(attemptTimeouts)
                        .withAttempt(i)
                        .delay((long)(i * retry.retryIntervalMs));

            attemptTasks.add(attemptTask);
        }
        return PromisedTask.firstSuccess(attemptTasks);
    }

    private static HttpTask createPostTask(TimeoutConfig timeouts) {
        return new PostTask().withTimeouts(timeouts);
    }

    /**
     * Same schedule as postWithRetry, building GET tasks instead.
     */
    public static PromisedTask<Request, Float, HttpResponse> getWithRetry(TimeoutConfig timeouts, RetryOption retry) {
        List<PromisedTask<Request, Float, HttpResponse>> attemptTasks = new ArrayList<PromisedTask<Request, Float, HttpResponse>>();
        for (int i = 0; i < retry.maxCount; ++i) {
            TimeoutConfig attemptTimeouts = new TimeoutConfig(timeouts);
            double multiple = Math.pow(retry.retryTimeoutMultiple, i);
            attemptTimeouts.connectTimeoutMs = (int)(timeouts.connectTimeoutMs * multiple);
            attemptTimeouts.readTimeoutMs = (int)(timeouts.readTimeoutMs * multiple);
            PromisedTask<Request, Float, HttpResponse> attemptTask = createGetTask(attemptTimeouts)
                        .withAttempt(i)
                        .delay((long)(i * retry.retryIntervalMs));

            attemptTasks.add(attemptTask);
        }
        return PromisedTask.firstSuccess(attemptTasks);
    }

    private static HttpTask createGetTask(TimeoutConfig timeouts) {
        return new GetTask().withTimeouts(timeouts);
    }

    /**
     * Re-fetches a cached request and stores a 200 response body under the copy's cache key. The
     * copy is marked cacheable and synchronous, so readCache skips the cache for it. Its policies
     * and keep-alive are cleared, and the original request is left untouched.
     */
    private static void refreshCache(Request req, final boolean isGet) {
        final Request copy = new Request(req);
        copy.setCacheable(true);
        copy.setAsync(false);
        copy.setCachePolicy(null);
        copy.setKeepAlive(false);
        copy.setRetryPolicy(null);

        PromisedTask<Request, Float, NetTask.HttpResponse> task = null;
        if (isGet) {
            task = NetTask.getNoRetry();
        } else {
            task = NetTask.postNoRetry();
        }

        // readCache returns the cached response without waiting for this chain; when the chain
        // completes, the copy's callback, if any, gets the fresh response.
        task.start(copy) 
            .then(new PromisedTask<NetTask.HttpResponse, Void, Void>() {
                @Override
                protected Void run(HttpResponse r) {
                    if (r.statusCode == 200) {
                        CacheDatabase.getStore().putByKey(copy, r.body);
                    }
                    Request.ResponseCallback callback = copy.getCallback();
                    if (callback != null) {
                        callback.onComplete(r);
                    }
                    return null;
                }
            });
    }

    /**
     * Uploads a file as the PUT body in 1 KB chunks, to the URL from buildUrl.
     */
    public static class PutFileTask extends HttpTask {
        private final File file;

        public PutFileTask(File file) {
            super("PUT");
            this.file = file;
        }

        @Override
        protected String getUrl(Request request) {
            return request == null ? null : request.buildUrl();
        }

        @SneakyThrows
        @Override
        protected void writeRequestBody(HttpURLConnection conn, Request request) {
            conn.setDoOutput(true);
            
            // Both streams are registered with the task's closer, so closeReader in execute's
            // finally block closes them.
            OutputStream out = closer.register(conn.getOutputStream());
            FileInputStream in = closer.register(new FileInputStream(file));
            
            byte[] buffer = new byte[1024];
            // Cancellation is checked before each chunk, so a cancel stops the upload between
            // chunks and sends only the part written so far.
            while (!isCancelled()) {
                int count = in.read(buffer);
                // -1 marks end of file; a zero-length read is simply tried again.
                if (count == -1) {
                    break;
                } else if (count == 0) {
                    continue;
                }
                out.write(buffer, 0, count);
                out.flush();
            }
        }
    }

    /**
     * Sends no body; the URL comes from buildUrl.
     */
    public static class GetTask extends HttpTask {
        public GetTask() {
            super("GET");
        }

        @Override
        protected String getUrl(Request request) {
            return request == null ? null :request.buildUrl();
        }
    }

    /**
     * Takes its URL from getUrl rather than buildUrl and writes the parameters as the request
     * body.
     */
    public static class PostTask extends HttpTask {
        public PostTask() {
            super("POST");
        }

        @Override
        protected String getUrl(Request request) {
            return request == null ? null : request.getUrl();
        }

        @SneakyThrows
        @Override
        protected void writeRequestBody(HttpURLConnection conn, final Request request) {
            // Multipart is used when the tag is not the form-urlencoded type and the request has a
            // body; otherwise the parameter string is sent form-encoded.
            if (!"application/x-www-form-urlencoded".equals(request.getTag()) && request.hasBody()) {
                // The boundary is the current time in hex between ==== markers, e.g. 255 ms gives
                // ====ff====.
                final String boundary = "====" + Long.toHexString(System.currentTimeMillis()) + "====";
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setDoOutput(true);
                DataOutputStream out = closer.register(new DataOutputStream(conn.getOutputStream()));
                // The writer and the raw stream both go to writeMultipartBody, so text parts and
                // binary data share one stream; only the DataOutputStream is registered with the
                // closer.
                PrintWriter writer = new PrintWriter(out);

                // A false return becomes an IOException, which execute reports as BAD_REQUEST.
                if (!request.writeMultipartBody(writer, out, boundary)) {
                    throw new IOException("multipart body not written");
                }
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
                DataOutputStream out = closer.register(new DataOutputStream(conn.getOutputStream()));
                // writeBytes keeps only the low byte of each char, so the parameter string must
                // already be ASCII, for example URL-encoded.
                out.writeBytes(request.getParamString());
                out.flush();
            }
        }
    }

    /**
     * Maps a response to its body text, or to null when the response is null.
     */
    public static class BodyStringTask extends PromisedTask<HttpResponse, Void, String> {
        @Override
        protected String run(HttpResponse result) {
            return result != null ? result.body : null;
        }
    }

    /**
     * One HTTP exchange as a promised task; each instance carries state for a single run (closer,
     * reader, metrics, timeout flag, redirect URL), and the factories build a new one per attempt.
     */
    static abstract class HttpTask extends PromisedTask<Request, Float, HttpResponse> {
        /**
         * Collects every stream opened during the run; closeReader closes them all at the end of
         * execute.
         */
        protected Closer closer = Closer.create();
        protected TimeoutConfig timeouts = TimeoutConfig.DEFAULT;
        /**
         * Set by the timer; the timer and openReader both synchronize on this object, so a timeout
         * cannot fall between the check and the opening of the reader.
         */
        private final AtomicBoolean timedOut = new AtomicBoolean(false);
        private RequestMetrics.Builder metrics;
        /**
         * Stays -1 until execute takes an id from RequestMetrics.
         */
        private int metricsId = -1;
        private InputStreamReader reader;
        private final String method;
        private int attempt;
        Request request;

        /**
         * One static looper thread runs the timeout runnables of all tasks; it is started in the
         * static initializer and is not quit anywhere in this class.
         */
        private static HandlerThread timerThread;
        protected static Handler timerHandler;
        
        static {
            Log.debug("HttpTask", "static init mHandlerThread for Timeout");
            timerThread = new HandlerThread("HttpTaskHandlerThread");
            timerThread.start();
            timerHandler = new Handler(timerThread.getLooper());
        }

        /**
         * The task body runs execute; resolve goes through finish so that a fresh network response
         * can be cached first.
         */
        @SuppressWarnings("unchecked")
		@Override
        protected HttpResponse run(Request request) {
            return execute(request);
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void resolve(HttpResponse result) {
            finish(result);
        }

        HttpTask(String method) {
            this.method = method;
        }

        HttpTask withTimeouts(TimeoutConfig timeouts) {
            this.timeouts = timeouts;
            return this;
        }

        HttpTask withAttempt(int attempt) {
            this.attempt = attempt;
            return this;
        }

        /**
         * Sends no body by default; subclasses override this to set doOutput and write.
         */
        protected void writeRequestBody(HttpURLConnection conn, Request request) {
        }

        /**
         * For async requests only, returns a 200 response built from cached data when the entry
         * exists, is non-empty, and its cache policy is absent or not expired for its lastModified
         * and URL. Otherwise the entry is deleted and cacheMissed is set, so finish stores the
         * fresh body. Synchronous requests return null without touching the cache.
         */
        protected HttpResponse readCache(Request request) {
            if (request.isAsync()) {
                Cache cache = CacheDatabase.getStore().getCacheByKey(request);

                if (cache != null && !TextUtils.isEmpty(cache.data)) {
                    CachePolicies.Policy policy = request.getCachePolicy();

                    if (policy == null || !policy.isExpired(cache.lastModified, request.getUrl())) {
                        // Without keep-alive, every cache hit starts a refresh.
                        boolean skipRefresh = false;

                        // with keep-alive, the second policy decides whether a background refresh is needed
                        if (request.isKeepAlive()) {
                            policy = request.getRetryPolicy();

                            if (policy == null || !policy.isExpired(cache.lastModified, request.getUrl())) {
                                skipRefresh = true;
                            }
                        }

                        if (!skipRefresh) {
                            refreshCache(request, method.equals("GET"));
                        }
                        return new HttpResponse(200, cache.data);
                    }
                }
                // Reached when the entry is missing, empty or expired.
                CacheDatabase.getStore().deleteByKey(request);
                cacheMissed = true;
            }
            return null;
        }

        /**
         * Set only by readCache on an async miss, so finish never writes the cache for synchronous
         * requests.
         */
        boolean cacheMissed;
        /**
         * On a cache miss, stores a 200 body under the request key before passing the result on;
         * cache hits leave cacheMissed false, so the stored entry is not rewritten.
         */
        protected synchronized void finish(HttpResponse result) {
            if (cacheMissed && result.statusCode == 200) {
                CacheDatabase.getStore().putByKey(request, result.body);
            }
            super.resolve(result);
        }

        /**
         * Wraps the stream as UTF-8 and registers it for closing. If the timer has already fired,
         * it throws a TIMEOUT error instead. The lock on timedOut keeps this step and the timer's
         * close of the reader from interleaving.
         */
        @SneakyThrows
        private void openReader(InputStream inputStream) throws PromisedTask.TaskError {
            synchronized (timedOut) {
                if (timedOut.get()) {
                    throw new PromisedTask.TaskError().setCode(ErrorCode.TIMEOUT.getCode());
                }
                reader = new InputStreamReader(closer.register(inputStream), "UTF-8");
            }
        }

        /**
         * Location of the last 301/302/303 response; once set, the recursive execute call uses it
         * instead of the request's URL.
         */
        private String redirectUrl;
        @SneakyThrows
        protected final HttpResponse execute(Request request) {
            // fail always throws, so no later line sees a null request.
            if (request == null) {
                fail(ErrorCode.BAD_REQUEST, ErrorCode.BAD_REQUEST.getLabel());
            }

            if (!request.isCacheable()) {
                // Logged only for non-cacheable requests; in developer mode the full built URL is
                // shown.
                Log.debug("HttpTask", String.format("Request, TryCache (%s): %s", String.valueOf(request.isAsync()), (DeveloperMode.isEnabled() ? request.buildUrl() : request.getUrl())));
            }

            // Kept for finish, fail and the timeout runnable.
            this.request = request;
            HttpResponse result = readCache(request);

            if (result == null) {
                result = new HttpResponse();
                String requestUrl;

                if (redirectUrl != null) {
                    requestUrl = redirectUrl;
                } else {
                    requestUrl = getUrl(request);
                }

                // Each hop, including each redirect, gets its own metrics id.
                metricsId = RequestMetrics.nextId();
                metrics = new RequestMetrics.Builder(metricsId);
                NetTask.putMetrics(metricsId, metrics
                                              .setUri(Uri.parse(requestUrl))
                                              .setAttempt(attempt)
                                              .setMethod(method)
                                              .markStart());

                // Whole-request deadline: after requestTimeoutMs the timer closes the reader, then
                // rejects and cancels the task; zero or a negative value disables it.
                if (timeouts.requestTimeoutMs > 0) {
                    timerHandler.postDelayed(timeoutRunnable, timeouts.requestTimeoutMs);
                }

                result.uri = Uri.parse(requestUrl);

                if (TextUtils.isEmpty(requestUrl)) {
                    // This check sits before the try, so the finally block is not reached and the
                    // timer must be removed here.
                    timerHandler.removeCallbacks(timeoutRunnable);
                    fail(ErrorCode.BAD_REQUEST, ErrorCode.BAD_REQUEST.getLabel());
                }

                HttpURLConnection conn = null;
                
                try {
                    URL httpUrl = new URL(requestUrl);
                    conn = (HttpURLConnection)httpUrl.openConnection();
                    // The per-attempt values from the retry schedule apply to the connect and to
                    // each read separately.
                    conn.setConnectTimeout(timeouts.connectTimeoutMs);
                    conn.setReadTimeout(timeouts.readTimeoutMs);
                    conn.setRequestMethod(method);
                    // Set before the custom headers, so a request header named User-Agent replaces
                    // it.
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    Map<String, String> headers = request.getHeaders();

                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }

                    // Last cancellation check before any body is sent.
                    checkCancelled();
                    writeRequestBody(conn, request);
                    // getResponseCode sends the request if it is not sent yet and reads the status
                    // line; connect or read timeouts here surface as SocketTimeoutException.
                    result.statusCode = conn.getResponseCode();

                    if (result.statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || result.statusCode == HttpURLConnection.HTTP_MOVED_PERM
                        || result.statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        // The recursive call reuses this task with the Location URL. The finally
                        // block restores this hop's metrics, so the outer finally block records
                        // the end and any error for the redirecting hop, while the inner call
                        // records its own.
                        redirectUrl = conn.getHeaderField("Location");
                        RequestMetrics.Builder hopMetrics = metrics;
                        int hopMetricsId = metricsId;
                        try {
                            return this.execute(request);
                        } finally {
                            metrics = hopMetrics;
                            metricsId = hopMetricsId;
                        }
                    }

                    // Records the status and the platform's response-source header as soon as the
                    // status is known.
                    NetTask.putMetrics(metricsId, metrics
                                        .setResponseCode(result.statusCode)
                                        .setResponseSource(conn.getHeaderField("X-Android-Response-Source"))
                                        .markResponse());
                    result.message = conn.getResponseMessage();
                    // Checked again before reading the body.
                    checkCancelled();

                    try {
                        // Reads the whole body as UTF-8; if the timer fired first, openReader
                        // throws a TaskError, which is rethrown unchanged.
                        openReader(conn.getInputStream());
                        result.body = CharStreams.toString(reader);
                        metrics.setContentLength((long) result.body.length());
                    } catch (TaskError e) {
                        throw e;
                    } catch (IOException e) {
                        // Below 400 there is no error stream: the read itself failed.
                        if (result.statusCode < 400) {
                            throw e;
                        }
                        // For status 400 and above, the server's error body becomes the body; with
                        // no error stream the body stays null.
                        InputStream errorStream = conn.getErrorStream();
                        if (errorStream != null) {
                            openReader(errorStream);
                            result.body = CharStreams.toString(reader);
                        }

                        Log.debug("HttpTask", "[WebRequest] get error String, URL:" + request.buildUrl());
                    }

                    if (!request.isCacheable()) {
                        Log.debug("HttpTask", String.format("Request Done: %s", request.getUrl()));
                    }
                } catch (SocketTimeoutException e) {
                    // Connect and read timeouts map to TIMEOUT, and the exception's simple name is
                    // kept as the message.
                    result.message = e.getClass().getSimpleName();
                    fail(ErrorCode.TIMEOUT, e.getClass().getSimpleName());
                } catch (IOException e) {
                    // An interrupted thread is reported as cancelled; Thread.interrupted also
                    // clears the flag.
                    if (Thread.interrupted()) {
                        fail(ErrorCode.CONNECT_CANCELLED, e.getClass().getSimpleName());
                    } else {
                        fail(ErrorCode.BAD_REQUEST, e.getClass().getSimpleName());
                    }
                } finally {
                    // Runs on success, on failure and after a redirect's recursive return: it
                    // disconnects, stops the timer, closes every registered stream and stores the
                    // final metrics.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    timerHandler.removeCallbacks(timeoutRunnable);

                    metrics.markEnd();

                    // When the timer fired, latencyMs stays 0 in the response and the metrics
                    // carry TIMEOUT instead.
                    if (timedOut.get()) {
                        metrics.setErrorCode(ErrorCode.TIMEOUT.getCode());
                    } else {
                        result.latencyMs = metrics.latencyMs;
                    }
                    NetTask.putMetrics(metricsId, metrics);
                    closeReader();
                }
            }
            return result;
        }

        /**
         * Errors from closing are ignored; by now the body has been read or the task has already
         * failed.
         */
        private void closeReader() {
            try {
                closer.close();
            }
            catch (IOException e) {
            }
        }

        @SneakyThrows
        protected void fail(ErrorCode errCode, String errMessage) {
            if (errMessage == null) {
                errMessage = "Unknown reason";
            }

            if (metrics != null) {
                metrics.setErrorCode(errCode.getCode());
            }

            if (request != null && !request.isCacheable()) {
                Log.debug("HttpTask", String.format("Request fail: %s, code (%s), reason (%s)", request.getUrl(), errCode.getLabel(), errMessage));
            }

            throw new PromisedTask.TaskError().setCode(errCode.getCode()).setMessage(errMessage);
        }

        /**
         * Chooses the URL for the first hop; later hops use redirectUrl.
         */
        protected abstract String getUrl(Request request);

        /**
         * Turns a cancellation into a CONNECT_CANCELLED failure.
         */
        void checkCancelled() {
            if (isCancelled()) {
                fail(ErrorCode.CONNECT_CANCELLED, ErrorCode.CONNECT_CANCELLED.getLabel());
            }
        }

        /**
         * Fires on the timer thread after requestTimeoutMs. It sets the flag and closes the reader
         * under the timedOut lock, so openReader either sees the flag and throws TIMEOUT or has
         * already stored a reader that gets closed here. It then rejects the task with TIMEOUT and
         * cancels it.
         */
        private final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (timedOut) {
                    timedOut.set(true);
                    if (reader != null) {
                        try {
                            reader.close();
                        }
                        catch (IOException e) {
                        } catch (IllegalStateException e) {
                            // An IllegalStateException from close is only logged, with the method
                            // and URL.
                            Log.debugToCrashlytics("HttpTask", "[Method]" + method + ", [Url]" + getUrl(request) + ", [Exception]" + e);
                        }
                    }
                    reject(new TaskError().setCode(ErrorCode.TIMEOUT.getCode()).setMessage("timeout"));
                    cancel();
                }
            }
        };
    }

    /**
     * Three timeouts in milliseconds: connect and read are set on HttpURLConnection for each
     * attempt, and the request timeout bounds the whole exchange through the timer.
     */
    public static class TimeoutConfig {
        /**
         * DEFAULT uses 30 s for all three; SHORT_TIMEOUT uses 3 s for connect and read with a 15 s
         * overall limit.
         */
        public static final TimeoutConfig DEFAULT = new TimeoutConfigBuilder().build();
        public static final TimeoutConfig SHORT_TIMEOUT = new TimeoutConfigBuilder().setConnectTimeout(3000).setReadTimeout(3000).setRequestTimeout(15000).build();

        int connectTimeoutMs;
        int readTimeoutMs;
        int requestTimeoutMs;

        TimeoutConfig(TimeoutConfigBuilder config) {
            connectTimeoutMs = config.connectTimeoutMs;
            readTimeoutMs = config.readTimeoutMs;
            requestTimeoutMs = config.requestTimeoutMs;
        }

        /**
         * Copy constructor used by the retry factories, so they can scale the values without
         * changing the shared constants.
         */
        TimeoutConfig(TimeoutConfig config) {
            connectTimeoutMs = config.connectTimeoutMs;
            readTimeoutMs = config.readTimeoutMs;
            requestTimeoutMs = config.requestTimeoutMs;
        }

        private static class TimeoutConfigBuilder {
            private int connectTimeoutMs, readTimeoutMs, requestTimeoutMs;

            TimeoutConfigBuilder() {
                resetDefaults();
            }

            private TimeoutConfigBuilder resetDefaults() {
                connectTimeoutMs = 30 * 1000;
                readTimeoutMs = 30 * 1000;
                requestTimeoutMs = 30 * 1000;
                return this;
            }

            TimeoutConfigBuilder setConnectTimeout(int connectTimeoutMs) {
                this.connectTimeoutMs = connectTimeoutMs;
                return this;
            }

            TimeoutConfigBuilder setReadTimeout(int readTimeoutMs) {
                this.readTimeoutMs = readTimeoutMs;
                return this;
            }

            TimeoutConfigBuilder setRequestTimeout(int requestTimeoutMs) {
                this.requestTimeoutMs = requestTimeoutMs;
                return this;
            }

            TimeoutConfig build() {
                return new TimeoutConfig(this);
            }

        }
    }

    /**
     * Status, message and body of one exchange; cache hits fill only status 200 and the body,
     * leaving uri null and latencyMs 0.
     */
    public static class HttpResponse {
        public int statusCode;
        public String message;
        public String body;

        /**
         * Taken from the metrics only when no timeout occurred.
         */
        public long latencyMs;
        public Uri uri;

        public HttpResponse() {
        }

        public HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    /**
     * All codes are negative, so they never collide with HTTP status codes; the code goes into
     * TaskError and metrics, and the label into messages.
     */
    public static class ErrorCode {
        public static final ErrorCode CONNECT_FAIL = create(-1, "E_CONNECT_FAIL");
        public static final ErrorCode BAD_REQUEST = create(-2, "E_BAD_REQUEST");
        public static final ErrorCode NOT_INITIALIZED = create(-3, "E_NOT_INITIALIZED");
        public static final ErrorCode EMPTY_RESPONSE = create(-4, "E_EMPTY_RESPONSE");
        public static final ErrorCode CONNECT_CANCELLED = create(-5, "E_CONNECT_CANCELLED");
        public static final ErrorCode TIMEOUT = create(-6, "E_TIMEOUT");
        public static final ErrorCode ILLEGAL_PARAMETER = create(-7, "E_ILLEGAL_PARAMETER");

        private final int code;
        private final String label;

        private ErrorCode(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static ErrorCode create(int code, String label) {
            return new ErrorCode(code, label);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Number of attempts, the delay step between attempt starts, and the timeout growth factor per
     * attempt; NoRetry makes one attempt with unscaled timeouts.
     */
    public enum RetryOption {
        NoRetry(1, 0, 1.0f),
        DefaultRetry(3, 3 * 1000, 2.0f);

        private final int maxCount;
        private final int retryIntervalMs;
        private final float retryTimeoutMultiple;

        RetryOption(int maxCount, int retryIntervalMs, float retryTimeoutMultiple) {
            this.maxCount = maxCount;
            this.retryIntervalMs = retryIntervalMs;
            this.retryTimeoutMultiple = retryTimeoutMultiple;
        }
    }
}
