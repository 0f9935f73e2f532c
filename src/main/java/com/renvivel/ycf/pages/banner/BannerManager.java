/*
 * Runs one shared rotation loop on the main-thread handler. start posts rotate once, and each run
 * advances bannerId by the count BannerUtils reports at that moment, tells every registered
 * listener, and reposts itself, so the loop keeps going on its own.
 */
package com.renvivel.ycf.pages.banner;

import android.os.Handler;
import android.os.Looper;

import com.renvivel.ycf.utility.BannerUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rotates the launcher's top banner: once started, it announces the next banner of BannerUtils'
 * list to its listeners every ROTATION_MS on the main thread.
 */
public final class BannerManager {
    public interface BannerListener {
        void onBannerChanged(int bannerId);
    }

    static final long ROTATION_MS = 5000;
    private static final BannerManager INSTANCE = new BannerManager();

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside onBannerChanged without
     * disturbing the loop in rotate.
     */
    private final List<BannerListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int bannerId;
    private boolean started;

    private final Runnable rotate = new Runnable() {
        @Override
        public void run() {
            final int count = BannerUtils.getInstance().getBannerCount();
            // Wraps to 0 after the last banner: with 3 banners the ids go 1, 2, 0, 1. An empty
            // list pins the id at 0 instead of taking a modulo by zero.
            bannerId = count > 0 ? (bannerId + 1) % count : 0;
            for (BannerListener listener : listeners) {
                listener.onBannerChanged(bannerId);
            }
            handler.postDelayed(this, ROTATION_MS);
        }
    };

    private BannerManager() {
    }

    public static BannerManager getInstance() {
        return INSTANCE;
    }

    public void addListener(BannerListener listener) {
        // Adding the same listener again is ignored, so it is called once per tick.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BannerListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        // Repeated calls do nothing, so only one rotate chain is ever posted. The first change
        // comes ROTATION_MS after start, not at once.
        if (!started) {
            started = true;
            handler.postDelayed(rotate, ROTATION_MS);
        }
    }
}
