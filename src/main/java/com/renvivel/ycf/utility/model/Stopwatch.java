package com.renvivel.ycf.utility.model;

import android.os.SystemClock;

/**
 * Measures how long something is shown, across pauses.
 */
public class Stopwatch {
    private long elapsed;
    private long startedAt = -1;

    public synchronized void start() {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void pause() {
        if (startedAt >= 0) {
            elapsed += SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1;
        }
    }

    public synchronized void reset() {
        elapsed = 0;
        startedAt = -1;
    }

    public synchronized void restart() {
        reset();
        start();
    }

    /** Milliseconds counted so far. */
    public synchronized long elapsedTime() {
        return elapsed + (startedAt >= 0 ? SystemClock.elapsedRealtime() - startedAt : 0);
    }
}
