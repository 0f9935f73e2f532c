package com.renvivel.ycf.utility.ads;

import android.content.Context;

import com.pf.appwall.request.WallRequest;

/**
 * Ad stand-in: the app-wall request of the camera screen. Its placement names no real ad unit.
 */
public final class AppWallConfig {
    private AppWallConfig() {
    }

    public static WallRequest createAppWallConfig(Context context) {
        return new WallRequest.Builder()
                .setPlacement("funcam_app_wall")
                .setSource(context.getPackageName())
                .build();
    }
}
