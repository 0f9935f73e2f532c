package com.renvivel.ycf;

import com.pf.common.utility.ClickThrottle;

/**
 * Interface to support busy indicator and double tap prevention.
 */
public interface ActivityDestroyable extends BusyIndicatorHost, ClickThrottle.ThrottleOwner
{
    /**
     * Lets callers check for destruction on API levels that lack Activity.isDestroyed().
     */
    @Deprecated
    boolean isDestroyedCompat();
}
