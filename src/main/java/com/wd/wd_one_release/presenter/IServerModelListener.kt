/*
 * Declares the callbacks through which server requests report their results back to a caller. The
 * callbacks cover sign-in and account actions, device listing and binding, device properties,
 * Wi-Fi scanning and connection, and device sharing. Every method has an empty default body. An
 * implementer therefore overrides only the results it handles, and any other callback does
 * nothing.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.ShareUserInfo
import com.wd.wd_one_release.`object`.UserInfo
import com.wd.wd_one_release.`object`.WifiListInfo

interface IServerModelListener {

    fun getSignInSuccess(data: UserInfo){}
    fun getSignInFail(){}
    fun getSignOutSuccess(){}
    fun getReigsterSuccess(){}
    fun getForgotPasswordSuccess(){}
    fun getForgotPasswordFail(){}
    fun getForgotUpdatePasswordSuccess(){}
    fun getForgotUpdatePasswordFail(){}
    fun getRegisterFail(){}
    fun getTokenFail(){}
    fun getCheckError(){}
    fun getUpdatePasswordSuccess(){}

    fun getDeviceTokenFail(){}
    fun getDeviceListSuccess(items: MutableList<DeviceListInfo>){}
    fun getDeviceNull(){}
    fun getDeviceSuccess(item: DeviceListInfo){}
    fun getBundleDeviceSuccess(id : String){}
    fun getDeviceDeleteSuccess(){}
    fun getDeviceDeleteFail(){}
    fun getUpdateDeviceNameSuccess(){}
    fun getDeviceResetSuccess(){}

    fun getCheckBundleDeviceSuccess(){}
    fun getCheckBundleDeviceFail(){}

    /**
     * One call delivers two separately grouped property lists, a unit setting string and a
     * standalone property entry, so the receiver gets the whole property set together.
     */
    fun getDevicePropertiesSuccess(data_SITUAT: MutableList<PropertieListInfo>,
                                   data_FAST: MutableList<PropertieListInfo>,
                                   unitSet: String,
                                   direct_set: PropertieListInfo){}
    fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>){}
    /**
     * Unlike getDevicePropertiesAllSuccess, this variant also carries an Int position alongside
     * the list.
     */
    fun getDevicePropertiesAllByPositionSuccess(items: MutableList<PropertieListInfo>, position: Int){}
    fun getDevicePropertiesAllFail(){}
    fun getScheduleDataSuccess(data: PropertieListInfo){}
    fun getPropertyUpdateSuccess(){}
    fun getPropertyUpdateFail(){}

    fun getWifiStatusSuccess(connect_ssid:String){}
    fun getWifiStatusFail(){}
    fun getWifiScanStartSuccess(){}
    fun getWifiScanListSuccess(item : WifiListInfo){}
    fun getWifiConnectSuccess(){}
    fun getWifiConnectFail(){}
    fun getWifiScanListFail(){}

    fun getDeviceShareDeleteSuccess(){}
    fun getDeviceShareListSuccess(items:  MutableList<ShareUserInfo>){}
    fun getDeviceShareFail(){}
    fun getDeviceShareSuccess(id:String){}

    fun getWifiTestConnect(){}
    fun getNetworkError(){}
}
