/*
 * Reads the device's current Wi-Fi IPv4 address and network name through Android system services,
 * returning an empty string when either is unavailable.
 */
package vn.garrifen.ktvremote.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

class NetworkHelper {

    fun getWifiIpAddress(context: Context): String {
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifiManager.dhcpInfo
        return if (dhcp != null) formatIpAddress(dhcp.ipAddress) else ""
    }

    fun getWifiSsid(context: Context): String {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (networkInfo.isConnected) {
            val wifiMgr = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiMgr.connectionInfo?.run {
                var ssid = ssid
                // A quoted SSID has its outer quotes removed, so "Home" in quotes becomes Home;
                // the length check leaves a bare pair of quotes untouched.
                if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")
                    && ssid.length > 2)
                    ssid = ssid.substring(1, ssid.length - 1)
                return ssid
            }
        }
        return ""
    }

    /**
     * The lowest byte is printed first, so 0x0100A8C0 gives 192.168.0.1.
     */
    fun formatIpAddress(ip: Int): String {
        return (ip and 0xFF).toString() + "." + (ip shr 8 and 0xFF) +
                "." + (ip shr 16 and 0xFF) + "." + (ip shr 24 and 0xFF)
    }
}
