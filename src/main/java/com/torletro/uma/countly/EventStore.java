/*
 * Wraps a lazily created CountlyDatabase and synchronizes the operations that change it on the
 * EventStore instance. As a result, draining events and popping connections do not interleave with
 * additions made through the same store.
 */
package com.torletro.uma.countly;

import android.content.Context;

import java.util.List;
import java.util.Map;

class EventStore {
    private final Context context;
    private volatile CountlyDatabase store;

    /**
     * Double-checked locking on the volatile field creates the database at most once, even when
     * several threads call this method first.
     */
    public CountlyDatabase getStore() {
        if (store == null) {
            synchronized (this) {
                if (store == null) {
                    store = new CountlyDatabase(context);
                }
            }
        }

        return store;
    }

    EventStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("must provide valid context");
        }

        this.context = context;
    }

    int getEventCount() {
        return (int) getStore().getEventCount();
    }

    /**
     * Reads and then clears all events while holding the lock, so an addEvent through this store
     * cannot land between the read and the delete. The table is cleared only when something was
     * read.
     */
    synchronized List<Event2> drainEvents() {
        List<Event2> result = getStore().getAllEvents();
        if (!result.isEmpty()) {
            getStore().clearEvents();
        }
        return result;
    }

    boolean isConnectionTableEmpty() {
        return getStore().getConnectionCount() == 0;
    }

    synchronized void addConnection(String connection) {
        getStore().addConnection(connection);
    }

    String getFirstConnection() {
        return getStore().getFirstConnection();
    }

    synchronized boolean removeFirstConnection() {
        return getStore().removeFirstConnection();
    }

    /**
     * Rejects a null or empty key. The time argument must be non-null, and its Unix seconds and
     * offset string are stored with the event.
     */
    synchronized void addEvent(String key, Map<String, String> segmentation, int count, double sum, Timestamp2 time) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("valid key required");
        }

        getStore().addEvent(new Event2(key, segmentation, count, sum, time.getUnixTime(), time.getTimezoneOffsetString()));
    }
}
