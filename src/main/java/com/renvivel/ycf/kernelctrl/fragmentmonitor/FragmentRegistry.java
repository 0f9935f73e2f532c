package com.renvivel.ycf.kernelctrl.fragmentmonitor;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.UUID;

/**
 * Compact state holder to bridge fragments. It keeps a weak reference to the registered
 * fragment and forwards session changes and resets to that fragment's callbacks.
 * <p/>
 * To avoid unexpected leakage, keep references to fragments only through WeakReference<>.
 */
public class FragmentRegistry {
    public WeakReference<ManagedFragment> fragment = null;

    /**
     * Only one fragment is held; registering replaces the previous one.
     */
    public void register(ManagedFragment f) {
        if (fragment != null) {
            fragment = null;
        }
        fragment = new WeakReference<>(f);
    }


    public void setCurrentFragment(ManagedFragment f) {
        register(f);
    }

    public void setCurrentPage(ManagedFragment f) {
        register(f);
    }

    public WeakReference<ManagedFragment> getCurrent() {
        return getFragment();
    }

    /** Tells the registered fragment's listeners that the given session is now the active one. */
    public void activate(UUID sessionId) {
        notifySessionChanged(sessionId);
    }

    public void unregister() {
        fragment = null;
    }

    public WeakReference<ManagedFragment> getFragment() {
        return fragment;
    }

    /**
     * Does nothing when no fragment is registered or it returns null callbacks; collected
     * callbacks are skipped.
     */
    public void notifySessionChanged(UUID sessionId) {
        ManagedFragment f = fragment != null ? fragment.get() : null;
        if (f != null) {
            Collection<WeakReference<SessionListener>> callbacks = f.getCallbacks();
            if (callbacks != null) {
                for (WeakReference<SessionListener> ref : callbacks) {
                    SessionListener listener = ref.get();
                    if (listener != null) {
                        listener.onSessionChanged(sessionId);
                    }
                }
            }
        }
    }

    /**
     * Same rules as notifySessionChanged(). ManagedFragment.onDestroy() calls this before
     * unregister(), so it must run while the fragment is still held.
     */
    public void notifyReset() {
        ManagedFragment f = fragment != null ? fragment.get() : null;
        if (f != null) {
            Collection<WeakReference<SessionListener>> callbacks = f.getCallbacks();
            if (callbacks != null) {
                for (WeakReference<SessionListener> ref : callbacks) {
                    SessionListener listener = ref.get();
                    if (listener != null) {
                        listener.onReset();
                    }
                }
            }
        }
    }
}
