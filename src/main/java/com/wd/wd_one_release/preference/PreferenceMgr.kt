/*
 * Persists the app's user, device and connection settings as key–value pairs in one private
 * SharedPreferences file named "user", reached through a single shared instance. Each save method
 * opens its own editor and applies one key, except saveProperties, which hands back the
 * uncommitted editor, and clearData, which blanks a fixed set of keys in one batch. Getters read
 * with a per-key default that applies only when the key is absent. The properties near the top are
 * read-only views over some of the getters.
 */
package com.wd.wd_one_release.preference

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/**
 * Holds the Context passed to the first getInstance call for the life of the process; contexts
 * given to later calls are ignored.
 */
class PreferenceMgr private constructor(private val context: Context) {
    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: PreferenceMgr? = null

        fun getInstance(context: Context): PreferenceMgr {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = PreferenceMgr(context)
                    }
                }
            }
            // instance is only ever assigned and never cleared, so the !! cannot fail here.
            return instance!!
        }
    }

    /**
     * Opened on first use rather than at construction, so getInstance itself does no file work.
     */
    private val userPreference: SharedPreferences by lazy {
        context.getSharedPreferences("user", Context.MODE_PRIVATE)
    }

    /**
     * The getters below also as properties, the form most callers read them in.
     */
    val accessToken @JvmName("accessToken") get() = getAccessToken()
    val dsn @JvmName("dsn") get() = getDsn()
    val device @JvmName("device") get() = getDevice()
    val bundleDevice @JvmName("bundleDevice") get() = getBundleDevice()
    val deviceId @JvmName("deviceId") get() = getDeviceId()
    val bundleCode @JvmName("bundleCode") get() = getBundleCode()
    val account @JvmName("account") get() = getAccount()
    val rememberAccount @JvmName("rememberAccount") get() = getRememberAccount()
    val macAddress @JvmName("macAddress") get() = getMacAddress()
    val connectMode @JvmName("connectMode") get() = getConnectMode()
    /**
     * An Int flag, not a Boolean; clearData resets it to 0, the same as its default.
     */
    val isConnecting @JvmName("isConnecting") get() = getIsConnecting()
    /**
     * Backed by the "isOverCount" key, not a key named after the property.
     */
    val waterCount @JvmName("waterCount") get() = getWaterCount()
    val waterTip @JvmName("waterTip") get() = getWaterTip()

    fun saveAccessToken(token: String) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // following get sees the new value even before the file is written.
        userPreference.edit()
            .putString("token", token)
            .apply()
    }

    fun getAccessToken(): String? {
        // A missing key yields "" rather than null.
        return userPreference.getString("token", "")
    }

    fun saveDsn(dsn: String) {
        userPreference.edit()
            .putString("dsn", dsn)
            .apply()
    }

    fun getDsn(): String? {
        return userPreference.getString("dsn", "")
    }

    fun saveDevice(device: String) {
        userPreference.edit()
            .putString("device", device)
            .apply()
    }

    fun getDevice(): String? {
        return userPreference.getString("device", "")
    }

    fun saveBundleDevice(bundleDevice: String) {
        userPreference.edit()
            .putString("bundleDevice", bundleDevice)
            .apply()
    }

    fun getBundleDevice(): String? {
        return userPreference.getString("bundleDevice", "")
    }

    /**
     * The key "device_Id" must stay spelled the same as in getDeviceId and clearData, or the read
     * and the reset miss the stored value.
     */
    fun saveDeviceId(device_Id: String) {
        userPreference.edit()
            .putString("device_Id", device_Id)
            .apply()
    }

    fun getDeviceId(): String? {
        return userPreference.getString("device_Id", "")
    }

    fun saveBundleCode(bundleCode: String) {
        userPreference.edit()
            .putString("bundleCode", bundleCode)
            .apply()
    }

    fun getBundleCode(): String? {
        return userPreference.getString("bundleCode", "")
    }

    fun saveAccount(account: String) {
        userPreference.edit()
            .putString("account", account)
            .apply()
    }

    fun getAccount(): String? {
        return userPreference.getString("account", "")
    }

    fun saveSSID(ssid: String) {
        userPreference.edit()
            .putString("ssid", ssid)
            .apply()
    }

    fun getSSID(): String? {
        return userPreference.getString("ssid", "")
    }

    fun saveOldSSID(oldSSID: String) {
        userPreference.edit()
            .putString("oldSSID", oldSSID)
            .apply()
    }

    fun getOldSSID(): String? {
        return userPreference.getString("oldSSID", "")
    }

    // Returns the editor without applying; the caller commits the change
    fun saveProperties(properties: String): SharedPreferences.Editor {
        // Until the caller applies or commits this editor, getProperties still returns the
        // previous value.
        return userPreference.edit().putString("properties", properties)
    }

    fun getProperties(): String? {
        return userPreference.getString("properties", "")
    }

    /**
     * Keys are overwritten with ""/0 rather than removed, so getters then return the stored blank
     * instead of their own defaults. For example, getWaterCount() gives "" rather than "0/0". The
     * token, account, rememberAccount, address and both tip flags survive this call.
     */
    fun clearData() {
        // All twelve writes go through one editor, so they are applied together rather than one by
        // one.
        userPreference.edit()
            .putString("dsn", "")
            .putString("device", "")
            .putString("bundleDevice", "")
            .putString("device_Id", "")
            .putString("bundleCode", "")
            .putString("ssid", "")
            .putString("oldSSID", "")
            .putString("properties", "")
            .putString("isOverCount", "")
            .putString("isDateline", "")
            .putInt("connecting", 0)
            .putInt("connect_mode", 0)
            .apply()
    }

    fun saveRememberAccount(account: String) {
        userPreference.edit()
            .putString("rememberAccount", account)
            .apply()
    }

    fun getRememberAccount(): String? {
        return userPreference.getString("rememberAccount", "")
    }

    fun saveMacAddress(address: String) {
        userPreference.edit()
            .putString("address", address)
            .apply()
    }

    fun getMacAddress(): String? {
        return userPreference.getString("address", "")
    }

    fun saveConnectMode(mode: Int) {
        userPreference.edit()
            .putInt("connect_mode", mode)
            .apply()
    }

    fun getConnectMode(): Int {
        // A stored 0 and a missing key read the same, so callers cannot tell a cleared mode from
        // one never set.
        return userPreference.getInt("connect_mode", 0)
    }

    fun saveIsConnecting(connecting: Int) {
        userPreference.edit()
            .putInt("connecting", connecting)
            .apply()
    }

    fun getIsConnecting(): Int {
        return userPreference.getInt("connecting", 0)
    }

    fun saveWaterCount(waterCount: String) {
        userPreference.edit()
            .putString("isOverCount", waterCount)
            .apply()
    }

    fun getWaterCount(): String? {
        return userPreference.getString("isOverCount", "0/0")
    }

    /**
     * Writes the "isDateline" key, which clearData blanks to "".
     */
    fun saveDateline(dateline: String) {
        userPreference.edit()
            .putString("isDateline", dateline)
            .apply()
    }

    fun getDateline(): String? {
        // The "0" default applies only to a missing key; after clearData this returns "" instead.
        return userPreference.getString("isDateline", "0")
    }

    fun saveWaterTip(shownAt: String) {
        userPreference.edit()
            .putString("is_show_today", shownAt)
            .apply()
    }

    fun getWaterTip(): String? {
        return userPreference.getString("is_show_today", "")
    }

    fun saveWaterDateLineTip(shownAt: String) {
        userPreference.edit()
            .putString("is_show_date_line_today", shownAt)
            .apply()
    }

    fun getWaterDateLineTip(): String? {
        return userPreference.getString("is_show_date_line_today", "")
    }
}
