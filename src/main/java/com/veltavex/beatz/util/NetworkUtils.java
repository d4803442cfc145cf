/*
 * Answers connectivity questions from the ConnectivityManager's active network. Every public
 * method gets a fresh NetworkInfo through getActiveNetwork, so nothing is cached between calls. A
 * null context, a missing service or no active network all give false, or "NONE".
 * getNetworkGeneration reduces a connected network to a coarse label, checking Wi-Fi before it
 * looks at the cellular subtype.
 */
package com.veltavex.beatz.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * A null context (for example getActivity() of a detached fragment) reads as offline.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; that case is handled the same as having no active
        // network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // An active network that is still connecting gives false here.
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is the cellular one, whether or not it is connected yet.
     */
    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // The only difference from isMobileNetwork is the isConnected check, so a cellular network
        // still being set up counts as mobile but not as mobile-connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected();
    }

    /**
     * "WIFI", "2G", "3G", "4G", "MOBILE" for another cellular type, or "NONE" when offline.
     */
    public static String getNetworkGeneration(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Checked first, so a network that is not connected, Wi-Fi or cellular, never reports a
        // generation.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Every non-Wi-Fi type reaches this switch, not only TYPE_MOBILE. getSubtype is a
        // TelephonyManager network type, so NETWORK_TYPE_LTE gives "4G", and an unknown or
        // unlisted subtype falls through to "MOBILE".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "MOBILE";
        }
    }
}
