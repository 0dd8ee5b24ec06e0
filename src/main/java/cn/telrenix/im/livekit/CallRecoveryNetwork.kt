/*
 * Checks that the active network offers internet access and that Android has validated it.
 */
package cn.telrenix.im.livekit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

fun hasValidatedCallNetwork(context: Context): Boolean {
    // A missing connectivity service or no active network both give false.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
