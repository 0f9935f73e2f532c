/*
 * Network-change broadcast receiver that checks a shared set of listen flags to decide whether a
 * connectivity change should make the scheduler re-evaluate campaigns. Callers set the flags
 * through setListenFlags. onReceive reads the active network's connection state and type and
 * compares them with those flags. The name helpers only format flag values for logging.
 */
package com.renvivel.rulenotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pf.common.utility.Log;

public class NotificationNetworkReceiver extends BroadcastReceiver {
    /**
     * Every constant but NONE is a single bit, so they combine with |; NETWORK_OFF is bit 0 and
     * NETWORK_ON bit 1.
     */
    public static final int NETWORK_LISTEN_NONE = 0; // not listening
    public static final int NETWORK_LISTEN_NETWORK_ON = 1<<1; // respond when a network is connected
    public static final int NETWORK_LISTEN_NETWORK_OFF = 1; // respond when the active network is disconnected
    public static final int NETWORK_LISTEN_WIFI_ON = 1<<2; // require wifi on
    public static final int NETWORK_LISTEN_WIFI_OFF = 1<<3; // require wifi off

    /**
     * Names one flag value only; a combined value such as 12 falls to UNKNOWN, so describeFlags
     * handles combinations.
     */
    public static String getListenStateName(int state) {
        switch (state) {
            case NETWORK_LISTEN_NETWORK_ON:
                return "NETWORK_LISTEN_NETWORK_ON";
            case NETWORK_LISTEN_NETWORK_OFF:
                return "NETWORK_LISTEN_NETWORK_OFF";
            case NETWORK_LISTEN_WIFI_ON:
                return "NETWORK_LISTEN_WIFI_ON";
            case NETWORK_LISTEN_WIFI_OFF:
                return "NETWORK_LISTEN_WIFI_OFF";
            case NETWORK_LISTEN_NONE:
                return "NETWORK_LISTEN_NONE";
            default:
                return "NETWORK_LISTEN_UNKNOWN";
        }
    }

    /**
     * Joins the names of set bits with " | " in the fixed order NETWORK_OFF, NETWORK_ON, WIFI_ON,
     * WIFI_OFF, then strips the trailing separator. Example: 12 (4|8) gives
     * "NETWORK_LISTEN_WIFI_ON | NETWORK_LISTEN_WIFI_OFF". A value with none of these bits, such as
     * 16, yields an empty string.
     */
    public static String describeFlags(int flags) {
        String name = "";
        if (flags == NETWORK_LISTEN_NONE) {
            name = getListenStateName(NETWORK_LISTEN_NONE);
        } else {
            if ((flags & NETWORK_LISTEN_NETWORK_OFF) != 0) {
                name += getListenStateName(NETWORK_LISTEN_NETWORK_OFF) + " | ";
            }
            if ((flags & NETWORK_LISTEN_NETWORK_ON) != 0) {
                name += getListenStateName(NETWORK_LISTEN_NETWORK_ON) + " | ";
            }
            if ((flags & NETWORK_LISTEN_WIFI_ON) != 0) {
                name += getListenStateName(NETWORK_LISTEN_WIFI_ON) + " | ";
            }
            if ((flags & NETWORK_LISTEN_WIFI_OFF) != 0) {
                name += getListenStateName(NETWORK_LISTEN_WIFI_OFF) + " | ";
            }
            if (name.length() > 3) {
                name = name.substring(0, name.length() - 3);
            }

        }
        return name;
    }

    /**
     * Process-wide state read by each onReceive and written only through setListenFlags; it starts
     * at 0, not listening, in every new process.
     */
    static private int listenFlags = 0;
    public static void setListenFlags(int newFlags) {
        listenFlags = newFlags;
    }

    public static boolean isFlagSet(int flag) {
        return (listenFlags & flag) != 0;
    }

    /**
     * Triggers evaluation when one of these holds: the network is connected and NETWORK_ON is set;
     * it is Wi-Fi and WIFI_ON is set; or it is non-Wi-Fi and WIFI_OFF is set. A disconnected
     * active network triggers it only under NETWORK_OFF. A null active network never triggers, so
     * losing all connectivity does nothing here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean respond = false;
        if (listenFlags != NETWORK_LISTEN_NONE) {
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetInfo = mgr.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                Log.debug("Rooster", "from NotificationNetworkReceiver type=" + activeNetInfo.getType());
                if (activeNetInfo.isConnected()) {
                    // The do/while(false) lets the first matching flag break out, so later checks
                    // are skipped once respond is set.
                    do {
                        if (isFlagSet(NETWORK_LISTEN_NETWORK_ON)) {
                            respond = true;
                            break;
                        }
                        if (isFlagSet(NETWORK_LISTEN_WIFI_ON) && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            respond = true;
                            break;
                        }
                        if (isFlagSet(NETWORK_LISTEN_WIFI_OFF) && activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                            respond = true;
                            break;
                        }
                    } while(false);
                } else {  // network off
                    if (isFlagSet(NETWORK_LISTEN_NETWORK_OFF)) {
                        respond = true;
                    }
                }
            }
        } // listenFlags
        if (respond) {
            Log.debug("Rooster", "Invoke Notification from NotificationNetworkReceiver");
            NotificationScheduler.invokeCampaigns(false);
        }
    }
}
