/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base, not on Maven Central):
 * the result codes NetworkManager compares against.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private ConnectionResult() {
    }
}
