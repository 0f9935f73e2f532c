/*
 * Sends a parameterless BC_PageView_Beautyist event as soon as it is constructed.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

public class BeautyistPageViewEvent extends DeviceIdentity {
    public BeautyistPageViewEvent() {
        super("BC_PageView_Beautyist");
        sendEvent();
    }
}
