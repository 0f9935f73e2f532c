/*
 * Constructor, start, stop and setDebug here all have empty bodies.
 */
package com.renvivel.ycf.base;

public final class Lifecycle {
    public Lifecycle(String tag) {
    }

    public void start() {
    }

    public void stop() {
    }

    public static void setDebug(boolean debug) {
    }
}
