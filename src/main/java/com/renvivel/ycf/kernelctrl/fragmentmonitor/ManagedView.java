package com.renvivel.ycf.kernelctrl.fragmentmonitor;

/**
 * A view that a ManagedFragment owns: it hears the same session changes and resets as the
 * fragment's callbacks.
 */
public interface ManagedView extends SessionListener {
}
