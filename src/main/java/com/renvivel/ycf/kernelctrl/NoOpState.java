/*
 * A singleton, created on the first getInstance call through the holder class, whose queries
 * return fixed answers: -1 for offset and limit, and false for every boolean check whatever the
 * argument.
 */
package com.renvivel.ycf.kernelctrl;

/**
 * Stand-in whose queries all answer with constant values.
 */
@Deprecated
public class NoOpState {
    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private NoOpState() {
    }

    public static NoOpState getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Deprecated
    public long getOffset() {
        return -1;
    }

    @Deprecated
    public long getLimit() {
        return -1;

    }

    @Deprecated
    public boolean isEnabled() {
        return false;
    }

    @Deprecated
    public boolean isVisible() {
        return false;
    }

    @Deprecated
    public boolean isSupported(long featureId) {
        return false;
    }

    private static class InstanceHolder {
        private final static NoOpState INSTANCE = new NoOpState();
    }

}
