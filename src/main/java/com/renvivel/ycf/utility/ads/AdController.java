package com.renvivel.ycf.utility.ads;

/**
 * Ad stand-in: no ad SDK is linked, so an ad never loads and its listeners are never called.
 */
public final class AdController {
    /** Marks a screen that shows an ad. */
    public interface AdListener {
    }

    private AdController() {
    }
}
