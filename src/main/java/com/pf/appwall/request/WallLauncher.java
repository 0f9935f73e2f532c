/*
 * Static entry points for preloading and showing a WallRequest, each offered with or without a
 * Context.
 */
package com.pf.appwall.request;

import android.content.Context;

public final class WallLauncher {
    public static void preload(Context context, WallRequest request) {

    }

    public static void preload(WallRequest request) {

    }

    public static void show(Context context, WallRequest request) {

    }

    public static void show(WallRequest request) {

    }
}
