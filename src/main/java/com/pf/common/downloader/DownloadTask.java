/*
 * Downloads a URL into a file, either whole or as one byte range of a file split into equal parts,
 * and retries failed attempts with timeouts taken from Config. download runs up to maxRetries + 1
 * attempts of downloadRange, which sends a GET with an optional Range header, checks the response
 * and copies the body into the file at the range's offset. copiedBytes survives between attempts,
 * so a ranged retry resumes where the last one stopped. While a whole-file copy runs, another
 * thread may call claimNextIndex to cap it at the end of the part it is in, and the copy then ends
 * by throwing abortFinished.
 */
package com.pf.common.downloader;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

/**
 * Downloads from a URL. Supports segmented downloads and partial (byte range) downloads if server supports
 * the Accept-Ranges header. Each instance is single-use only.
 */
class DownloadTask extends Task
{
    /**
     * Remembers the arguments of setByteRange so copyProgressFrom can reapply the same range to a
     * resumed task.
     */
    private static class Part
    {
        int index;
        int total;
        int count;

        private Part(int index, int total, int count)
        {
            this.index = index;
            this.total = total;
            this.count = count;
        }
    }

    /**
     * Wraps a SocketTimeoutException from downloadRange. Type 1 marks a timeout before copying
     * began and type 2 one during the copy, and download uses the type to pick which timeout to
     * report to Config.
     */
    static class HttpException extends IOException
    {
        public final int type;

        HttpException(String msg, IOException cause, int type)
        {
            super(msg, cause);
            this.type = type;
        }
    }

    /**
     * True only when setRange got a start of zero or more and a positive length; otherwise the
     * whole file is requested.
     */
    private volatile boolean useRange;
    private volatile int startByte;
    private volatile int length;

    private Part part;
    /**
     * Bytes written so far, counted from startByte. They are kept across attempts so a ranged
     * retry asks only for the rest, but reset to zero when a whole-file attempt opens the file.
     */
    private volatile int copiedBytes;

    private final byte[] buffer = new byte[8192];
    /**
     * Last byte index, counted like copiedBytes, that this task must write; MAX_VALUE means no cap
     * until claimNextIndex lowers it.
     */
    private volatile int endPosition = Integer.MAX_VALUE;
    private volatile int chosenIndex = -1;
    private final Object rangeLock = new Object();

    private final int maxRetries;
    /**
     * Counts attempts, including those inherited through resumeFrom; getPartIndex returns it.
     */
    private volatile int downloadCount;
    private final DownloadStats.StatsBuilder statsBuilder = new DownloadStats.StatsBuilder();
    // 0 = new, 1 = byte range set, 2 = downloading, 3 = claimed by claimNextIndex
    private final AtomicInteger state = new AtomicInteger();

    private DownloadTask(TaskBuilder builder, int downloadCount, int maxRetries)
    {
        super(builder);
        this.maxRetries = maxRetries;
        this.downloadCount = downloadCount;
        // Starting from downloadCount makes a resumed task's stats include the earlier attempts.
        statsBuilder.attempts = downloadCount;
    }

    DownloadTask(TaskBuilder builder, int maxRetries)
    {
        this(builder, 0, maxRetries);
    }

    /**
     * Creates a task that resumes from the 'from' task (copies byte range info
     * and copied bytes).
     */
    public static DownloadTask resumeFrom(Task from, TaskBuilder builder)
    {
        // The new task starts its attempt count at from's downloadCount, gets zero retries, and
        // copies from's range and copiedBytes in prepare(). Any other Task type throws
        // UnsupportedOperationException.
        if (from instanceof DownloadTask) {
            DownloadTask task = (DownloadTask) from;
            return new DownloadTask(builder, from.getPartIndex(), 0) {
                @Override
                void prepare()
                {
                    copyProgressFrom(task);
                }
            };

        } else {
            throw new UnsupportedOperationException("from is not DownloadTask");
        }

    }

    final void copyProgressFrom(DownloadTask from)
    {
        if (from.part != null) {
            // This goes through setRange, so the copied range only takes effect while this task is
            // still in state 0.
            setByteRange(from.part.index, from.part.total, from.part.count);
        }
        if (from.copiedBytes > 0) {
            copiedBytes = from.copiedBytes;
        }
    }

    @Override
    int getPartIndex()
    {
        // Returns the number of attempts made so far, not a part number.
        return downloadCount;
    }

