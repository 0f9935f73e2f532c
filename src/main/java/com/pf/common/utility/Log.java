/*
 * Formats log lines and sends them to a replaceable Printer, with Android's own log as the
 * default. Tagged calls such as d(tag, msg) pass the message through callerInfo, which adds the
 * caller's file, line and method only in debuggable builds. Object-only calls such as d(Object...)
 * build a LogRecord from a fixed stack frame and run only after setEnabled(true). Every line
 * reaches println, which hands it to each interceptor and then to the printer if its level is at
 * least minLevel. wtf and e(tag, Throwable) go through printError instead; the DEFAULT printer
 * rethrows the throwable, so those calls do not return normally.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.app.Application;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Process;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Throwables;
import com.pf.common.PfCommon;
import com.pf.common.objects.ObjectUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Holds only static state (minLevel, enabled, tag, printer, interceptors) that every thread
 * shares, with no locking, so the setters are best called once during startup before logging
 * begins.
 */
public final class Log {
    /**
     * Levels use the android.util.Log constants; with setMinLevel(WARN), verbose, debug and info
     * lines still reach interceptors but not the printer.
     */
    public static void setMinLevel(int minLevel) {
        Log.minLevel = minLevel;
    }

    /**
     * Turns on the forms that take only objects, d(Object...) and the like; off until called.
     */
    public static void setEnabled(boolean enabled) {
        Log.enabled = enabled;
    }

    /**
     * VERBOSE is the lowest standard level, so by default the printer receives every line.
     */
    private static int minLevel = android.util.Log.VERBOSE;

    private static boolean enabled;
    /**
     * When non-null, println uses this for the printer in place of the caller's tag; interceptors
     * still receive the caller's tag.
     */
    private static String tag;
    /**
     * Replaced through setPrinter; DEFAULT writes to android.util.Log and rethrows on printError.
     */
    private static Printer printer = Printers.DEFAULT;
    /**
     * Each entry sees every line and every error before the level check, and what it returns is
     * discarded.
     */
    private static final List<Printer> interceptors = new ArrayList<Printer>();

