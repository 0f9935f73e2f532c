/*
 * Reads the device's current network state through ConnectivityManager: whether a network is
 * connected, whether it is Wi-Fi, and a coarse generation label for mobile links. The overloads
 * without a context use PfCommon.getContext(). isAllowedFor combines the connectivity check with
 * two NetTask error codes. The registerReceiver pair subscribes a caller's receiver to
 * connectivity-change broadcasts and must be called with the same context and receiver instance.
 */
package com.pf.common.utility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.pf.common.PfCommon;

/**
 * Lint's permission check is suppressed; getActiveNetworkInfo needs the network-state permission,
 * and a SecurityException from it is swallowed by the catch blocks below.
 */
@SuppressLint("MissingPermission")
public final class NetworkUtils {

    public static boolean isAllowed(int errorCode) {
        return isAllowedFor(PfCommon.getContext(), errorCode);
    }
    
    public static boolean isAllowedFor(Context context, int errorCode) {
    	// True when offline, or when the error code is TIMEOUT or NOT_INITIALIZED. Connectivity is
    	// checked on the given context.
    	return !isConnected(context) 									||
    			errorCode == NetTask.ErrorCode.TIMEOUT.getCode() 				||
    		   	errorCode == NetTask.ErrorCode.NOT_INITIALIZED.getCode();
    }

    public static boolean isConnected() {
        return isConnected(PfCommon.getContext());
    }
    
    public static boolean isConnected(Context context) {
        boolean isConnected = false;

        // Any exception, including one from a null context, yields false rather than propagating.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // No active network means not connected.
                if (activeNetInfo != null) {
                    isConnected = activeNetInfo.isConnected();
                }
            }
        } catch (Exception e) {
        }

        return isConnected;
    }

    public static boolean isWifi() {
    	return isWifi(PfCommon.getContext());
    }

    public static boolean isWifi(Context context) {
        boolean isWifi = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // isConnected is not checked here, unlike isConnected(Context) and getNetworkType.
                if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    isWifi = true;
                }
            }
        } catch (Exception e) {
        }

        return isWifi;
    }
    
    public static String getNetworkType(Context context) {
    	String networkType = "";
    	try {
    		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	// A null manager makes this line throw, which the catch below turns into an empty
	    	// result.
	    	NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
			
	    	// Returns "" when disconnected, on other network types such as Ethernet, and on
	    	// unknown or unlisted mobile subtypes. Example: a mobile link with subtype LTE gives
	    	// "4G"; HSPA gives "3G".
	    	if( activeNetInfo != null && activeNetInfo.isConnected() ){
		        if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI){
		        	networkType = "WIFI";
		        }else if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE){
		        	
		        	switch( activeNetInfo.getSubtype() )
		            {
		                //unknown
		                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		                    // An unknown subtype keeps the empty string.
		                    break;
		
		                //2G
		                case TelephonyManager.NETWORK_TYPE_1xRTT:
		                case TelephonyManager.NETWORK_TYPE_CDMA:   
		                case TelephonyManager.NETWORK_TYPE_EDGE: 
		                case TelephonyManager.NETWORK_TYPE_GPRS:
		                case TelephonyManager.NETWORK_TYPE_IDEN:
		                	networkType = "2G";
		                    break;
		                    
		                //3G
		                case TelephonyManager.NETWORK_TYPE_EVDO_0:
		                case TelephonyManager.NETWORK_TYPE_EVDO_A:
		                case TelephonyManager.NETWORK_TYPE_EVDO_B:
		                case TelephonyManager.NETWORK_TYPE_HSDPA:
		                case TelephonyManager.NETWORK_TYPE_HSPA:
		                case TelephonyManager.NETWORK_TYPE_HSUPA:
		                case TelephonyManager.NETWORK_TYPE_UMTS:
		                case TelephonyManager.NETWORK_TYPE_HSPAP:
		                case TelephonyManager.NETWORK_TYPE_EHRPD:
		                    networkType = "3G";
		                    break;		            
		                //4G
		                case TelephonyManager.NETWORK_TYPE_LTE:
		                	networkType = "4G";
		                    break;		                    
		            }
		        }
	    	}
    	}catch (Exception e) {}
    	return networkType;
    }
    
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
    	IntentFilter networkChangeIntentFilter = new IntentFilter();
    	// The receiver's onReceive then runs on each connectivity-change broadcast sent to this
    	// context.
    	networkChangeIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    	context.registerReceiver(receiver, networkChangeIntentFilter);
    }
    
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
    	// Context.unregisterReceiver throws IllegalArgumentException if the receiver isn't
    	// registered on this context.
    	context.unregisterReceiver(receiver);
    }
}