    /**
     * @param index the zero-based part index
     * @param total the total size of the download
     * @param count the total number of concurrent downloads
     */
    final void setByteRange(int index, int total, int count)
    {
        part = new Part(index, total, count);
        // Example: index 2, total 10, count 3 gives start 6 and length 4.
        int start = computeStartOffset(part.index, part.total, part.count);
        int length = computeLength(part.index, part.total, part.count);
        Log.debug("DownloadTask", "setByteRange. index=" + index + ", start:" + start + ", length:" + length);
        setRange(start, length);
    }

    final void setRange(int startByte, int length)
    {
        // Only the first call on a new task applies; once a range is set, a download has started
        // or the task has been claimed, later calls are ignored.
        if (state.compareAndSet(0, 1)) {
            this.startByte = startByte;
            this.length = length;
            useRange = (this.startByte >= 0) && (this.length > 0);
        }
    }

    final int claimNextIndex(int total, int count)
    {
        synchronized (rangeLock) {
            // A repeat call after a successful claim returns the same index; a repeat after a
            // failed claim throws, since chosenIndex stayed -1.
            if (state.get() == 3) {
                if (chosenIndex >= 0) {
                    return chosenIndex;
                } else {
                    throw new IndexOutOfBoundsException();
                }

            } else if ((state.compareAndSet(0, 3)) ||
                    (state.compareAndSet(2, 3))) {
                // Picks the first part whose last byte lies past copiedBytes and below the current
                // cap. For example, total 100 and count 4 give ends 24, 49, 74 and 99, so with
                // copiedBytes 30 part 1 is chosen and endPosition becomes 49. A task with a set
                // range is in state 1 and reaches the IllegalStateException below instead.
                for (int i = 0; i < count; i++) {
                    int end = computeStartOffset(i, total, count) + computeLength(i, total, count) - 1;
                    if ((endPosition > end) && (copiedBytes < end)) {
                        endPosition = end;
                        chosenIndex = i;
                        return chosenIndex;
                    }
                }
                throw new IndexOutOfBoundsException();

            } else {
                throw new IllegalStateException();
            }
        }
    }

    @Override
    @SneakyThrows
    final void download(URI uri, File dest)
    {
        // Moves a new task to state 2 so claimNextIndex can still claim it; a task with a range
        // stays in state 1.
        state.compareAndSet(0, 2);

        statsBuilder.useRange = useRange;
        statsBuilder.startByte = startByte;
        statsBuilder.length = length;

        for (int i = 0; i < maxRetries + 1; i++) {
            downloadCount++;
            statsBuilder.attempts++;
            // Each attempt asks Config afresh, so a timeout reported by this or any other task
            // raises the values used next.
            int connectionTimeoutMs = Config.INSTANCE.getConnectionTimeout();
            int readTimeoutMs = Config.INSTANCE.getReadTimeout();
            try {
                downloadRange(uri, dest, connectionTimeoutMs, readTimeoutMs);
                break;

            } catch (AbortException ae) {
                // An abort, including the one copyStream throws when a claimed part is done, ends
                // the download at once without retrying.
                throw ae;

            } catch (HttpException he) {
                // Only timeouts are recorded and reported to Config; other types just lead to a
                // retry.
                switch (he.type) {
                    case 1:
                        statsBuilder.retryCount++;
                        statsBuilder.connectTimeouts.add(connectionTimeoutMs);
                        Config.INSTANCE.updateConnectionTimeout(connectionTimeoutMs);
                        break;

                    case 2:
                        statsBuilder.retryCount++;
                        statsBuilder.readTimeouts.add(readTimeoutMs);
                        Config.INSTANCE.updateReadTimeout(readTimeoutMs);
                        break;

                    default:
                    }
                if (i == maxRetries) {
                    throw he;
                }

            } catch (Throwable t) {
                // Any other failure, such as an error response from checkResponse, is logged and
                // retried, and the last attempt rethrows it; @SneakyThrows lets checked exceptions
                // pass.
                Log.warn("DownloadTask", "onExecuteImpl downloadCount count=" + statsBuilder.attempts, t);
                if (i == maxRetries) {
                    throw t;
                }
            }
        }
    }

