/*
 * Names the transport of the active network by checking capabilities in a fixed order, wifi before
 * cellular before ethernet. A network that reports more than one transport is named by the first
 * match. A missing ConnectivityManager, no active network or no capabilities all give "none".
 */
package com.chat.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class WKNetUtil {
    private WKNetUtil() {
    }

    /** "wifi", "cellular", "ethernet", "unknown" for another transport, or "none" without a network. */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        // Capabilities may be null for a network that has just gone away, which is reported as
        // "none".
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null) return "none";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "unknown";
    }
}
