package com.pf.common.utility;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners kept by the type they listen as. Dispatch calls each listener of a type, in the order
 * they were added, on a copy of the list, so a listener may remove itself.
 */
public class ListenerRegistry {
    public interface Listener {
    }

    public interface Callback<T extends Listener> {
        void invoke(T listener);
    }

    private final SetMultimap<Class<?>, Listener> listeners = LinkedHashMultimap.create();

    public synchronized <T extends Listener> void add(Class<T> type, T listener) {
        listeners.put(type, listener);
    }

    public synchronized <T extends Listener> void remove(Class<T> type, T listener) {
        listeners.remove(type, listener);
    }

    public <T extends Listener> void dispatch(Class<T> type, Callback<T> callback) {
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<Listener>(listeners.get(type));
        }
        for (Listener listener : copy) {
            callback.invoke(type.cast(listener));
        }
    }
}
