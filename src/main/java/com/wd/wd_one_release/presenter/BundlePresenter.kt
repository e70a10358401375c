/*
 * Connects a device-pairing screen to two model objects. Wi-Fi requests (status, scan start, scan
 * list, connect) go to an AylaApiServer, and bundle requests go to an ApiServer. Each request
 * passes this presenter along as the listener, so results come back through the
 * IServerModelListener overrides. Wi-Fi, bundle, check and network outcomes are forwarded to the
 * IBundleDataView given at construction, while the remaining callbacks call the interface's
 * default implementations. The presenter enforces no order between requests, so any sequencing is
 * left to the caller.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.Server.ApiServer
import com.wd.wd_one_release.Server.AylaApiServer
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.ShareUserInfo
import com.wd.wd_one_release.`object`.UserInfo
import com.wd.wd_one_release.`object`.WifiListInfo

/**
 * Every forwarding override uses view?. and so does nothing if the view is null.
 */
class BundlePresenter : IServerModelListener {//View => Presenter => Model
    private var view:IBundleDataView?=null//设置接口
    /**
     * Used only by the four Wi-Fi request methods; if the field were null, those methods would do
     * nothing instead of throwing.
     */
    private var mAylaServer:AylaApiServer?=AylaApiServer()
    /**
     * A separate ApiServer instance for the bundle requests; this class shares no state between
     * the two models.
     */
    private var mServer:ApiServer?=ApiServer()

    /**
     * The view is the only receiver of forwarded results, and nothing in this class sets it back
     * to null.
     */
    constructor(view: IBundleDataView) {
        this.view = view
    }

    /**
     * Callbacks this screen does not handle, such as this one, go to the interface default rather
     * than to the view, so a view method with the same name is never called by this presenter.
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

    //获取Wifi状态
    fun getStatus(){
        // Passing this presenter lets the model report back through the Wi-Fi status overrides
        // below.
        mAylaServer?.getStatus(this)
    }

    /**
     * The SSID string is forwarded unchanged; an empty value would be passed through as it is.
     */
    override fun getWifiStatusSuccess(connect_ssid: String) {
        view?.getWifiStatusSuccess(connect_ssid)
    }

    override fun getWifiStatusFail() {
        view?.getWifiStatusFail()
    }

    //开始扫描
    fun getWifiScanStart(){
        mAylaServer?.getWifiScanStart(this)
    }

    override fun getWifiScanStartSuccess() {
        view?.getWifiScanStartSuccess()
    }

    //获取Wifi列表
    fun getWifiScanList(){
        mAylaServer?.getWifiScanList(this)
    }

    /**
     * The whole WifiListInfo object reaches the view, and no filtering or sorting of networks
     * happens here.
     */
    override fun getWifiScanListSuccess(item: WifiListInfo) {
        view?.getWifiScanListSuccess(item)
    }

    override fun getWifiScanListFail() {
        view?.getWifiScanListFail()
    }

    //连接Wifi
    fun getWifiConnect(ssid: String, key: String){
        // ssid and key go to the model untouched, with no trimming or empty-key check in this
        // class.
        mAylaServer?.getWifiConnect(this,ssid,key)
    }

    override fun getWifiConnectSuccess() {
        view?.getWifiConnectSuccess()
    }

    override fun getWifiConnectFail() {
        view?.getWifiConnectFail()
    }

    override fun getWifiTestConnect() {
        view?.getWifiTestConnect()
    }

    fun getBundleDevice(){
        // Bundling goes through ApiServer rather than the Ayla model; the success override below
        // hands its id string straight to the view.
        mServer?.getBundleDevice(this)
    }

    override fun getBundleDeviceSuccess(id: String) {
        view?.getBundleDeviceSuccess(id)
    }

    fun getCheckBundleDevice(){
        mServer?.getCheckBundleDevice(this)
    }

    override fun getCheckBundleDeviceSuccess() {
        view?.getCheckBundleDeviceSuccess()
    }

    override fun getCheckBundleDeviceFail() {
        view?.getCheckBundleDeviceFail()
    }

    /**
     * If both models report through this one callback, the view cannot tell from it which request
     * failed.
     */
    override fun getNetworkError() {
        view?.getNetworkError()
    }

    /**
     * Kept separate from getCheckBundleDeviceFail, so the view can treat an error during the check
     * differently from a negative check result.
     */
    override fun getCheckError() {
        view?.getCheckError()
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

    override fun getPropertyUpdateSuccess() {
        super.getPropertyUpdateSuccess()
    }

    override fun getPropertyUpdateFail() {
        super.getPropertyUpdateFail()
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
}
