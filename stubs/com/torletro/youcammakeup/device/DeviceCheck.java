// Stand-in for the engine's device check.
package com.torletro.youcammakeup.device;

/**
 * Stand-in for the engine's device check. The stand-in engine needs no special hardware, so the
 * check is off and nothing is required.
 */
public final class DeviceCheck {
    public static boolean checkDisabled = true;
    public static boolean featureRequired = false;
    public static boolean featureSupported = true;

    private DeviceCheck() {
    }
}
