/*
 * Holds process-wide connect and read timeouts that step up through fixed sequences. Download code
 * reports each timeout it hits through the update methods, and later get calls return the next
 * larger value in the sequence, staying at the last one once it is reached.
 */
package com.pf.common.downloader;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adaptive configuration for connection and read timeouts.
 */
public enum Config
{
    INSTANCE;

    private List<Integer> connectionTimeoutSequence = ImmutableList.of(3000, 6000, 21000);
    private List<Integer> readTimeoutSequence = ImmutableList.of(3000, 30000, 60000);

    // Largest timeouts that have been hit so far.
    private AtomicInteger lastConnectionTimeoutMs = new AtomicInteger(0);
    private AtomicInteger lastReadTimeoutMs = new AtomicInteger(0);

    /**
     * Only raises the recorded value, so a late report of a smaller timeout from another thread
     * cannot lower it.
     */
    final synchronized void updateConnectionTimeout(int timeoutMs)
    {
        if (timeoutMs > lastConnectionTimeoutMs.get()) {
            Log.debug("Config", "timeoutMs:" + timeoutMs);
            lastConnectionTimeoutMs.set(timeoutMs);
        }
    }

    final synchronized void updateReadTimeout(int timeoutMs)
    {
        if (timeoutMs > lastReadTimeoutMs.get()) {
            Log.debug("Config", "timeoutMs:" + timeoutMs);
            lastReadTimeoutMs.set(timeoutMs);
        }
    }

    final synchronized int getConnectionTimeout()
    {
        return selectNextTimeout(connectionTimeoutSequence, lastConnectionTimeoutMs.get());
    }

    final synchronized int getReadTimeout()
    {
        return selectNextTimeout(readTimeoutSequence, lastReadTimeoutMs.get());
    }

    /**
     * True once either kind has reached its sequence's last value, after which the get calls
     * cannot go higher.
     */
    final boolean isAtMaxTimeout()
    {
        return (lastConnectionTimeoutMs.get() >= connectionTimeoutSequence.get(connectionTimeoutSequence.size() - 1))
                || (lastReadTimeoutMs.get() >= readTimeoutSequence.get(readTimeoutSequence.size() - 1));
    }

    /**
     * Returns the first entry above lastMs. For example, lastMs 6000 gives 21000 from the
     * connection sequence, and lastMs 21000, with nothing larger, repeats the last entry.
     */
    private static int selectNextTimeout(List<Integer> timeouts, int lastMs)
    {
        for (int ms : timeouts) {
            if (ms > lastMs) {
                return ms;
            }
        }

        return timeouts.get(timeouts.size() - 1);
    }
}
