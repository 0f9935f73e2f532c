package com.torletro.roma.config;

/**
 * Display settings of the scene templates: the size, in pixels, that scenes are rendered at.
 */
public final class DisplayConfig {
    public static int targetSize = 600;

    private DisplayConfig() {
    }
}