    @SneakyThrows
    private void downloadRange(URI uri, File dest, int connectionTimeoutMs, int readTimeoutMs) throws IOException
    {
        // A ranged retry resumes after the bytes already written: startByte 100 with copiedBytes
        // 20 requests from byte 120.
        int realStartByte = startByte + copiedBytes;
        if (copiedBytes > 0) {
            Log.debug("DownloadTask", "[Retry] copiedBytes:" + copiedBytes + ", realStartByte:" + realStartByte);
        }

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        RandomAccessFile raf = null;
        // Set once copying starts; a timeout before that counts as a connection timeout.
        boolean connected = false;

        try {
            checkAbort();

            long start = System.nanoTime();
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // With a zero or negative connect timeout, neither timeout is set and the connection's
            // defaults apply.
            if (connectionTimeoutMs > 0) {
                connection.setConnectTimeout(connectionTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
            }

            if (useRange) {
                // endByte is inclusive, so startByte 100 and length 50 with copiedBytes 20 give
                // bytes=120-149.
                int endByte = startByte + length - 1;
                String range = "bytes=" + realStartByte + "-" + endByte;
                connection.setRequestProperty("Range", range);
            }

            // HttpURLConnection does not contact the server in openConnection, so this measures
            // setup only; the network connect happens inside checkResponse.
            statsBuilder.connectMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

            checkAbort();
            start = System.nanoTime();
            checkResponse(connection, useRange);
            statsBuilder.responseCheckMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            String settingHeader = connection.getHeaderField("Setting");
            statsBuilder.setting = settingHeader;

            checkAbort();
            start = System.nanoTime();
            inputStream = connection.getInputStream();
            statsBuilder.streamOpenMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

            start = System.nanoTime();
            // Content length of this response, or -1 if unknown; this local shadows the range
            // length field.
            int length = connection.getContentLength();
            statsBuilder.lengthMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

            start = System.nanoTime();
            raf = new RandomAccessFile(dest, "rw");
            // A request without Range receives the whole body, so earlier progress is discarded
            // and writing starts at the file's beginning.
            if (useRange) {
                raf.seek(realStartByte);
            } else {
                copiedBytes = 0;
            }
            statsBuilder.fileOpenMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

            checkAbort();
            start = System.nanoTime();
            connected = true;
            try {
                copyStream(inputStream, raf, length);
            } finally {
                statsBuilder.copyMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            }

        } catch (SocketTimeoutException e) {
            // getResponseCode and getInputStream also run before connected is set, so a slow
            // response counts as a connection timeout too.
            if (!connected) {
                throw new HttpException("Connection", e, 1);
            } else {
                throw new HttpException("Read", e, 2);
            }

        } finally {
            // Runs on success and failure alike, so each attempt releases its stream, file and
            // connection before the next attempt opens new ones.
            IO.closeAll(inputStream, raf);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void checkResponse(HttpURLConnection connection, boolean useRange) throws IOException
    {
        int responseCode = connection.getResponseCode();

        // Error codes throw a plain RuntimeException, which download logs and retries rather than
        // treating as a timeout.
        if ((responseCode >= 400) && (responseCode < 600)) {
            String message = "Response code=" + responseCode + ", message=" + connection.getResponseMessage();
            throw new RuntimeException(message);

        } else if (useRange && (responseCode != HttpURLConnection.HTTP_PARTIAL || !supportsByteRange(connection))) {
            // With a Range request only a 206 reply is accepted; a 200 reply carries the whole
            // body, which would otherwise be written at the range offset.
            String message = "Server doesn't support byte range access. Response code=" + responseCode;
            throw new UnsupportedOperationException(message);
        }
    }

    /**
     * True for a 206 reply, or for a 200 reply whose Accept-Ranges value is bytes; any other code,
     * or an exception while reading the response, gives false.
     */
    static boolean supportsByteRange(HttpURLConnection connection)
    {
        boolean supported = false;
        try {
            int responseCode = connection.getResponseCode();
            Map<String, List<String>> headers = connection.getHeaderFields();
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                supported = true;
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                supported = acceptsByteRanges(headers);
            }

        } catch (Exception e) {
            // Treated as unsupported.
        }
        return supported;
    }

    private static boolean acceptsByteRanges(Map<String, List<String>> headers)
    {
        // Check for the Accept-Ranges header that indicates the Range requests are supported.
        List<String> acceptedRanges = headers.get("Accept-Ranges");
        // Only the first header value is checked, ignoring case, so a value of none or a missing
        // header gives false.
        return ((acceptedRanges != null) && !acceptedRanges.isEmpty() && ("bytes".equalsIgnoreCase(acceptedRanges.get(0))));
    }

    /**
     * Copies to end of stream in 8192-byte reads and checks for an abort around each write; length
     * is the response's content length and only scales progress for whole-file downloads.
     */
    private void copyStream(InputStream inputStream, DataOutput raf, int length) throws IOException
    {
        long copyNanos = System.nanoTime();
        int readCount = inputStream.read(buffer);

        // Counts only this attempt's reads for the stats, while copiedBytes accumulates across
        // attempts.
        long bytesCopied = 0;
        if (readCount >= 0) {
            bytesCopied += readCount;
        }

        while (readCount >= 0) {
            checkAbort();

            raf.write(buffer, 0, readCount);

            // Updated and tested under rangeLock, so a concurrent claimNextIndex cannot lower
            // endPosition between the update and the test.
            synchronized (rangeLock) {
                copiedBytes += readCount;
                // endPosition is an inclusive index, so with endPosition 49 the copy finishes once
                // copiedBytes reaches 50.
                if (copiedBytes > endPosition) {
                    setProgress(1.0);
                    throw abortFinished();
                } else {
                    // Scales against the range length, or for a whole file against the smaller of
                    // content length and cap; a content length of -1 skips the update. For
                    // example, 500 bytes of a 1000-byte range reports 0.5.
                    int scaleLength = useRange ? this.length : Math.min(length, endPosition);
                    if (scaleLength > 0) {
                        setProgress((float) copiedBytes / (float) scaleLength);
                    }
                }
            }
            checkAbort();

            copyNanos = System.nanoTime();
            readCount = inputStream.read(buffer);
            if (readCount >= 0) {
                bytesCopied += readCount;
            }
        }
        statsBuilder.bytesCopied = bytesCopied;
    }

    static int computeStartOffset(int index, int totalLength, int count)
    {
        // Each part starts at a multiple of total / count; a count of zero throws
        // ArithmeticException from the integer division.
        return (totalLength / count) * index;
    }

    static int computeLength(int index, int totalLength, int count)
    {
        // The last part takes the remainder: total 10 and count 3 give lengths 3, 3 and 4.
        return (index == (count - 1)) ? (totalLength - computeStartOffset(index, totalLength, count)) : (totalLength / count);
    }

    DownloadStats runTask()
    {
        // The timeout lists in the result are unmodifiable views of the builder's lists, so
        // timeouts from later attempts still show through.
        return statsBuilder.build();
    }

    static final class DownloadStats
    {
        final int attempts;
        final long connectMs;
        final long responseCheckMs;
        final long streamOpenMs;

        final long lengthMs;
        final long fileOpenMs;
        final long copyMs;

        final int startByte;
        final int length;
        final boolean useRange;
        final String setting;
        final long bytesCopied;
        final int retryCount;
        final List<Integer> connectTimeouts;
        final List<Integer> readTimeouts;

        private DownloadStats(StatsBuilder builder)
        {
            this.attempts = builder.attempts;
            this.connectMs = builder.connectMs;
            this.responseCheckMs = builder.responseCheckMs;
            this.streamOpenMs = builder.streamOpenMs;
            this.lengthMs = builder.lengthMs;
            this.fileOpenMs = builder.fileOpenMs;
            this.copyMs = builder.copyMs;
            this.startByte = builder.startByte;
            this.length = builder.length;
            this.useRange = builder.useRange;
            this.setting = builder.setting;
            this.bytesCopied = builder.bytesCopied;
            this.retryCount = builder.retryCount;
            this.connectTimeouts = Collections.unmodifiableList(builder.connectTimeouts);
            this.readTimeouts = Collections.unmodifiableList(builder.readTimeouts);
        }

        private static final class StatsBuilder
        {
            private int attempts;
            private long connectMs;
            private long responseCheckMs;
            private long streamOpenMs;

            private long lengthMs;
            private long fileOpenMs;
            private long copyMs;

            private int startByte;
            private int length;
            private boolean useRange;
            private String setting = "";
            private long bytesCopied;
            private int retryCount;
            private final List<Integer> connectTimeouts = new ArrayList<>();
            private final List<Integer> readTimeouts = new ArrayList<>();

            DownloadStats build()
            {
                return new DownloadStats(this);
            }
        }
    }
}
