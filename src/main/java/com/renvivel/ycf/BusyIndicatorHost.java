package com.renvivel.ycf;

import com.renvivel.ycf.compat.BusySession;

/**
 * Shows a busy indicator over the host.
 */
public interface BusyIndicatorHost
{
    /**
     * messageResId 0 is the value the default overload passes.
     */
    BusySession showBusyIndicator(long delayMs, int messageResId);

    /** Shortcut to call {@link #showBusyIndicator(long, int)} with default message */
    BusySession showBusyIndicator();

}
