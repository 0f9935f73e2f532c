package com.pf.common.android;

/**
 * Whether the beauty-circle screens run as their own app or inside another app.
 */
public final class AppEnv {
    private AppEnv() {
    }

    public static boolean isStandaloneApp() {
        return PackageUtils2.isBeautyCircleBuild();
    }

    public static boolean isHostedApp() {
        return !isStandaloneApp();
    }
}
