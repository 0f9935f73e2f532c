package com.renvivel.ycf.baidupush;

/**
 * Plain stand-in for the Baidu push SDK's switch: the SDK can't be had, so the switch is only
 * remembered.
 */
public final class BaiduPush {
    private static volatile boolean pushOn = true;

    private BaiduPush() {
    }

    public static void setPushSwitch(boolean on) {
        pushOn = on;
    }
}
