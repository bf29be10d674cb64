/*
 * Reports network state in two ways. One method asks the Android connectivity service whether an
 * active network is usable. The other walks the interfaces that are up and not loopback to pick an
 * IP address of the requested family. Failures give false or an empty string rather than an
 * exception.
 */
package com.obvalin.utility

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.LinkedList

object NetworkUtils {

    @JvmStatic
    fun isDeviceOnline(context: Context): Boolean {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = cm.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable && activeNetworkInfo.isConnected
        } catch (e: Exception) {
            Log.v("Utils: Internet Connectivity", e.toString())
            return false
        }
    }

    fun getIPAddress(useIPv4: Boolean): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            // addFirst reverses the enumeration order, so addresses from the last-enumerated
            // interface are tried first.
            val addrs = LinkedList<InetAddress>()
            while (interfaces.hasMoreElements()) {
                val intf = interfaces.nextElement()
                if (intf.isUp && !intf.isLoopback) {
                    val inetAddresses = intf.inetAddresses
                    while (inetAddresses.hasMoreElements()) {
                        addrs.addFirst(inetAddresses.nextElement())
                    }
                }
            }
            for (addr in addrs) {
                if (!addr.isLoopbackAddress) {
                    val sAddr = addr.hostAddress
                    val isIPv4 = sAddr.indexOf(':') < 0
                    if (useIPv4) {
                        if (isIPv4)
                            return sAddr
                    } else {
                        if (!isIPv4) {
                            val delimiter = sAddr.indexOf('%') // drop ip6 zone suffix
                            // For "fe80::1%wlan0" the zone after '%' is cut, giving "FE80::1".
                            return if (delimiter < 0) sAddr.uppercase() else sAddr.substring(0, delimiter).uppercase()
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }

        // Reached when no address of the requested family exists or when enumeration threw.
        return ""
    }

}
