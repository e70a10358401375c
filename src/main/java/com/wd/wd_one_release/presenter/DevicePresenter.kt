/*
 * Mediates between a device screen and ApiServer: request methods give the server this presenter
 * as the listener along with their arguments, and the IServerModelListener overrides relay each
 * success, failure or error straight to the IDeviceDataView. It covers fetching one device or the
 * list, sharing a device by name and account, listing and deleting shares, and loading all
 * properties for a list position.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.Server.ApiServer
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.ShareUserInfo

class DevicePresenter(view: IDeviceDataView) : IServerModelListener {
    private var view: IDeviceDataView? = null
    private var mServer: ApiServer? = null
    init {
        this.view = view
        mServer = ApiServer()
    }

    /**
     * 业务请求
     */
    override fun getDeviceSuccess(item: DeviceListInfo) {
        view?.getDeviceSuccess(item)
    }

    override fun getDeviceListSuccess(items: MutableList<DeviceListInfo>) {
        view?.getDeviceListSuccess(items)
    }

    override fun getDeviceShareSuccess(id: String) {
        view?.getDeviceShareSuccess(id)
    }

    override fun getDeviceShareFail() {
        view?.getDeviceShareFail()
    }

    override fun getDeviceShareListSuccess(items: MutableList<ShareUserInfo>) {
        view?.getDeviceShareListSuccess(items)
    }

    override fun getDeviceShareDeleteSuccess() {
        view?.getDeviceShareDeleteSuccess()
    }

    /**
     * API错误返回
     */
    override fun getNetworkError() {
        view?.getNetworkError()
    }

    override fun getTokenFail() {
        view?.getTokenFail()
    }

    /**
     * The position comes back unchanged alongside the items, letting the view tie them to the
     * index it passed to getPropertiesAll.
     */
    override fun getDevicePropertiesAllByPositionSuccess(
        items: MutableList<PropertieListInfo>,
        position: Int
    ) {
        view?.getDevicePropertiesAllByPositionSuccess(items, position)
    }

    override fun getDeviceNull() {
        view?.getDeviceNull()
    }

    /**
     * 方法请求
     */
    fun getDevice(){
        mServer?.getDevice(this)
    }

    fun getDeviceList(){
        mServer?.getDeviceList(this)
    }

    fun getDeviceShare(name: String, account: String){
        mServer?.getDeviceShare(this, name, account)
    }

    fun getDeviceShareList(){
        mServer?.getShareList(this)
    }

    /**
     * Named getDevideShareDelete, it calls the server's getShareDelete, and success comes back
     * through getDeviceShareDeleteSuccess.
     */
    fun getDevideShareDelete(id: String){
        mServer?.getShareDelete(this, id)
    }

    fun getPropertiesAll(id: String, position: Int){
        mServer?.getDevicePropertiesAllByPosition(this, id, position)
    }
}
