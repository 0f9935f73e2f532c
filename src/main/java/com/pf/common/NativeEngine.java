/*
 * Loads native libraries once and lazily: the first isLoaded or ensureLoaded call initializes
 * InstanceHolder, which loads NativeLoader's names and then "perfect". The cached flag reflects
 * only "perfect" and is never retried, and PfCommon.init must have run first.
 */
package com.pf.common;

/**
 * Represents all the native engine libraries.
 */
public final class NativeEngine {

    public static boolean isLoaded() {return InstanceHolder.instance.loaded;}

    public static void ensureLoaded() {
        if (!isLoaded()) {
            throw new UnsatisfiedLinkError("Could not load the native engine libraries.");
        }
    }

    private final boolean loaded;

    private NativeEngine() {
        for (String libraryName : NativeLoader.getLibraryNames()) {
            NativeLoader.loadLibrary(libraryName);
        }

        loaded = NativeLoader.loadLibrary("perfect");
    }

    private static class InstanceHolder {
        private static final NativeEngine instance = new NativeEngine();
    }
}
