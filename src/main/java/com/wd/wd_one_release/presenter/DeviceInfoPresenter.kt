/*
 * Connects a device-detail screen to ApiServer: each request method hands the server this
 * presenter as its IServerModelListener, and each listener override passes the result unchanged to
 * the IDeviceInfoDataView given at construction. The presenter holds no data of its own, so
 * results reach the view in whatever order the server reports them.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.Server.ApiServer
import com.wd.wd_one_release.`object`.DeviceListInfo
import org.json.JSONException

class DeviceInfoPresenter(view: IDeviceInfoDataView) : IServerModelListener {
    private var view: IDeviceInfoDataView? = null
    private var mServer: ApiServer? = null
    /**
     * Both fields are filled here and not reassigned in this class, so the null-safe calls below
     * always reach their targets.
     */
    init {
        this.view = view
        mServer = ApiServer()
    }

    /**
     * 业务请求
     */
    override fun getDeviceDeleteSuccess() {
        view?.getDeviceDeleteSuccess()
    }

    override fun getDeviceDeleteFail() {
        view?.getDeviceDeleteFail()
    }

    override fun getUpdateDeviceNameSuccess() {
        view?.getUpdateDeviceNameSuccess()
    }

    override fun getDeviceResetSuccess() {
        view?.getDeviceResetSuccess()
    }

    /**
     * 获取设备列表成功
     */
    override fun getDeviceListSuccess(items: MutableList<DeviceListInfo>) {
        view?.getDeviceListSuccess(items)
    }

    fun getDeviceDelete(id: String){
        mServer?.getDeviceDelete(this,id)
    }

    @Throws(JSONException::class)
    fun getDeviceReset(id: String){
        mServer?.getDeviceReset(this,id)
    }

    fun getUpdateDeviceName(product_name: String){
        mServer?.getUpdateDeviceName(this,product_name)
    }

    fun getDeviceList(){
        mServer?.getDeviceList(this)
    }
}
