/*
 * Connects by building a WifiConfiguration, adding it to the system and switching to it. It keeps
 * the returned network id so that forgotWifi can later remove just that network.
 */
package com.wd.wd_one_release.wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

/**
 * Joins a Wi-Fi network by name on Android versions before Q (from Q on the app asks for the
 * network through a WifiNetworkSpecifier instead), and forgets the one it joined last.
 */
@Suppress("DEPRECATION")
class WifiAutoConnectManager(private val wifiManager: WifiManager, private val context: Context) {

    enum class WifiCipherType {
        WIFICIPHER_NOPASS
    }

    /** The network this manager added last; -1 when none. */
    private var networkId = -1

    fun connect(ssid: String, password: String, type: WifiCipherType) {
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
        val config = WifiConfiguration()
        // WifiConfiguration wants the name quoted; WifiInfo.ssid already comes quoted.
        config.SSID = if (ssid.startsWith("\"")) ssid else "\"" + ssid + "\""
        if (type == WifiCipherType.WIFICIPHER_NOPASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        }
        // addNetwork returns -1 when the system refuses the configuration; enableNetwork then has
        // no network to switch to, and forgotWifi does nothing.
        networkId = wifiManager.addNetwork(config)
        // true disables the other saved networks so the device moves to this one; reconnect then
        // starts the attempt.
        wifiManager.enableNetwork(networkId, true)
        wifiManager.reconnect()
    }

    fun forgotWifi() {
        if (networkId != -1) {
            wifiManager.removeNetwork(networkId)
            // Reset so that a second call does not remove an id the system may have handed out
            // again.
            networkId = -1
        }
    }
}
