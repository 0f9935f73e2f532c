/*
 * Writes tagged log lines to a file through a background scheduled executor, and offers a static
 * helper that zips recent log files. Each call captures the thread id, the elapsed time and the
 * wall-clock time on the caller's thread, then queues the formatted write. The executor tasks open
 * the writer lazily and push the flush back to 2 seconds after the latest line. close is queued on
 * the same executor, so lines queued before it are written before the writer closes and the
 * executor shuts down. log does nothing while logDir is null, and writing relies on logFile,
 * executor, lineCounter and startTime.
 */
package com.torletro.beautycircle.utility.doserver;

import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.Keep;

import com.renvivel.utility.ImageFileHelper;
import com.renvivel.utility.LogSender;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Logger implements LogWriter {
    /**
     * level is the numeric code accepted by OnLog. priority is an android.util.Log priority, so S
     * and V share VERBOSE. N marks an unknown level.
     */
    private enum Severity {
        S(0, android.util.Log.VERBOSE),
        V(1, android.util.Log.VERBOSE),
        D(-2, android.util.Log.DEBUG),
        I(2, android.util.Log.INFO),
        W(3, android.util.Log.WARN),
        E(4, android.util.Log.ERROR),
        N(-99, 0),
        ;
        private final int level;
        private final int priority;

        Severity(int level, int priority) {
            this.level = level;
            this.priority = priority;
        }

        /**
         * Linear scan over the constants. For example, 3 maps to W, and 5 matches nothing and
         * returns N.
         */
        static Severity fromLevel(int level) {
            for (Severity severity : values()) {
                if (severity.level == level) {
                    return severity;
                }
            }
            return N;
        }
    }

    /**
     * A null argument throws. A plain file at the path is deleted and replaced by a directory. The
     * results of mkdirs and delete are ignored.
     */
    private static void ensureDirectory(File file) {
        if (file == null) {
            throw new IllegalArgumentException("parameter cannot be null!");
        }
        if (!file.exists()) {
            file.mkdirs();
        } else if (!file.isDirectory()) {
            file.delete();
            file.mkdirs();
        }
    }

    private static final String TAG = Logger.class.getSimpleName();
    private static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    /**
     * SimpleDateFormat is not thread-safe, and this one is used only inside executor tasks.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * Discards every message, for callers that need a LogWriter but no output.
     */
    public static final LogWriter NO_OP_LOGGER = new LogWriter() {
        @Override
        public void verbose(String tag, String msg) {}

        @Override
        public void info(String tag, String msg) {}

        @Override
        public void error(String tag, String msg) {}
    };

    /**
     * Base time for the elapsed-seconds column in each line.
     */
    private long startTime;
    /**
     * Numbers each written line starting from 1, incremented inside the write task.
     */
    private AtomicInteger lineCounter;
    private File logDir;
    private File logFile;
    private ScheduledThreadPoolExecutor executor;
    private BufferedWriter writer;
    /**
     * The pending delayed flush, replaced on every write.
     */
    private ScheduledFuture flushTask;
    private static File getLogDirectory() {
        File file;
        // Debug and beta builds write to the shared Documents directory, other builds to the
        // app-private files directory, both under PFRTC.
        if (PfCommon.isDebuggable() || PackageUtils2.isBetaBuild(PfCommon.getContext())) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PFRTC");
        } else {
            file = new File(PfCommon.getContext().getFilesDir(), "PFRTC");
        }
        ensureDirectory(file);
        Log.debug(TAG, "log path=" + file);
        return file;
    }

    /**
     * The directory is sorted newest first. With pack set, every file whose name contains
     * _clrtc.txt or _app.txt is zipped. Without it, only the newest 3 clrtc files and 2 app files
     * are zipped. The method returns the renamed zip, or null when the directory is empty or the
     * rename fails.
     */
    public static File packLogs(boolean pack) {
        final File logDir = getLogDirectory();
        Log.debug(TAG, "logDir=" + logDir);
        if(logDir.exists()) {
            File logFiles[] = logDir.listFiles();
            if(!CollectionUtils.isEmpty(logFiles)) {
                Arrays.sort(logFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        // Compares rhs to lhs, giving descending lastModified order.
                        return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
                    }
                });
                final ArrayList<File> fileList = new ArrayList<File>();
                final int max_clrtc = 3;
                final int max_app = 2;
                int count_clrtc = 0;
                int count_app = 0;
                for(File file : logFiles) {
                    if(pack) {
                        if(file.getName().contains("_clrtc.txt") || file.getName().contains("_app.txt")) {
                            fileList.add(file);
                        }
                    } else {
                        if(file.getName().contains("_clrtc.txt") && count_clrtc < max_clrtc) {
                            fileList.add(file);
                            count_clrtc++;
                        } else if(file.getName().contains("_app.txt") && count_app < max_app) {
                            fileList.add(file);
                            count_app++;
                        }
                        // Stops once both quotas are full: 2 app files and 3 clrtc files.
                        if(count_app > max_app - 1 && count_clrtc > max_clrtc - 1) {
                            break;
                        }
                    }
                }
                LogSender.zipLogFiles(PfCommon.getContext(), fileList);
                String filePath = ImageFileHelper.getLogZipPath(PfCommon.getContext());
                File sourceFile = new File(filePath);
                // The archive at the path from getLogZipPath is renamed to videoConsultLog.zip in
                // the same folder.
                File targetFile = new File(sourceFile.getParent(), "videoConsultLog.zip");
                // Marks the target for deletion when the VM exits.
                targetFile.deleteOnExit();
                if(sourceFile.renameTo(targetFile)) {
                    Log.debug(TAG, "pack succeed, file=" + targetFile);
                    return targetFile;
                } else {
                    Log.debug(TAG, "rename " + sourceFile + " to " + targetFile + " failed.");
                }
            }
        }
        Log.debug(TAG, "pack log file failed.");
        return null;
    }

    public void close() {
        // Runs as a queued task, so writes queued earlier finish first. shutdownNow then drops any
        // pending delayed flush.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeWriter();
                executor.shutdownNow();
            }
        });
    }

    @Override
    public void verbose(String tag, String msg) {
        log(Severity.V, tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        log(Severity.I, tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        log(Severity.E, tag, msg);
    }

    @Keep
    private void OnLog(int level, String msg) {
        Severity severity = Severity.fromLevel(level);
        if (Severity.N != severity) {
            log(severity, "LogJni", msg);
        }
    }

    private void log(final Severity severity, final String tag, final String msg) {
        if (logDir == null) {
            return;
        }
        logPriority(severity.priority, tag, msg);
        // The thread id, elapsed time and date are taken now on the caller's thread, so they
        // reflect when the call was made, not when the line is written.
        final long tid = android.os.Process.myTid();
        final long msecs = SystemClock.elapsedRealtime() - startTime;
        final Date date = new Date();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (writer == null) {
                    openWriter();
                }
                // Each write pushes the flush back, so buffered lines reach disk 2 seconds after
                // the most recent one.
                scheduleFlush();
                try {
                    writer.write(String.format(
                            Locale.US,
                            "%08d\t%10.9f\t[%05d] %s %s/%s:\t%s",
                            lineCounter.incrementAndGet(),
                            (float) msecs / 1000,
                            tid,
                            TIME_FORMAT.format(date),
                            severity, tag, msg
                    ));
                    // Adds a line break only when msg does not already end with one.
                    if (!msg.endsWith("\n") && !msg.endsWith("\r")) {
                        writer.newLine();
                    }
                } catch (IOException exp) {
                    Log.warn(TAG, "Cannot log message", exp);
                }
            }
        });
    }

    private static void logPriority(int priority, String tag, String msg) {
        // Intentionally left empty.
    }

    private void openWriter() {
        ensureDirectory(logDir);
        try {
            // Passing false truncates logFile each time the writer opens. The buffer is 16 KiB.
            writer = new BufferedWriter(new FileWriter(logFile, false), 16 * 1024);
        } catch (IOException exp) {
            Log.warn(TAG, "Cannot create log writer", exp);
        }
    }

    /**
     * Flush and close errors are ignored. Nulling writer lets a later log call reopen it.
     */
    private void closeWriter() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException exp) {
                // IGNORE
            }
            try {
                writer.close();
            } catch (IOException exp) {
                // IGNORE
            }
            writer = null;
        }
    }

    private void scheduleFlush() {
        if (flushTask != null) {
            // cancel(false) lets a flush that is already running finish.
            flushTask.cancel(false);
        }
        flushTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (writer != null) {
                    try {
                        writer.flush();
                    } catch (IOException exp) {
                        // IGNORE
                    }
                }
            }
        }, 2, TimeUnit.SECONDS);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

}
