/*
 * Holds three constant defaults: the general capture mode, a flag computed once at class
 * initialization from a DeviceQuirks check, and the default photo quality's name.
 */
package com.renvivel.ycf.kernelctrl;

import com.renvivel.ycf.funcam.CaptureMode;
import com.renvivel.ycf.setting.PhotoQuality;
import com.renvivel.ycf.utility.DeviceQuirks;

/**
 * Default values used by the kernel.
 */
@Deprecated
public final class KernelDefaults {
    public static final CaptureMode captureMode = CaptureMode.GENERAL;
    public static final boolean isFeatureSupported = DeviceQuirks.isHtcDevice();
    public static final String photoQualityName = PhotoQuality.DEFAULT.toString();
}
