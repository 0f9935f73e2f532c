package com.pf.common.utility;

import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;

import com.pf.common.PfCommon;

import java.lang.ref.WeakReference;

/**
 * Simple util to register to low memory callbacks.
 */
public final class MemoryMonitor {

    /**
     * The listener is held weakly. The callbacks unregister themselves once it has been collected.
     */
    private final ComponentCallbacksImpl componentCallbacks = new ComponentCallbacksImpl();
    private final WeakReference<Listener> listener;

    private class ComponentCallbacksImpl implements ComponentCallbacks, ComponentCallbacks2 {

        @SuppressWarnings("deprecation")
        @Override
        public void onLowMemory() {
            // CriticalListener gets onCriticalMemory. A plain Listener gets TRIM_MEMORY_COMPLETE
            // only below Ice Cream Sandwich, where onTrimMemory is not delivered.
            Listener listener = getListener();
            if (listener != null) {
                if (listener instanceof CriticalListener) {
                    ((CriticalListener) listener).onCriticalMemory();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    listener.onTrim(TRIM_MEMORY_COMPLETE);
                }
            }
        }

        @Override
        public void onTrimMemory(int level) {
            Listener listener = getListener();
            if (listener != null) {
                listener.onTrim(level);
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            Listener listener = getListener();
        }
    }

    /**
     * Registers on the application context at construction, so unregister must be called when
     * monitoring is no longer wanted.
     */
    public MemoryMonitor(Listener listener) {
        super();
        this.listener = new WeakReference<>(listener);
        PfCommon.getContext().registerComponentCallbacks(componentCallbacks);
    }

    public void unregister() {
        PfCommon.getContext().unregisterComponentCallbacks(componentCallbacks);
    }

    private Listener getListener() {
        Listener listener = this.listener.get();
        if (listener == null) {
            unregister();
        }

        return listener;
    }

    /**
     * Returns the desired trim amount based on a trim level.
     * 
     * @param totalCount max total count
     * @param level trim level
     */
    public static int computeTrimAmount(int totalCount, int level) {
        // -1 for TRIM_MEMORY_COMPLETE and above, which callers must handle separately. For
        // totalCount 100: BACKGROUND and above gives 25, UI_HIDDEN and above gives 50, and lower
        // levels give 75.
        int trimAmount;

        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            trimAmount = -1;
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            trimAmount = totalCount / 4;
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            trimAmount = totalCount / 2;
        } else {
            trimAmount = totalCount * 3 / 4;
        }

        return trimAmount;
    }

    public interface Listener {
        /**
         * Called when memory needs to be freed due to memory pressure.
         * 
         * @param level The context of the trim, giving a hint of the amount of
         * trimming the application may like to perform.
         * 
         * @see ComponentCallbacks2#onTrimMemory(int)
         */
        void onTrim(int level);
    }

    public interface CriticalListener extends Listener {
        /**
         * Called when the system is running low on memory.
         * 
         * @see ComponentCallbacks#onLowMemory()
         */
        void onCriticalMemory();
    }
}
