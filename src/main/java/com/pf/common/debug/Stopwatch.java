/*
 * Measures repeated intervals: start() returns a Timer, and each stop() or close() adds the
 * elapsed time to the count, total, min and max, then hands it to the listener, which by default
 * prints a summary line to the debug log under the stopwatch name. Results are reported in the
 * chosen TimeUnit, milliseconds unless given. When disabled, createIf returns the shared DISABLED
 * instance, whose timers record nothing and return 0.
 */
package com.pf.common.debug;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.util.LogPrinter;
import android.util.Printer;

import com.pf.common.objects.ObjectUtils;

import java.util.concurrent.TimeUnit;

/**
 * A convenient stopwatch implementation to measure the consumed time,
 * statistics..., etc.
 *
 * @see java.util.concurrent.TimeUnit
 */
public class Stopwatch {
    private static final Timer NOOP = new Timer() {
        @Override
        public long stop() {
            return 0L;
        }

        @Override
        public void close() {

        }
    };

    public static final Stopwatch DISABLED = new Stopwatch(null, null) {
        @Override
        public Timer start() {
            return NOOP;
        }
    };

    public interface Listener {
        void onRecord(Stopwatch source, long currentValue);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public interface Timer extends AutoCloseable {
        long stop();

        void close();
    }

    private long totalNanos;
    private long count;
    /**
     * Starting at the extremes lets the first recording replace both; until then getMin returns
     * Long.MAX_VALUE and getMax returns Long.MIN_VALUE. Both hold values already converted to unit
     * by stop().
     */
    private long minNanos = Long.MAX_VALUE;
    private long maxNanos = Long.MIN_VALUE;
    private final String name;
    private final TimeUnit unit;
    private Listener listener;

    public static Stopwatch create(String name) {
        return create(name, TimeUnit.MILLISECONDS);
    }

    public static Stopwatch create(String name, TimeUnit unit) {
        return new Stopwatch(name, unit);
    }

    public static Stopwatch createIf(boolean enabled, String name) {
        return createIf(enabled, name, TimeUnit.MILLISECONDS);
    }

    public static Stopwatch createIf(boolean enabled, String name, TimeUnit unit) {
        return enabled ? create(name, unit) : DISABLED;
    }

    private Stopwatch(String name, TimeUnit unit) {
        this.name = name;
        this.unit = unit;
        listener = new PrinterListener(new LogPrinter(Log.DEBUG, name));
    }

    public Timer start() {
        return new RunningTimer();
    }

    public long getMin() {
        return minNanos;
    }

    public long getMax() {
        return maxNanos;
    }

    public long getTotal() {
        return toUnit(totalNanos);
    }

    public long getCount() {
        return count;
    }

    public long getAverage() {
        // Rounds the nanosecond mean before converting: 5,000,000 ns over 2 runs is 2,500,000 ns,
        // which convert truncates to 2 ms.
        return (count > 0) ? toUnit(Math.round((double) totalNanos / count)) : 0L;
    }

    private long toUnit(long nanos) {
        return unit.convert(nanos, TimeUnit.NANOSECONDS);
    }

    private static class PrinterListener implements Listener {
        private final Printer printer;

        protected PrinterListener(final Printer printer) {
            this.printer = ObjectUtils.requireNonNull(printer);
        }

        @Override
        public final void onRecord(final Stopwatch source, final long currentValue) {
            // count is already incremented when this runs, giving lines such as "#3 elapsed:12
            // total:40 avg/min/max:13/9/19".
            final String text = "#" + source.getCount()
                    + " elapsed:" + currentValue
                    + " total:" + source.getTotal()
                    + " avg/min/max:" + source.getAverage()
                    + "/" + source.getMin()
                    + "/" + source.getMax();

            printer.println(text);
        }
    }

    private class RunningTimer
            implements Timer {
        /**
         * Timing starts when start() creates the timer.
         */
        private long startNanos = System.nanoTime();

        @Override
        public long stop() {
            // Each timer is stopped once; startNanos is set to -1 afterwards, which this assert
            // checks when assertions are enabled.
            assert (startNanos >= 0);

            final long currentNanos = System.nanoTime() - startNanos;
            startNanos = -1;
            totalNanos += currentNanos;

            // Elapsed time is truncated to unit before min and max compare it, while the total
            // keeps full nanoseconds.
            final long current = toUnit(currentNanos);
            if (minNanos > current) {
                minNanos = current;
            }
            if (maxNanos < current) {
                maxNanos = current;
            }
            count++;

            listener.onRecord(Stopwatch.this, current);

            return current;
        }

        @Override
        public void close() {
            // A close() after an explicit stop() does nothing, so try-with-resources around a
            // stopped timer records it only once.
            if (startNanos >= 0) {
                stop();
            }
        }
    }
}
