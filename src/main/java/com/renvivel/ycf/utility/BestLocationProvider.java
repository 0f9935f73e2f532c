package com.renvivel.ycf.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Keeps the last location the camera saw, and finds the freshest last-known fix of the device's
 * providers when the location helper has none.
 */
public final class BestLocationProvider {
    private static final BestLocationProvider INSTANCE = new BestLocationProvider();

    private Location lastLocation;

    public static BestLocationProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void setLastLocation(Location location) {
        lastLocation = location;
    }

    public Location getLastKnownLocation(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager == null) {
            return null;
        }
        for (String provider : manager.getProviders(true)) {
            try {
                final Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException ignored) {
            }
        }
        return best;
    }
}
