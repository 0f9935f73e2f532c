/*
 * Declares the callbacks for the start and end of an analytics session, plus a composite that
 * forwards each callback to its listeners in list order.
 */
package com.torletro.uma.countly.listener;

import java.util.ArrayList;
import java.util.List;

/**
 * Told when an analytics session starts and ends, with the session id and its index.
 */
public interface UmaEventListener {
    void onSessionStart(String id, String index);

    void onSessionEnd(String id, String index);

    final class CompositeListener implements UmaEventListener {
        private final List<UmaEventListener> listeners;

        public CompositeListener(List<UmaEventListener> listeners) {
            // The list is copied, so later changes to the caller's list neither add nor remove
            // listeners here.
            this.listeners = new ArrayList<>(listeners);
        }

        @Override
        public void onSessionStart(String id, String index) {
            for (UmaEventListener listener : listeners) {
                listener.onSessionStart(id, index);
            }
        }

        @Override
        public void onSessionEnd(String id, String index) {
            for (UmaEventListener listener : listeners) {
                listener.onSessionEnd(id, index);
            }
        }
    }
}
