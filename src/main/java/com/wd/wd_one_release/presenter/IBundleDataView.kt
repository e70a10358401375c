/*
 * Callbacks a screen implements to follow device binding and Wi-Fi setup: binding and its check,
 * Wi-Fi status, scanning, scan results and connecting, most paired with a failure callback.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.`object`.WifiListInfo

interface IBundleDataView {

    /**
     * 成功返回数据
     */
    fun getBundleDeviceSuccess(id: String)
    fun getWifiStatusSuccess(connect_ssid: String)
    fun getCheckBundleDeviceSuccess()
    fun getWifiScanStartSuccess()
    fun getWifiScanListSuccess(item: WifiListInfo)
    fun getWifiConnectSuccess()
    fun getWifiTestConnect()

    /**
     * API错误返回
     */
    fun getNetworkError()
    /**
     * 逻辑错误返回
     */
    fun getCheckError()
    fun getCheckBundleDeviceFail()
    fun getWifiConnectFail()
    fun getWifiStatusFail()
    fun getWifiScanListFail()
}
