/*
 * Base ad whose lifecycle hooks do nothing and whose render reports NO_IMPLEMENT; subclasses
 * override these, and dispatchLoad forwards to whatever state getState returns.
 */
package com.lanroRel;

import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseAd {
    protected AdConfig config;
    protected int refreshInterval = 20;
    protected AdStatus state = null;
    protected boolean loaded = false;
    protected final AtomicBoolean destroyed = new AtomicBoolean(false);

    public interface Callback {}

    public BaseAd(AdConfig config) {
        this.config = config;
    }

    public void onShow() {}

    public void onHide() {}

    /**
     * Returns null here, so dispatchLoad does nothing unless a subclass overrides this.
     */
    public AdStatus getState() {
        return null;
    }

    public void onStateChanged(Callback callback) {}

    public PFAdViewResult render(AdOption option, ViewGroup container, View viewHolder) {
        return PFAdViewResult.create().setError(PFAdViewResult.ViewError.NO_IMPLEMENT);
    }

    public void onDestroy() {}

    public void dispatchLoad() {
        AdStatus state = getState();
        // A missing state skips loading instead of throwing.
        if (state != null) {
            state.load();
        }
    }
}
