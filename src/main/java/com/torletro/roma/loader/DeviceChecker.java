/*
 * Tells whether the running device's Build.DEVICE code starts with one of a fixed set of prefixes,
 * and holds two mutable static settings: a flag starting false and a size starting at 400.
 */
package com.torletro.roma.loader;

import android.os.Build;

public class DeviceChecker {
    public static boolean enabled = false;
    public static int defaultSize = 400;
    public static boolean isBlacklistedDevice() {
        return (Build.DEVICE.startsWith("GT-S5360") || Build.DEVICE.startsWith("GT-S5830")
                || Build.DEVICE.startsWith("GT-S5570I") || Build.DEVICE.startsWith("GT-S5300")
                || Build.DEVICE.startsWith("V768") || Build.DEVICE.startsWith("GT-S5363")
                || Build.DEVICE.startsWith("GT-S6802") || Build.DEVICE.startsWith("GT-B5512")
                || Build.DEVICE.startsWith("GT-S6102") || Build.DEVICE.startsWith("cayman") || 
                Build.DEVICE.startsWith("warp2"));
    }    
}
