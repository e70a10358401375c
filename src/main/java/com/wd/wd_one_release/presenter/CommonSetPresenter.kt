/*
 * Lets a settings screen write a single device property. getPropertyUpdate sends a key and value
 * to an ApiServer, with this presenter as the listener. The update success, update failure and
 * network-error callbacks are forwarded to the ICommonSetDataView given at construction. Every
 * other IServerModelListener callback calls the interface's default implementation, so the view
 * hears nothing of those from this presenter. The only state is the view and one ApiServer created
 * with the presenter.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.Server.ApiServer
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.ShareUserInfo
import com.wd.wd_one_release.`object`.UserInfo
import com.wd.wd_one_release.`object`.WifiListInfo

/**
 * Implements the full listener interface so it can be handed to ApiServer, but only three
 * overrides reach the view.
 */
class CommonSetPresenter: IServerModelListener {//View => Presenter => Model
    private var view:ICommonSetDataView?=null//设置接口
    /**
     * Each presenter creates its own ApiServer; if the field were null, getPropertyUpdate would do
     * nothing instead of throwing.
     */
    private var mServer:ApiServer?=ApiServer()

    /**
     * Stored for forwarding, and nothing in this class sets it back to null.
     */
    constructor(view: ICommonSetDataView) {
        this.view = view
    }

    /**
     * The Wi-Fi, bundle, account and device-list callbacks in this class all defer to the
     * interface default. To surface one of them, replace its super call with a view?. call,
     * provided ICommonSetDataView declares that method.
     */
    override fun getTokenFail() {
        super.getTokenFail()
    }

    override fun getReigsterSuccess() {
        super.getReigsterSuccess()
    }

    override fun getRegisterFail() {
        super.getRegisterFail()
    }

    override fun getWifiStatusSuccess(connect_ssid: String) {
        super.getWifiStatusSuccess(connect_ssid)
    }

    override fun getWifiStatusFail() {
        super.getWifiStatusFail()
    }

    override fun getWifiScanStartSuccess() {
        super.getWifiScanStartSuccess()
    }

    override fun getWifiScanListSuccess(item: WifiListInfo) {
        super.getWifiScanListSuccess(item)
    }

    override fun getWifiScanListFail() {
        super.getWifiScanListFail()
    }

    override fun getWifiConnectSuccess() {
        super.getWifiConnectSuccess()
    }

    override fun getWifiConnectFail() {
        super.getWifiConnectFail()
    }

    override fun getWifiTestConnect() {
        super.getWifiTestConnect()
    }

    override fun getBundleDeviceSuccess(id: String) {
        super.getBundleDeviceSuccess(id)
    }

    override fun getCheckBundleDeviceSuccess() {
        super.getCheckBundleDeviceSuccess()
    }

    override fun getCheckBundleDeviceFail() {
        super.getCheckBundleDeviceFail()
    }

    override fun getCheckError() {
        super.getCheckError()
    }

    /**
     * The success callback carries no key or value, so the view must remember what it sent if it
     * needs those values afterwards.
     */
    override fun getPropertyUpdateSuccess() {
        view?.getPropertyUpdateSuccess()
    }

    /**
     * Failure carries no key either, so with several updates in flight the view cannot tell from
     * this callback which one failed.
     */
    override fun getPropertyUpdateFail() {
        view?.getPropertyUpdateFail()
    }

    override fun getDeviceDeleteSuccess() {
        super.getDeviceDeleteSuccess()
    }

    override fun getDeviceDeleteFail() {
        super.getDeviceDeleteFail()
    }

    override fun getUpdateDeviceNameSuccess() {
        super.getUpdateDeviceNameSuccess()
    }

    override fun getDeviceResetSuccess() {
        super.getDeviceResetSuccess()
    }

    override fun getDeviceListSuccess(items: MutableList<DeviceListInfo>) {
        super.getDeviceListSuccess(items)
    }

    override fun getDevicePropertiesSuccess(
            data_SITUAT: MutableList<PropertieListInfo>,
            data_FAST: MutableList<PropertieListInfo>,
            unitSet: String,
            direct_set: PropertieListInfo
    ) {
        super.getDevicePropertiesSuccess(data_SITUAT, data_FAST, unitSet, direct_set)
    }

    override fun getDevicePropertiesAllByPositionSuccess(items: MutableList<PropertieListInfo>, position: Int) {
        super.getDevicePropertiesAllByPositionSuccess(items, position)
    }

    override fun getDevicePropertiesAllFail() {
        super.getDevicePropertiesAllFail()
    }

    override fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>) {
        super.getDevicePropertiesAllSuccess(items)
    }

    override fun getForgotPasswordSuccess() {
        super.getForgotPasswordSuccess()
    }

    override fun getForgotPasswordFail() {
        super.getForgotPasswordFail()
    }

    override fun getForgotUpdatePasswordSuccess() {
        super.getForgotUpdatePasswordSuccess()
    }

    override fun getForgotUpdatePasswordFail() {
        super.getForgotUpdatePasswordFail()
    }

    override fun getDeviceShareListSuccess(items: MutableList<ShareUserInfo>) {
        super.getDeviceShareListSuccess(items)
    }

    override fun getDeviceShareDeleteSuccess() {
        super.getDeviceShareDeleteSuccess()
    }

    override fun getScheduleDataSuccess(data: PropertieListInfo) {
        super.getScheduleDataSuccess(data)
    }

    override fun getDeviceSuccess(item: DeviceListInfo) {
        super.getDeviceSuccess(item)
    }

    override fun getDeviceNull() {
        super.getDeviceNull()
    }

    override fun getDeviceShareSuccess(id: String) {
        super.getDeviceShareSuccess(id)
    }

    override fun getDeviceShareFail() {
        super.getDeviceShareFail()
    }

    override fun getDeviceTokenFail() {
        super.getDeviceTokenFail()
    }

    override fun getUpdatePasswordSuccess() {
        super.getUpdatePasswordSuccess()
    }

    override fun getSignInFail() {
        super.getSignInFail()
    }

    override fun getSignInSuccess(data: UserInfo) {
        super.getSignInSuccess(data)
    }

    override fun getSignOutSuccess() {
        super.getSignOutSuccess()
    }

    /**
     * A request that fails at the network level may reach the view here rather than through
     * getPropertyUpdateFail, so the view should handle both.
     */
    override fun getNetworkError() {
        view?.getNetworkError()
    }

    /**
     * key and value are passed through as strings with no conversion and no empty check; for
     * example, an empty value is sent to the model as it is.
     */
    fun getPropertyUpdate(key: String, value: String){
        mServer?.getPropertyUpdate(this, key, value)
    }
}
