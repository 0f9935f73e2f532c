/*
 * Global ad switches kept in mutable static fields.
 */
package com.lanroRel;

public class AdSettings {
    public static boolean adsEnabled = true;
    public static boolean preloadEnabled = false;
    public static boolean trackingEnabled = false;

    public static boolean testMode = false;

    // cache ttl seconds
    public static int cacheTtlSeconds = 3600;

    /**
     * Copied once at class load, so it stays 3600 even if cacheTtlSeconds is changed later.
     */
    public static int defaultCacheTtlSeconds = cacheTtlSeconds;
}
