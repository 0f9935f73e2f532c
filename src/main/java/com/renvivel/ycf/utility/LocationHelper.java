/*
 * Collects device location from the GPS and network providers through one listener each, keeping
 * each provider's latest fix and reporting changes to an optional callback. setReceiving(true)
 * registers both listeners with the system LocationManager and setReceiving(false) removes them.
 * getLocation answers from the stored fixes, GPS first. The listeners read the outer receiving
 * flag and callback, so setCallback should come before setReceiving(true) if the callback is to
 * hear the start notification.
 */
package com.renvivel.ycf.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.google.common.base.Joiner;
import com.pf.common.utility.Log;

import java.util.Arrays;

/**
 *         Call LocationHelper.setReceiving(true) to start receiving location updates
 *         and LocationHelper.setReceiving(false) when location is no longer needed.
 */
public final class LocationHelper {
    private Context context;
    private LocationManager locationManager;
    private boolean receiving;
    private LocationCallback callback;
    private ProviderLocationListener providers[];
    /**
     * Set when updates start and reset on stop; it is used only to log how long a fix took.
     */
    private long startTime = 0;


    public LocationHelper(Context context) {
        this.context = context;
        // Index 0 is GPS and index 1 is network: getLocation tries them in array order, and
        // startReceiving registers them by index.
        providers = new ProviderLocationListener[2];
        providers[0] = new ProviderLocationListener(LocationManager.GPS_PROVIDER);
        providers[1] = new ProviderLocationListener(LocationManager.NETWORK_PROVIDER);
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public Location getLocation() {
        Location loc = null;
        // Stored fixes stay in the listeners after stop, but this returns null while not
        // receiving. The returned object is the listener's own lastLocation, which later fixes
        // overwrite in place.
        if (receiving) {
            for (ProviderLocationListener provider : providers) {
                loc = provider.getValidLocation();
                if (loc != null) {
                    return loc;
                }
            }
            Log.debug("LocationManager", "No location received yet.");
        }
        return loc;
    }


    public void setReceiving(boolean _receiving) {
        // Ignoring an unchanged state keeps the listeners from being registered twice and
        // onReceivingStopped from firing twice.
        if (this.receiving == _receiving)
            return;

        this.receiving = _receiving;
        if (this.receiving) {
            startReceiving();
        } else {
            stopReceiving();
        }
    }

    private void startReceiving() {
        startTime = System.currentTimeMillis();
        // The system service is fetched once and cached. If it is null, nothing is registered,
        // though receiving stays true.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (locationManager != null) {
            try {
                // Each provider is requested in its own try, every 1000 ms with no minimum
                // distance. A missing permission or provider only skips that one provider and is
                // logged.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, providers[1]);
            } catch (SecurityException ex) {
                Log.error("LocationManager", Joiner.on("").useForNull("null").join(Arrays.asList("fail to request location update, ignore", ex)));
            } catch (IllegalArgumentException ex) {
                Log.error("LocationManager", "provider does not exist " + ex.getMessage());
            }

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, providers[0]);
                // After GPS registration the callback hears false, meaning no GPS fix yet;
                // onLocationChanged sends true later.
                if (callback != null)
                    callback.onReceivingChanged(false);
            } catch (SecurityException ex) {
                Log.error("LocationManager", Joiner.on("").useForNull("null").join(Arrays.asList("fail to request location update, ignore", ex)));
            } catch (IllegalArgumentException ex) {
                Log.error("LocationManager", "provider does not exist " + ex.getMessage());
            }
            Log.debug("LocationManager", "startReceivingLocationUpdates");
        }
    }

    private void stopReceiving() {
        startTime = 0;
        // Each removal has its own try, so a failure for one listener still removes the other.
        // onReceivingStopped below fires even when no manager was obtained.
        if (locationManager != null) {


            for (ProviderLocationListener provider : providers) {
                try {
                    locationManager.removeUpdates(provider);
                } catch (Exception ex) {
                    Log.error("LocationManager", Joiner.on("").useForNull("null").join(Arrays.asList("fail to remove location listeners, ignore", ex)));
                }
            }
            Log.debug("LocationManager", "stopReceivingLocationUpdates");
        }

        if (callback != null)
            callback.onReceivingStopped();

    }

    /**
     * hasFix says whether lastLocation holds a usable fix. Losing the fix through provider disable
     * or an outage clears it, so getLocation moves on to the other provider.
     */
    private class ProviderLocationListener implements LocationListener {

        boolean hasFix;
        String provider;
        Location lastLocation;


        public ProviderLocationListener(String provider) {
            hasFix = false;
            this.provider = provider;
            lastLocation = new Location(this.provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix at exactly 0,0 is dropped: no callback fires and nothing is stored.
            if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0)
                return;

            if (callback != null) {
                // Only GPS fixes report receiving true; network fixes reach onLocation alone.
                if (receiving && LocationManager.GPS_PROVIDER.equals(provider))
                    callback.onReceivingChanged(true);

                callback.onLocation(location);
            }
            if (!hasFix) {
                Log.debug("LocationManager", "Got first location.");
            }
            // Copies into the preallocated object instead of keeping the caller's reference.
            lastLocation.set(location);
            hasFix = true;
            Log.verbose("LocationManager", "Get location time :" + (System.currentTimeMillis() - startTime));
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            hasFix = false;
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    hasFix = false;
                    // As in onLocationChanged, only the GPS listener tells the callback, and only
                    // while receiving.
                    if (callback != null && receiving && LocationManager.GPS_PROVIDER.equals(provider))
                        callback.onReceivingChanged(false);
                    break;
                default:
                    break;
            }
        }

        public Location getValidLocation() {
            return hasFix ? lastLocation : null;
        }
    }


    /**
     * Empty defaults let a subclass override just the events it needs.
     */
    public static abstract class LocationCallback {
        public void onReceivingChanged(boolean receiving) {
        }

        public void onReceivingStopped() {
        }

        public void onLocation(Location location) {
        }
    }


    /**
     * Same as setReceiving.
     */
    public void setEnabled(boolean enabled) { setReceiving(enabled); }
}
