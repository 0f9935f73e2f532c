/*
 * A Builder collects one request's details through setters and three clock marks, and build()
 * turns them into an immutable RequestMetrics whose durations come from those marks. Ids come from
 * a counter that every thread in the process shares. The marks are meant to be taken in the order
 * start, response, end. A response or end mark that is never taken leaves the durations that
 * depend on it at zero.
 */
package com.pf.common.utility;

import android.net.Uri;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The timings of one HTTP request, as the connection history lists them. Times are in
 * milliseconds: requestTime is the wall-clock start, connectTime runs from the start to the
 * response headers and streamTime from there to the end.
 */
public class RequestMetrics {
    /**
     * The counter behind nextId is atomic, so requests started at the same time never get the same
     * id.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    public final int id;
    public final Uri uri;
    public final String summary;
    public final int retryCount;
    public final long requestTime;
    public final long connectTime;
    public final long streamTime;
    public final int responseCode;
    public final String responseSource;
    public final long responseSize;
    public final int errorCode;
    public final boolean finished;

    /**
     * The counter is incremented before it is returned, so the first id is 1.
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }

    private RequestMetrics(Builder b) {
        id = b.id;
        uri = b.uri;
        summary = b.method;
        retryCount = b.attempt;
        requestTime = b.requestTime;
        // These are differences of elapsed-realtime readings, so wall-clock changes don't affect
        // them. For example, startAt 1000, responseAt 1250 and endAt 1400 give connectTime 250 and
        // streamTime 150.
        connectTime = b.responseAt > 0 ? b.responseAt - b.startAt : 0;
        streamTime = b.endAt > 0 && b.responseAt > 0 ? b.endAt - b.responseAt : 0;
        responseCode = b.responseCode;
        responseSource = b.responseSource;
        responseSize = b.contentLength;
        errorCode = b.errorCode;
        // A request counts as finished only once markEnd has run, whatever its response code or
        // error code.
        finished = b.endAt > 0;
    }

    public static class Builder {
        private final int id;
        private Uri uri;
        private String method;
        private int attempt;
        private long requestTime;
        /**
         * startAt, responseAt and endAt hold SystemClock.elapsedRealtime readings, and zero means
         * that mark has not been taken.
         */
        private long startAt;
        private long responseAt;
        private long endAt;
        private int responseCode;
        private String responseSource;
        private long contentLength;
        private int errorCode;
        /**
         * From the start to the end of the request, once it has ended.
         */
        public long latencyMs;

        public Builder(int id) {
            this.id = id;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setAttempt(int attempt) {
            this.attempt = attempt;
            return this;
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setResponseSource(String responseSource) {
            this.responseSource = responseSource;
            return this;
        }

        public Builder setContentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder markStart() {
            // Two clocks are read: the wall clock for requestTime, which is shown to the user, and
            // the monotonic clock for working out durations.
            requestTime = System.currentTimeMillis();
            startAt = SystemClock.elapsedRealtime();
            return this;
        }

        public Builder markResponse() {
            responseAt = SystemClock.elapsedRealtime();
            return this;
        }

        public Builder markEnd() {
            endAt = SystemClock.elapsedRealtime();
            // This is measured from startAt, so markStart has to run first. With the example marks
            // above it is 400.
            latencyMs = endAt - startAt;
            return this;
        }

        public RequestMetrics build() {
            return new RequestMetrics(this);
        }
    }
}
