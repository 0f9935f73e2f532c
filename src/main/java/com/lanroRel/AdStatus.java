/*
 * Base for ad states: subclasses supply load(), while loaded and failed are only read through
 * getters.
 */
package com.lanroRel;

public abstract class AdStatus {
    private boolean loaded;
    private boolean failed;

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isFailed() {
        return failed;
    }

    public abstract void load();

}
