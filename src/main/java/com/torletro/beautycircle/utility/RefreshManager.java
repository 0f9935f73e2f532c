/*
 * Holds a fixed set of process-wide event channels through which parts of the app tell each other
 * to refresh. Each channel keeps a set of listeners and calls each one with an optional Bundle
 * when notified; several fields and method names are aliases for the same channel or the same
 * call. The post channel also records in preferences that it fired, so the signal is still there
 * after a restart until cleared.
 */
package com.torletro.beautycircle.utility;

import android.os.Bundle;

import com.torletro.beautycircle.BeautyCirclePreferences;

import java.util.Collection;
import java.util.HashSet;

public abstract class RefreshManager {
    public static final RefreshEvent circleRefreshEvent = new RefreshEvent();
    public static final PersistentRefreshEvent postRefreshEvent = new PersistentRefreshEvent("PostRefreshEvent");
    public static final RefreshEvent commentRefreshEvent = new RefreshEvent();
    public static final RefreshEvent likeRefreshEvent = new RefreshEvent();
    public static final RefreshEvent followRefreshEvent = new RefreshEvent();
    public static final RefreshEvent profileRefreshEvent = new RefreshEvent();
    public static final RefreshEvent notificationRefreshEvent = new RefreshEvent();
    public static final RefreshEvent cloudAlbumRefreshEvent = new RefreshEvent();
    public static final RefreshEvent collectionRefreshEvent = new RefreshEvent();
    public static final RefreshEvent settingRefreshEvent = new RefreshEvent();
    public static final RefreshEvent pointRefreshEvent = new RefreshEvent();
    public static final RefreshEvent liveRefreshEvent = new RefreshEvent();
    public static final RefreshEvent tabRefreshEvent = new RefreshEvent();
    /** The events above under the other names their users call them by. */
    public static final RefreshEvent followEvent = followRefreshEvent, followChangeEvent = followRefreshEvent;
    public static final RefreshEvent likeEvent = likeRefreshEvent, likeRefresher = likeRefreshEvent;
    public static final RefreshEvent newCircleNotifier = circleRefreshEvent, refreshEventH = profileRefreshEvent;
    /**
     * Lists each distinct channel once, without the aliases, for the static unregisterListener to
     * search.
     */
    public static final RefreshEvent[] refreshEvents = new RefreshEvent[]{circleRefreshEvent, postRefreshEvent, commentRefreshEvent, likeRefreshEvent, followRefreshEvent, profileRefreshEvent, notificationRefreshEvent, cloudAlbumRefreshEvent, collectionRefreshEvent, settingRefreshEvent, pointRefreshEvent, liveRefreshEvent, tabRefreshEvent};

    public interface RefreshListener {
        void onRefresh(Bundle bundle);
    }

    public enum CloudAlbumEventType {
        SyncComplete,
        Delete,
        UploadBegin,
        UploadSuccess,
        UploadFail
    }

    public static class RefreshEvent {
        /**
         * A HashSet, so registering the same listener twice keeps one entry, and the order of
         * calls is not defined.
         */
        protected final Collection<RefreshListener> listeners = new HashSet();

        public boolean addListener(RefreshListener listener) {
            // Null listeners are refused and reported as false, as are duplicates.
            return listener != null && this.listeners.add(listener);
        }

        public boolean removeListener(RefreshListener listener) {
            return listener != null && this.listeners.remove(listener);
        }

        public boolean register(RefreshListener listener) { return addListener(listener); }
        public boolean registerListener(RefreshListener listener) { return addListener(listener); }
        public boolean unregister(RefreshListener listener) { return removeListener(listener); }
        public boolean unregisterListener(RefreshListener listener) { return removeListener(listener); }

        /**
         * Iterates the live set, so a listener must not register or unregister on this same event
         * from inside onRefresh, or the iterator throws ConcurrentModificationException.
         */
        public void notifyListeners(Bundle data) {
            for (RefreshListener listener : this.listeners) {
                listener.onRefresh(data);
            }
        }

        /**
         * These aliases go through notifyListeners, so on a PersistentRefreshEvent they also set
         * the pending flag.
         */
        public void fire(Bundle data) { notifyListeners(data); }
        public void refresh(Bundle data) { notifyListeners(data); }
        public void post(Bundle data) { notifyListeners(data); }
        public void notifyRefresh(Bundle data) { notifyListeners(data); }
    }

    // Remembers in preferences that the event fired, until cleared
    public static class PersistentRefreshEvent extends RefreshEvent {
        private final String prefKey;
        private boolean pending;

        public PersistentRefreshEvent(String name) {
            super();
            this.prefKey = "RefreshEvent_" + name;
            // Restores a flag left by an earlier run, so isPending can be true before anything
            // fires in this one.
            this.pending = BeautyCirclePreferences.getInstance().getBoolean(this.prefKey, false);
        }

        @Override
        public void notifyListeners(Bundle data) {
            // Set before listeners run so they already see isPending as true; the preference is
            // written only after all of them return.
            this.pending = true;
            super.notifyListeners(data);
            BeautyCirclePreferences.getInstance().putBoolean(this.prefKey, true);
        }

        public boolean isPending() {
            return this.pending;
        }

        public void clearPending() {
            this.pending = false;
            BeautyCirclePreferences.getInstance().remove(this.prefKey);
        }
    }

    /**
     * Stops at the first channel that held the listener. Example: a listener on both
     * likeRefreshEvent and followRefreshEvent is removed from likeRefreshEvent only, and the call
     * returns true.
     */
    public static boolean unregisterListener(RefreshListener listener) {
        for (RefreshEvent event : refreshEvents) {
            if (event.removeListener(listener)) {
                return true;
            }
        }
        return false;
    }
}
