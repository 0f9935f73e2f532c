package com.renvivel.ycf.utility.ads;

/**
 * Ad stand-in: the ad networks a test build may force (TestSettingActivity), by the labels it shows.
 * No ad SDK is linked, so nothing here loads an ad.
 */
public enum AdNetworkType {
    Auto, Facebook, Google;

    /** Nothing to set up: no ad SDK is linked. */
    public static void initStatics() {
    }

    /** The stored number of a label; unknown labels count as Auto. */
    public static int toNetworkType(String name) {
        for (AdNetworkType type : values()) {
            if (type.name().equals(name)) {
                return type.ordinal();
            }
        }
        return Auto.ordinal();
    }

    public static String toNetworkName(int type) {
        return type >= 0 && type < values().length ? values()[type].name() : Auto.name();
    }
}