    /**
     * Logs each activity callback at DEBUG under the tag "ActivityLifecycle", with the activity's
     * toString in the message.
     */
    private static final Application.ActivityLifecycleCallbacks lifecycleListener = new Application.ActivityLifecycleCallbacks() {

        private final String tag = "ActivityLifecycle";

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Log.d(tag, s) reads frame 4, and from here that frame is this callback, so
            // debuggable builds show this file's location, not the activity's.
            Log.d(tag, "onActivityCreated " + activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d(tag, "onActivityStarted " + activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(tag, "onActivityResumed " + activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(tag, "onActivityPaused " + activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(tag, "onActivityStopped " + activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.d(tag, "onActivitySaveInstanceState " + activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(tag, "onActivityDestroyed " + activity);
        }
    };

    /**
     * Frame 4 is the code that called v: frames 0 and 1 are the stack-walking calls, 2 is
     * callerInfo and 3 is this method.
     */
    public static int v(String tag, String s) {
        return println(android.util.Log.VERBOSE, tag, callerInfo(s, 4));
    }

    /**
     * Returns 0 and builds nothing while enabled is false, so calls left in the code cost only the
     * array allocation for the varargs.
     */
    public static int v(Object... o) {
        LogRecord logRecord = null;
        int result = 0;
        if (enabled) {
            // Frame 3 is this method's caller, so LogRecord takes both the tag and the location
            // from the calling class.
            logRecord = new LogRecord(Thread.currentThread().getStackTrace()[3], o);
            result = println(android.util.Log.VERBOSE, logRecord.tag, logRecord.message);
        }
        return result;
    }

    public static int d(String tag, String s) {
        return println(android.util.Log.DEBUG, tag, callerInfo(s, 4));
    }

    /**
     * The stack trace goes after a newline, so the message and the trace reach the printer as one
     * string.
     */
    public static int v(String tag, String msg, Throwable throwable) {
        return println(android.util.Log.VERBOSE, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    public static int d(Object... o) {
        LogRecord logRecord = null;
        int result = 0;
        if (enabled) {
            logRecord = new LogRecord(Thread.currentThread().getStackTrace()[3], o);
            result = println(android.util.Log.DEBUG, logRecord.tag, logRecord.message);
        }
        return result;
    }

    public static int i(String tag, String s) {
        return println(android.util.Log.INFO, tag, callerInfo(s, 4));
    }

    public static int d(String tag, String msg, Throwable throwable) {
        return println(android.util.Log.DEBUG, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    public static int i(Object... o) {
        LogRecord logRecord = null;
        int result = 0;
        if (enabled) {
            logRecord = new LogRecord(Thread.currentThread().getStackTrace()[3], o);
            result = println(android.util.Log.INFO, logRecord.tag, logRecord.message);
        }
        return result;
    }

    public static int w(String tag, String s) {
        return println(android.util.Log.WARN, tag, callerInfo(s, 4));
    }

    public static int i(String tag, String msg, Throwable throwable) {
        return println(android.util.Log.INFO, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    public static int w(Object... o) {
        LogRecord logRecord = null;
        int result = 0;
        if (enabled) {
            logRecord = new LogRecord(Thread.currentThread().getStackTrace()[3], o);
            result = println(android.util.Log.WARN, logRecord.tag, logRecord.message);
        }
        return result;
    }

    public static int e(String tag, String s) {
        return println(android.util.Log.ERROR, tag, callerInfo(s, 4));
    }

    public static int w(String tag, String msg, Throwable throwable) {
        return println(android.util.Log.WARN, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    public static int e(Object... o) {
        LogRecord logRecord = null;
        int result = 0;
        if (enabled) {
            logRecord = new LogRecord(Thread.currentThread().getStackTrace()[3], o);
            result = println(android.util.Log.ERROR, logRecord.tag, logRecord.message);
        }
        return result;
    }

    /**
     * Passes depth 4 so the frame recorded is this method's caller and not the private overload.
     */
    public static int dc(String tag, String s) {
        return dc(tag, s, 4);
    }

    /**
     * Depth counts frames from the stack top; the private method itself sits at 2, so each public
     * entry point passes 4 to reach its own caller.
     */
    private static int dc(String tag, String s, int depth) {
        int result = 0;
        try {
            // The location comes from the stack frame, but the tag given by the caller is kept for
            // the printed line.
            LogRecord logRecord = new LogRecord(Thread.currentThread().getStackTrace()[depth], s);
            String log = logRecord.message + threadSuffix();
            // Release builds also send the line, thread suffix included, to the Crashlytics log;
            // debuggable builds only print it.
            if (!PfCommon.isDebuggable()) {
                Crashlytics.getInstance().core.log(log);
            }
            result = println(android.util.Log.DEBUG, tag, log);
        }
        catch (Exception ignored) {
        }
        // Any exception, from the stack lookup or from Crashlytics, is swallowed and the result
        // stays 0.
        return result;
    }

    /**
     * Reports the throwable through {@link #wtf(String, String, Throwable)}, tagged with the caller's class.
     */
    @Deprecated
    public static void logException(Throwable t) {
        // With the DEFAULT printer, wtf throws this throwable again, so this call does not return.
        LogRecord logRecord = new LogRecord(Thread.currentThread().getStackTrace()[3], t);
        wtf(logRecord.tag, logRecord.message, t);
    }

    /*
     * The long names that most callers use: the same lines as v/d/i/w/e. With a tag and a message
     * the tag is the caller's; with any other arguments it is the caller's class, as in d(Object...).
     */
    public static int verbose(String tag, String msg) {
        return println(android.util.Log.VERBOSE, tag, callerInfo(msg, 4));
    }

    public static int verbose(String tag, String msg, Throwable throwable) {
        return println(android.util.Log.VERBOSE, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    public static int verbose(Object... o) {
        return record(android.util.Log.VERBOSE, o);
    }

    public static int debug(String tag, String msg) {
        return println(android.util.Log.DEBUG, tag, callerInfo(msg, 4));
    }

    public static int debug(String tag, String msg, Throwable throwable) {
        return println(android.util.Log.DEBUG, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    public static int debug(Object... o) {
        return record(android.util.Log.DEBUG, o);
    }

    public static int info(String tag, String msg) {
        return println(android.util.Log.INFO, tag, callerInfo(msg, 4));
    }

    public static int info(String tag, String msg, Throwable throwable) {
        return println(android.util.Log.INFO, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    public static int info(Object... o) {
        return record(android.util.Log.INFO, o);
    }

    public static int warn(String tag, String msg) {
        return println(android.util.Log.WARN, tag, callerInfo(msg, 4));
    }

    public static int warn(String tag, String msg, Throwable throwable) {
        return println(android.util.Log.WARN, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    public static int warn(Object... o) {
        return record(android.util.Log.WARN, o);
    }

    public static int error(String tag, String msg) {
        return println(android.util.Log.ERROR, tag, callerInfo(msg, 4));
    }

    public static int error(String tag, String msg, Throwable throwable) {
        return println(android.util.Log.ERROR, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    public static int error(Object... o) {
        return record(android.util.Log.ERROR, o);
    }

    /**
     * A verbose line for following a flow; with a throwable, its stack shows where it was reached.
     */
    public static int trace(String tag, String msg) {
        return println(android.util.Log.VERBOSE, tag, callerInfo(msg, 4));
    }

    public static int trace(String tag, String msg, Throwable throwable) {
        return println(android.util.Log.VERBOSE, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    /**
     * An error that is logged and sent to Crashlytics, without the rethrow of wtf.
     */
    public static int report(String tag, String msg, Throwable throwable) {
        Crashlytics.logException(throwable);
        return println(android.util.Log.ERROR, tag, callerInfo(msg, 4) + '\n' + getStackTraceString(throwable));
    }

    public static int report(String tag, Throwable throwable) {
        Crashlytics.logException(throwable);
        // String.valueOf turns a null message into the text "null", so callerInfo still receives a
        // string to decorate.
        return println(android.util.Log.ERROR, tag, callerInfo(String.valueOf(throwable.getMessage()), 4) + '\n' + getStackTraceString(throwable));
    }

    public static int debugToCrashlytics(String tag, String s) {
        return dc(tag, s, 4);
    }

    /**
     * Returns 0 without touching the stack while disabled, which matches the guard in
     * d(Object...).
     */
    private static int record(int level, Object... o) {
        // Index 4: one more frame than d(Object...), for this helper.
        if (!enabled) {
            return 0;
        }
        LogRecord logRecord = new LogRecord(Thread.currentThread().getStackTrace()[4], o);
        return println(level, logRecord.tag, logRecord.message);
    }

    /**
     * Thread ids tell interleaved lines apart in the Crashlytics log, which dc writes to from any
     * thread.
     */
    private static String threadSuffix() {
        return " [Thread:" + Thread.currentThread().getId() + "]";
    }

    public static int wtf(String tag, String msg) {
        return wtf(tag, msg, null);
    }

    /**
     * Unlike e(tag, s), this routes to wtf, so under the DEFAULT printer it logs at the assert
     * level and then throws t.
     */
    public static int e(String tag, Throwable t) {
        return wtf(tag, t.getMessage(), t);
    }

    /**
     * Interceptors see the error before the printer because the DEFAULT printer throws and would
     * stop the loop.
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        // A missing throwable is replaced so every wtf reports one; the default printer rethrows it.
        if (tr == null) {
            tr = new AssertionError("WTF tag:" + tag + " msg:" + msg);
        }

        for (Printer interceptor : interceptors) {
            interceptor.printError(tag, msg, tr);
        }
        return printer.printError(tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * A null message, or any message in a non-debuggable build, is returned unchanged and the
     * stack is not read.
     */
    private static String callerInfo(String s, int depth) {
        if (s != null && PfCommon.isDebuggable()) {
            // Keeps only the record's message, which is the location prefix plus s; the record's
            // derived tag is dropped.
            s = new LogRecord(Thread.currentThread().getStackTrace()[depth], s).message;
        }
        return s;
    }

    /**
     * Interceptors are called before the level check, so they receive lines the printer filters
     * out.
     */
    public static int println(int level, String tag, String s) {
        for (Printer interceptor : interceptors) {
            interceptor.println(level, tag, s);
        }
        // A filtered line returns 0 without reaching the printer; otherwise the printer's own
        // return value is passed back.
        return level >= minLevel ? printer.println(level, Log.tag != null ? Log.tag : tag, s) : 0;
    }

    /**
     * Null is passed to a check that carries the message "printer == null", so a printer is always
     * set.
     */
    public static void setPrinter(Printer printer) {
        Log.printer = ObjectUtils.requireNonNullWithMessage(printer, "printer == null");
    }

    /**
     * An empty array throws ArrayIndexOutOfBoundsException; the class-name split in LogRecord
     * always yields at least one element.
     */
    public static <T> T last(T[] array) {
        return array[array.length - 1];
    }

    /**
     * Bypasses printer, interceptors, minLevel and enabled by calling android.util.Log directly,
     * with the tag prefixed by "Code-".
     */
    public static int logStack(int depth, Object... o) {
        LogRecord logRecord = new LogRecord(Thread.currentThread().getStackTrace()[3], o);
        logRecord.tag = "Code-" + logRecord.tag;
        int result = android.util.Log.d(logRecord.tag, logRecord.message);
        // Starts one frame above the caller at 3, so the first frame listed is the caller's
        // caller; the stack is fetched again on every pass.
        for (int i = 3 + 1; i < Thread.currentThread().getStackTrace().length; i++) {
            StackTraceElement el = Thread.currentThread().getStackTrace()[i];
            android.util.Log.i(logRecord.tag, "\t - (" + el.getFileName() + ":" + el.getLineNumber() + ")[" + el.getMethodName() + "]");
            // The frame is printed before the count drops, so depth 2 lists two frames and depth 0
            // or below still lists one.
            if (--depth <= 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Builds the fallback line that DEFAULT writes to System.err when the platform log call
     * throws.
     */
    private static final class LogFormatter {
        /**
         * One SimpleDateFormat per thread, because that class keeps mutable state while
         * formatting.
         */
        private static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
            @Override
            protected DateFormat initialValue() {
                return createFormat();
            }

            protected DateFormat createFormat() {
                return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
            }
        };

        /**
         * Gives "MM-dd HH:mm:ss.SSS", the thread id, the level letter, a slash, the tag, a colon
         * and the message, for example with thread 1, DEBUG and tag Foo: "… 1 D/Foo: hi".
         */
        static String format(final int level, final String tag, final String s) {
            return dateFormat.get().format(new Date()) + " " + Thread.currentThread().getId() + " " +
                    levelChar(level) + '/' + tag + ": " + s;
        }

        static char levelChar(final int level) {
            switch (level) {
                case android.util.Log.VERBOSE:
                    return 'V';
                case android.util.Log.DEBUG:
                    return 'D';
                case android.util.Log.INFO:
                    return 'I';
                case android.util.Log.WARN:
                    return 'W';
                case android.util.Log.ERROR:
                    return 'E';
                case android.util.Log.ASSERT:
                    return 'A';
            }
            // Any level outside the six Android constants is shown as '?'.
            return '?';
        }
    }

    /**
     * Turns a stack frame and a list of values into a tag and a one-line message; both fields stay
     * public and writable, and logStack rewrites the tag.
     */
    public static class LogRecord {
        /**
         * DecimalFormat is not safe to share between threads, so each thread keeps its own copy.
         */
        private static final ThreadLocal<DecimalFormat> decimalFormat = new ThreadLocal<DecimalFormat>() {
            @Override
            protected DecimalFormat initialValue() {
                return new DecimalFormat("#0.00");
            }
        };

        public String tag;
        public String message;

        /**
         * The message starts as "(File.java:42)[method] " and each value is appended with no
         * separator, so d("x=", 1.5f) gives "(File.java:42)[method] x=1.50".
         */
        public LogRecord(StackTraceElement stackTraceElement, Object... o) {
            StringBuilder sb = new StringBuilder();
            sb.append('(')
                    .append(stackTraceElement.getFileName())
                    .append(':')
                    .append(stackTraceElement.getLineNumber())
                    .append(')')
                    .append('[')
                    .append(stackTraceElement.getMethodName())
                    .append(']')
                    .append(' ');
            // Each value follows the first check it matches; null prints "null" and any other type
            // falls back to toString.
            for (Object anO : o) {
                if (anO == null) {
                    sb.append("null");
                }
                else if (Float.class.isAssignableFrom(anO.getClass())
                        || float.class.isAssignableFrom(anO.getClass())
                        || Double.class.isAssignableFrom(anO.getClass())
                        || double.class.isAssignableFrom(anO.getClass())) {
                    // "#0.00" always gives two decimals and at least one integer digit: 0.5
                    // becomes "0.50" and 3.14159 becomes "3.14".
                    sb.append(decimalFormat.get().format(anO));
                }
                else if (PointF.class.isAssignableFrom(anO.getClass())) {
                    PointF pointF = (PointF) anO;
                    sb.append("PointF[")
                            .append(decimalFormat.get().format(pointF.x))
                            .append(", ")
                            .append(decimalFormat.get().format(pointF.y))
                            .append("]");
                }
                else if (Rect.class.isAssignableFrom(anO.getClass())) {
                    Rect rect = (Rect) anO;
                    sb.append("Rect[")
                            .append(rect.left)
                            .append(", ")
                            .append(rect.top)
                            .append(", ")
                            .append(rect.right)
                            .append(", ")
                            .append(rect.bottom)
                            .append("]");
                }
                else if (RectF.class.isAssignableFrom(anO.getClass())) {
                    RectF rect = (RectF) anO;
                    sb.append("RectF[")
                            .append(decimalFormat.get().format(rect.left))
                            .append(", ")
                            .append(decimalFormat.get().format(rect.top))
                            .append(", ")
                            .append(decimalFormat.get().format(rect.right))
                            .append(", ")
                            .append(decimalFormat.get().format(rect.bottom))
                            .append("]");
                }
                else if (anO instanceof Throwable) {
                    // A throwable is written out in full with its stack trace, not just its
                    // message.
                    sb.append(Throwables.getStackTraceAsString((Throwable) anO));
                }
                else {
                    sb.append(anO.toString());
                }
            }
            // The message is fixed before the tag is derived, so a null or empty stack frame field
            // only shows up in the text.
            message = sb.toString();

            // Keeps the simple class name and cuts it at the first '$', so "com.pf.a.Foo$1" and
            // "com.pf.a.Foo$Inner" both give the tag "Foo".
            tag = Log.last(stackTraceElement.getClassName().split(Pattern.quote("."))).split("\\$")[0];
        }
    }

    /**
     * Built-in printers: DEFAULT writes to the device log, NOP drops everything, and CRASHLYTICS
     * sends lines to the Crashlytics log.
     */
    public enum Printers implements Printer {
        /**
         * DEFAULT keeps the platform's return value and returns 0 only on the fallback path.
         */
        DEFAULT {
            public int println(int priority, String tag, String msg) {
                int result;
                try {
                    result = android.util.Log.println(priority, tag, msg);
                }
                catch (Throwable throwable) {
                    // The fallback line goes to System.err with a timestamp and thread id, since
                    // the platform log call failed.
                    System.err.println(LogFormatter.format(priority, tag, msg));
                    result = 0;
                }
                return result;
            }

            @Override
            public int printError(String tag, String message, Throwable throwable) {
                android.util.Log.wtf(tag, message, throwable);
                // Throwing the throwable as is lets a checked exception escape a method that
                // declares none, so every wtf under this printer ends in an exception.
                throw SneakyThrow.sneakyThrow(throwable);
            }
        },

        /**
         * Drops every line and every error, and wtf returns 0 under it instead of throwing.
         */
        NOP {
            @Override
            public int println(final int priority, final String tag, final String msg) {
                return 0;
            }

            @Override
            public int printError(final String tag, final String message, final Throwable throwable) {
                return 0;
            }
        },

        /**
         * CRASHLYTICS only records; printError returns 0 and does not throw, so wtf returns
         * normally under it.
         */
        CRASHLYTICS {
            @Override
            public int println(final int priority, final String tag, final String msg) {
                // The message is prefixed with the kernel thread id from Process.myTid(), which is
                // not the Java thread id used by threadSuffix.
                Crashlytics.log(priority, tag, Process.myTid() + ": " + msg);
                return 0;
            }

            @Override
            public int printError(final String tag, final String message, final Throwable throwable) {
                // The message is logged at the assert level first, so it sits in the Crashlytics
                // log ahead of the reported exception.
                println(android.util.Log.ASSERT, tag, message);
                Crashlytics.logException(throwable);
                return 0;
            }
        };

    }

    /**
     * println returns the printer's count or 0 and is called only for lines that pass minLevel.
     * printError is called for every wtf, and the caller does not return if it throws.
     */
    public interface Printer {
        int println(final int priority, final String tag, final String msg);

        int printError(final String tag, final String message, final Throwable throwable);
    }
}
