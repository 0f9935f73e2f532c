/*
 * Downloads one URI into one file by splitting the transfer into byte-range parts that run on a
 * shared task pool, then reports how each part ended. start chooses the path: with a known size,
 * downloadInParts builds the parts and submitAndWait runs them under RetryCallable, which
 * resubmits failed parts; with an unknown size, fetchFileSize sends a HEAD request and
 * waitForTasks runs the parts once with no retry. Either way a ResultCallable turns the combined
 * future into a DownloadReport, or deletes the file and throws DownloadErrorException. The helpers
 * that add or remove entries in tasks and downloadTasks lock on the pool's task queue.
 */
package com.pf.common.downloader;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MultiPartTaskManager {
    private static final String TAG = "MultiPartTaskManager";
    /**
     * Shared by all instances for length lookups and the unknown-size continuation; with core size
     * 0 and an unbounded queue, ThreadPoolExecutor starts a single worker and queues the rest, and
     * that worker exits after one idle minute.
     */
    private static final Executor retrieveExecutor =
            new ThreadPoolExecutor(0, 4, 1, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>(),
                    NamedThreadFactory.fixed("RETRIEVE_LENGTH_EXECUTOR"));
    private final TaskThreadPool executor;
    private final URI downloadUri;
    private final File downloadFile;
    /**
     * Upper bound on the number of parts.
     */
    private final int maxParts;
    /**
     * Known size in bytes; zero or less means unknown and leads to a HEAD lookup.
     */
    private final int fileSize;
    /**
     * Smallest average part size allowed before parts are merged.
     */
    private final long minPartSize;
    /**
     * Key under which tasks are grouped in the pool; when null the manager itself is used.
     */
    private final Object tag;
    private final Priority priority;
    /**
     * Optional; completed by the first part whose prepare runs, and Guava ignores later sets.
     */
    private final SettableFuture<Void> resultFuture;
    private final int options;
    /**
     * Every submitted task, used for progress, cancellation and the retry bookkeeping.
     */
    private final List<Task> tasks = new ArrayList<>();
    /**
     * Parts whose order in this list becomes the PartReport index.
     */
    private final List<DownloadTask> downloadTasks = new ArrayList<>();
    /**
     * Runs RetryCallable batches; same single-worker behaviour as retrieveExecutor.
     */
    private final ExecutorService retryExecutor = new ThreadPoolExecutor(0, 4, 1, TimeUnit.MINUTES,
            new LinkedBlockingQueue<Runnable>(), NamedThreadFactory.fixed("attemptDownloadExecutor"));
    /**
     * 0 before start, 1 after; start refuses to run a second time.
     */
    private int status = 0;
    /**
     * Template for every task; built in start, so no download path may run before it.
     */
    private Task.TaskBuilder baseTask;

    /**
     * Pool, uri and file are required; the completion future may be null, which markComplete
     * tolerates.
     */
    MultiPartTaskManager(DownloadBuilder builder) {
        this.executor = ObjectUtils.requireNonNullWithMessage(builder.pool, "executor == null");
        this.downloadUri = ObjectUtils.requireNonNullWithMessage(builder.uri, "downloadUri == null");
        this.downloadFile = ObjectUtils.requireNonNullWithMessage(builder.file, "downloadTarget == null");
        this.maxParts = builder.partCount;
        this.fileSize = builder.fileSize;
        this.minPartSize = builder.partSize;
        this.tag = builder.key;
        this.priority = builder.priority;
        this.resultFuture = builder.completion;
        this.options = builder.threadPriority;
    }

    /**
     * Uses maxParts when the average part reaches minPartSize, else rounds size/minPartSize,
     * keeping 1 when that rounds to 0 or size is not positive. E.g. 10,000,000 bytes, max 4, min
     * 1,000,000 gives 4; 2,500,000 bytes gives round(2.5)=3; 400,000 bytes rounds to 0 and stays
     * 1.
     */
    private static int computePartCount(int fileSize, int maxParts, long minPartSize) {
        int partCount = 1;
        if (fileSize > 0) {
            if (((double) fileSize / maxParts) >= minPartSize) {
                partCount = maxParts;
            } else {
                long longCount = Math.round((double) fileSize / minPartSize);
                if (longCount != 0) {
                    partCount = (int) longCount;
                }
            }
        }
        return partCount;
    }

    /**
     * Lets part index skip itself when the first part has already moved past it; both outcomes
     * throw what DownloadTask.abortFinished returns.
     */
    private static void verifyPart(DownloadTask task, int fileSize, int partCount, int index) {
        try {
            System.nanoTime();
            int cursor = task.claimNextIndex(fileSize, partCount);
            // E.g. a cursor of 2 for index 2 or 3 means those ranges are already covered.
            if (cursor >= index) {
                // this part is finished already
                Log.debug(MultiPartTaskManager.class.getSimpleName(), "Pass the downloaded part. index=" + index);
                throw DownloadTask.abortFinished();
            }
            return;
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range claim is read the same way: the first part reached the end of the
            // file.
            Log.verbose(MultiPartTaskManager.class.getSimpleName(), "First part already download to the end. index=" + index, e);
            throw DownloadTask.abortFinished();
        }
    }

    /**
     * Called from every part's prepare, so it fires when the first part starts preparing.
     */
    private void markComplete() {
        if (resultFuture != null) {
            resultFuture.set(null);
        }
    }

    /**
     * Same monitor as executeTasks and averageProgress, so these list changes do not interleave
     * with them.
     */
    private void addTask(Task task) {
        synchronized (executor.getTaskQueue()) {
            this.tasks.add(task);
        }
    }

    private void addDownloadTask(DownloadTask task) {
        synchronized (executor.getTaskQueue()) {
            this.downloadTasks.add(task);
        }
    }

    /**
     * An absent task is only logged, not treated as an error.
     */
    private void removeTask(Task task) {
        synchronized (executor.getTaskQueue()) {
            if (!tasks.remove(task)) {
                Log.debug(TAG, "NOT FOUND:" + task);
            }
        }
    }

    /**
     * Same rule as removeTask, applied to the report list.
     */
    private void removeDownloadTask(Task task) {
        synchronized (executor.getTaskQueue()) {
            if (!downloadTasks.remove(task)) {
                Log.debug(TAG, "NOT FOUND:" + task);
            }
        }
    }

    /**
     * Queues the whole batch under the queue lock; when pauseKey is set, resumeKey is called only
     * after every task of the batch is queued.
     */
    private void executeTasks(List<Task> tasks, boolean pauseKey) {
        Log.debug(TAG, "task count:" + tasks.size());
        synchronized (executor.getTaskQueue()) {
            for (Task task : tasks) {
                executor.execute(task);
            }
            if (pauseKey) {
                executor.resumeKey(tag != null ? tag : this);
            }
        }
    }

    /**
     * Known-size path; with one part the task gets no byte range, otherwise part i of n calls
     * setByteRange(i, fileSize, n) in prepare, when it starts rather than when it is built.
     */
    private ListenableFuture<DownloadReport> downloadInParts() {
        Log.debug(MultiPartTaskManager.class.getSimpleName(), "File size=" + fileSize);
        ListenableFuture<DownloadReport> result;
        final int partCount = computePartCount(fileSize, maxParts, minPartSize);
        if (partCount == 1) {
            DownloadTask downloadTask = new DownloadTask(baseTask, 1) {
                @Override
                void prepare() {
                    markComplete();
                }
            };
            addTask(downloadTask);
            addDownloadTask(downloadTask);
            // A copy is passed so retry replacements in tasks do not shift the indexes
            // RetryCallable matches results against.
            result = submitAndWait(new ArrayList<>(tasks));
        } else {
            for (int i = 0; i < partCount; i++) {
                final int index = i;
                DownloadTask task = new DownloadTask(baseTask, 1) {
                    @Override
                    void prepare() {
                        markComplete();
                        setByteRange(index, MultiPartTaskManager.this.fileSize, partCount);
                    }
                };
                addTask(task);
                addDownloadTask(task);
            }
            result = submitAndWait(new ArrayList<>(tasks));
        }
        return result;
    }

    /**
     * Unknown-size path; the first part is built before the length is known and joins
     * downloadTasks only once the lookup on retrieveExecutor resolves.
     */
    private ListenableFuture<DownloadReport> downloadWithUnknownSize() {
        DownloadTask downloadTask = new DownloadTask(baseTask, 2) {
            @Override
            void prepare() {
                markComplete();
            }
        };
        addTask(downloadTask);
        final long start = System.nanoTime();
        return Futures.transformAsync(fetchFileSize(), new AsyncFunction() {
            @Override
            public ListenableFuture apply(Object input) throws Exception {
                ListenableFuture<DownloadReport> result;
                final Integer length = (Integer) input;
                // A failed lookup arrives as 0 and a missing Content-Length as -1, so both fall
                // back to the single unranged part.
                if (length <= 0) {
                    Log.error(TAG, "Invalid file length:" + length);
                    addDownloadTask(downloadTask);
                    result = waitForTasks(tasks);
                } else {
                    Log.debug(MultiPartTaskManager.class.getSimpleName(), "File size=" + length);
                    final int partCount = computePartCount(length, maxParts, minPartSize);
                    // Parts are built from the last down to 1; e.g. 3 parts leave downloadTasks as
                    // [2,1], the first part makes [2,1,0], and the reverse below gives [0,1,2].
                    for (int i = partCount - 1; i > 0; i--) {
                        final int index = i;
                        DownloadTask task = new DownloadTask(baseTask, 2) {
                            @Override
                            void prepare() {
                                markComplete();
                                // Checked before the range is set, so a part the first part
                                // already covered aborts without a ranged request.
                                verifyPart(downloadTask, length, partCount, index);
                                setByteRange(index, length, partCount);
                            }
                        };
                        addTask(task);
                        addDownloadTask(task);
                    }
                    addDownloadTask(downloadTask);
                    Collections.reverse(downloadTasks);
                    // Passes the live list and runs it once through waitForTasks, with no retry.
                    result = waitForTasks(tasks);
                }
                return result;
            }
        }, retrieveExecutor);

    }

    /**
     * The returned future completes only after ResultCallable, run as a listener on retryResults
     * through CallingThread.MAIN, has built the report or thrown.
     */
    private ListenableFuture<DownloadReport> submitAndWait(List<Task> tasks) {
        Log.debug(TAG, "task count:" + tasks.size());
        SettableFuture<File> retryResults = SettableFuture.create();
        retryExecutor.submit(new RetryCallable(tasks, retryResults, true));
        ListenableFutureTask<DownloadReport> result = ListenableFutureTask.create(new ResultCallable(retryResults));
        retryResults.addListener(result, CallingThread.MAIN);
        return result;
    }

    /**
     * allAsList fails as soon as any task fails, and ResultCallable then cancels the rest and
     * throws DownloadErrorException.
     */
    private ListenableFuture<DownloadReport> waitForTasks(List<Task> tasks) {
        System.nanoTime();
        executeTasks(tasks, true);
        final ListenableFuture<List<File>> future = Futures.allAsList(tasks);
        ListenableFutureTask<DownloadReport> result = ListenableFutureTask.create(new ResultCallable(future));
        future.addListener(result, CallingThread.MAIN);
        return result;
    }

    /**
     * Builds the shared template, then picks the path by whether fileSize is positive.
     */
    public ListenableFuture<DownloadReport> start() {
        if (this.status != 0) {
            throw new IllegalStateException("current status is" + this.status);
        }
        this.status = 1;
        this.baseTask = new Task.TaskBuilder(downloadUri, downloadFile)
                .setKey(tag != null ? tag : this)
                .setPriority(priority)
                .setThreadPriority(options);
        return fileSize > 0 ? downloadInParts() : downloadWithUnknownSize();
    }

    /**
     * The returned future never fails: a lookup failure is turned into 0.
     */
    private ListenableFuture<Integer> fetchFileSize() {
        ListenableFuture<Integer> result;
        if (fileSize > 0) {
            result = Futures.immediateFuture(fileSize);
        } else {
            SettableFuture<Integer> resultFuture = SettableFuture.create();
            result = resultFuture;

            ListenableFutureTask<Integer> requestLength = ListenableFutureTask.create(createLengthCallable(this.downloadUri));
            FutureCallbacks.addCallback(requestLength, new FutureCallback<Integer>() {
                @Override
                public void onSuccess(Integer length) {
                    resultFuture.set(length);
                }

                @Override
                public void onFailure(Throwable t) {
                    resultFuture.set(0);
                    // use default length
                }
            }, CallingThread.ANY);
            retrieveExecutor.execute(requestLength);
        }
        return result;
    }

    /**
     * fetchLength tries twice with the configured timeout, reporting each failed timeout to
     * Config, then makes a third attempt whose exception propagates, so up to three requests.
     */
    static Callable<Integer> createLengthCallable(URI uri) {
        return new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return fetchLength();
            }

            public Integer fetchLength() throws IOException {
                int maxTry = 2;
                int i = 0;
                while (i < maxTry) {
                    int timeout = Config.INSTANCE.getConnectionTimeout();
                    try {
                        return requestLength(timeout);
                    } catch (Throwable e) {
                        Config.INSTANCE.updateConnectionTimeout(timeout);
                        i++;
                    }
                }
                return requestLength(Config.INSTANCE.getConnectionTimeout());
            }

            // Sends a HEAD with an open Range header and returns Content-Length only when
            // supportsByteRange accepts the response; otherwise it throws, and fetchFileSize falls
            // back to 0.
            private int requestLength(int timeout) throws IOException {
                HttpURLConnection conn = null;
                try {
                    final URL url = uri.toURL();
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("HEAD");
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    conn.setRequestProperty("Range", "bytes=0-");

                    // A timeout of zero or less keeps the connection's default connect timeout.
                    if (timeout > 0) {
                        conn.setConnectTimeout(timeout);
                    }
                    if (DownloadTask.supportsByteRange(conn)) {
                        return conn.getContentLength();
                    } else {
                        throw new UnsupportedOperationException("Server doesn't support byte range access. uri=" + uri);
                    }
                } catch (Throwable e) {
                    // the connection is only closed when the request fails
                    if (conn != null) {
                        conn.disconnect();
                    }
                    throw e;
                }
            }
        };
    }

    /**
     * Runs before each retry batch, only once Config reports the maximum timeout; halves core and
     * maximum size, never below 1, e.g. 4 becomes 2 and 1 stays 1.
     */
    private void shrinkPool() {
        if (Config.INSTANCE.isAtMaxTimeout()) {
            synchronized (executor.getTaskQueue()) {
                int corePoolSize = executor.getCorePoolSize();
                int newPoolSize = (corePoolSize / 2) <= 0 ? 1 : (corePoolSize / 2);
                if (corePoolSize != newPoolSize) {
                    Log.debug(TAG, "newPoolSize:" + newPoolSize);
                    executor.setCorePoolSize(newPoolSize);
                    executor.setMaximumPoolSize(newPoolSize);
                }
            }
        }
    }

    /**
     * Mean of getProgress over current tasks, 0 when empty; e.g. 0.5 and 1.0 give 0.75.
     */
    public double averageProgress() {
        double progressSum = 0;
        if (tasks.isEmpty()) {
            progressSum = 0;
        } else {
            synchronized (executor.getTaskQueue()) {
                for (Task task : tasks) {
                    progressSum += task.getProgress();
                }
                progressSum = progressSum / tasks.size();
            }
        }
        return progressSum;
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * Carries a report built without a file, so its fileSaved is false.
     */
    public final static class DownloadErrorException extends RuntimeException {
        public final DownloadReport report;

        public DownloadErrorException(Throwable cause, URI uri, Collection<PartReport> reports) {
            super(TAG, cause);
            this.report = DownloadReport.of(uri, ImmutableList.copyOf(reports));
        }
    }

    /**
     * Snapshot of one part: stats read from the task plus its failure cause, null on success.
     */
    public final static class PartReport {
        public final int index;
        public final int partIndex;
        public final long startTime;
        public final long endTime;
        public final long duration;
        public final int status;
        public final String path;
        public final long downloadedBytes;
        public final List<Integer> headers;
        public final List<Integer> extras;
        public final Throwable error;


        PartReport(int index, DownloadTask task) {
            this.index = index;
            DownloadTask.DownloadStats stats = task.runTask();
            this.partIndex = stats.attempts;
            this.startTime = stats.responseCheckMs;
            this.endTime = stats.responseCheckMs;
            this.duration = stats.copyMs;
            this.status = stats.retryCount;
            this.path = stats.setting;
            this.downloadedBytes = stats.bytesCopied;
            this.headers = stats.connectTimeouts;
            this.extras = stats.readTimeouts;
            Throwable error = null;
            try {
                // Parts still unfinished were cancelled in computeResult just before, so they
                // report a CancellationException here; an ExecutionException is unwrapped to its
                // cause.
                Uninterruptibles.getUninterruptibly(task);
            } catch (ExecutionException execEx) {
                error = execEx.getCause();
            } catch (Throwable t) {
                error = t;
            }
            this.error = error;
        }

    }

    /**
     * fileSaved is true only when a file is given and parts is non-empty.
     */
    public static class DownloadReport {
        public final URI uri;
        public final File file;
        public final List<PartReport> parts;
        public final boolean fileSaved;


        public static DownloadReport of(URI uri, File file, List<PartReport> parts) {
            return new DownloadReport(uri, file, parts);
        }

        public static DownloadReport of(URI uri, List<PartReport> parts) {
            return new DownloadReport(uri, null, parts);
        }

        private DownloadReport(URI uri, File file, List<PartReport> parts) {
            this.uri = uri;
            this.file = file;
            this.parts = parts;
            this.fileSaved = file != null && !CollectionUtils.isEmpty(parts);
        }
    }

    /**
     * Runs once the awaited future is done and turns it into the final report or exception.
     */
    private final class ResultCallable implements Callable<DownloadReport> {
        private final Future future;

        private ResultCallable(Future future) {
            this.future = future;
        }

        @Override
        public DownloadReport call() {
            return computeResult();
        }

        public DownloadReport computeResult() {
            // cleanup all tasks
            for (ListenableFuture task : tasks) {
                // Without interruption; finished tasks are unaffected, while parts still running
                // after the first failure are stopped here.
                task.cancel(false);
            }
            final DownloadReport result;
            try {
                // Already done here, so this does not block; a failure surfaces as
                // ExecutionException.
                Uninterruptibles.getUninterruptibly(future);
                result = DownloadReport.of(downloadUri, downloadFile, collectReports());
            } catch (ExecutionException exec) {
                Log.warn(TAG, "start", exec.getCause());
                // The partial file is removed before the error reaches callers.
                downloadFile.delete();
                throw new DownloadErrorException(exec.getCause(), downloadUri, collectReports());
            } catch (Throwable e) {
                Log.warn(TAG, "start", e);
                downloadFile.delete();
                throw new DownloadErrorException(e, downloadUri, collectReports());
            }
            return result;
        }

        /**
         * Index is the position in downloadTasks, which is why downloadWithUnknownSize reverses
         * that list.
         */
        private List<PartReport> collectReports() {
            List<PartReport> reports = new ArrayList<>();
            int i = 0;
            for (DownloadTask task : downloadTasks) {
                reports.add(new PartReport(i, task));
                i++;
            }
            return reports;
        }
    }

    /**
     * Watches one batch and resumes its failed parts in a new batch until each succeeds or hits
     * the limit.
     */
    private final class RetryCallable implements Callable<Void> {
        private final List<Task> tasks;
        private final SettableFuture<File> resultFuture;
        /**
         * Forwarded to executeTasks as pauseKey: true for the first batch, false for resubmitted
         * ones.
         */
        private final boolean retryAllowed;

        @Override
        public Void call() {
            return checkAndRetry();
        }

        RetryCallable(List<Task> tasks, SettableFuture<File> completeFuture, boolean retryAllowed) {
            this.tasks = tasks;
            this.resultFuture = completeFuture;
            this.retryAllowed = retryAllowed;
        }

        public Void checkAndRetry() {
            // successfulAsList puts null in the slot of any failed or cancelled task instead of
            // failing, so handleResults sees every slot.
            final ListenableFuture<List<File>> downloadResults = Futures.successfulAsList(tasks);
            executeTasks(tasks, retryAllowed);
            FutureCallbacks.addCallback(downloadResults, new FutureCallback<List<File>>() {
                @Override
                public void onSuccess(List<File> results) {
                    handleResults(results);
                }

                public void handleResults(List<File> results) {
                    Log.debug(TAG, "Result list size:" + results.size());
                    List<Task> retryTasks = new ArrayList<Task>();
                    for (int j = 0; j < results.size(); j++) {
                        if (results.get(j) == null) {
                            // Slot j matches position j of this batch's list, which is why the
                            // batch list must stay fixed.
                            final Task task = tasks.get(j);
                            // E.g. values 0, 1 and 2 get a resumed task in both lists; 3 or more
                            // fails the whole download.
                            if (task.getPartIndex() < 3) {
                                removeTask(task);
                                removeDownloadTask(task);
                                DownloadTask resumeTask = DownloadTask.resumeFrom(task, baseTask);
                                retryTasks.add(resumeTask);
                                addTask(resumeTask);
                                addDownloadTask(resumeTask);
                            } else {
                                Log.debug(TAG, "Exceed max retry!");
                                // The loop goes on, so other failed parts are still resumed, but
                                // later sets on resultFuture are ignored.
                                resultFuture.setException(new RuntimeException("exceed max retry"));
                            }
                        }
                    }
                    if (!CollectionUtils.isEmpty(retryTasks)) {
                        shrinkPool();
                        Log.debug(TAG, "Submit retryTasks:" + retryTasks);
                        // Only the resumed parts go into the next round, sharing the same
                        // resultFuture.
                        retryExecutor.submit(new RetryCallable(retryTasks, resultFuture, false));
                    } else {
                        Log.debug(TAG, "All part success:" + results.get(0));
                        resultFuture.set(results.get(0));
                        // assume index 0 is main file
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.debug(TAG, "onFailure:" + t);
                    // Task failures arrive as null slots, so this path is for the combined future
                    // itself failing.
                    resultFuture.setException(t);
                }
            }, CallingThread.MAIN);
            return null;
        }
    }
}
