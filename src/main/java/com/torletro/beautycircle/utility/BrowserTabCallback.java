/*
 * Handles Custom Tab navigation events by keeping a session depth counter matched to
 * TabSessionTracker open and close calls, and by sending loading and loaded events through an
 * optional event builder. A shown tab raises the depth and opens a session; a hidden tab lowers it
 * and closes a session one second later. The instance joins the show list when depth goes from 0
 * to 1 and leaves it when depth returns to 0.
 */
package com.torletro.beautycircle.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torletro.beautycircle.controller.clflurry.BC_ClickFeatureRoomPromotionButtonEvent;
import com.pf.common.chrometabs.ChromeTabsConnector;
import com.pf.common.utility.Log;
import com.renvivel.tracking.TabSessionTracker;

/**
 * Basic implementation of ChromeTabsConnector.Callback.
 */
public class BrowserTabCallback extends ChromeTabsConnector.ShowListCallback {
    private final String logTag = "BaseCallback";
    private BC_ClickFeatureRoomPromotionButtonEvent.EventBuilder listener;
    /**
     * Bound to the main looper, so the delayed session close runs on the UI thread whichever
     * thread reports the event.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BrowserTabCallback(BC_ClickFeatureRoomPromotionButtonEvent.EventBuilder listener) {
        this.listener = listener;
    }

    @Override
    public void onNavigationEvent(int tabState, Bundle args) {
        switch (tabState) {
            case TAB_SHOWN:
                Log.verbose(logTag, "TAB_SHOWN");
                ++sessionDepth;
                // Only the first of nested shows adds this instance to the show list; on the very
                // first show, sessionOpen runs here and again in ensureSessionStarted.
                if (sessionDepth == 1) {
                    addToShowList(this);
                }
                TabSessionTracker.sessionOpen();
                ensureSessionStarted();
                break;
            case TAB_HIDDEN:
                Log.verbose(logTag, "TAB_HIDDEN");
                notifyDisconnected();
                break;
            case NAVIGATION_STARTED:
                // Sends a loading event only if the builder does not already report LOADING, so
                // repeated navigation starts send it once.
                if (listener != null && listener.getLoadingStatus() != BC_ClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING) {
                    listener.withBrowserType(BC_ClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    listener.withLoadingStatus(BC_ClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING)
                            .withTimeDiff()
                            .send();
                }
                break;
            case NAVIGATION_FINISHED:
                if (listener != null) {
                    listener.withBrowserType(BC_ClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    listener.withLoadingStatus(BC_ClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADED)
                            .withTimeDiff()
                            .send();
                    // Clearing the builder after the loaded event means later navigations in this
                    // tab send nothing.
                    listener = null;
                }
                break;
        }
    }

    private void notifyDisconnected() {
        // Does nothing when depth is already 0, so an extra hidden event cannot make the counter
        // negative.
        if (sessionDepth > 0) {
            --sessionDepth;
            if (sessionDepth == 0) {
                removeFromShowList(this);
            }
            // Close the session after a 1s delay.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TabSessionTracker.sessionClose();
                }
            }, 1000);
        }
    }

    /**
     * Keep a counter to match the session open and close calls. The session depth
     * counter is not exactly bounded between 0 and 1.
     */
    private int sessionDepth;
    private boolean sessionStarted;

    @Override
    protected void release() {
        if (sessionDepth > 0) {
            Log.debug(logTag, "Service lost. Recover the session counter. (counter=" + sessionDepth + ")");
            // Closes sessions at once for all levels but one, then lets notifyDisconnected bring
            // the last level to 0 with a delayed close; depth 3 gives two immediate closes and one
            // delayed.
            while (sessionDepth > 1) {
                TabSessionTracker.sessionClose();
                --sessionDepth;
            }
            notifyDisconnected();
            ensureSessionStarted();
        }
    }

    private void ensureSessionStarted() {
        if (!sessionStarted) {
            sessionStarted = true;
            TabSessionTracker.sessionOpen();
        }
    }
}
