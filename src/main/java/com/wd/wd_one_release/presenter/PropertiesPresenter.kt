/*
 * Connects a properties screen to ApiServer by starting property requests with itself as the
 * listener. It passes the resulting success, failure, token and network callbacks unchanged to the
 * view. Callbacks it doesn't override keep the interface's empty defaults, so those results go
 * nowhere.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.Server.ApiServer
import com.wd.wd_one_release.`object`.PropertieListInfo

class PropertiesPresenter(view: IPropertiesDataView) : IServerModelListener {

    /**
     * Because of the safe calls on this nullable reference, each forwarded callback is skipped
     * whenever it is null.
     */
    private var view: IPropertiesDataView? = view
    private var mServer: ApiServer? = ApiServer()

    fun getProperties() {
        mServer?.getDeviceProperties(this)
    }

    /**
     * Passes the id to ApiServer without any check, with this presenter as the listener.
     */
    fun getPropertiesAll(id: String){
        mServer?.getDevicePropertiesAll(this, id)
    }

    override fun getDevicePropertiesSuccess(data_SITUAT: MutableList<PropertieListInfo>,
                                            data_FAST: MutableList<PropertieListInfo>,
                                            unitSet: String,
                                            direct_set: PropertieListInfo) {
        view?.getDevicePropertiesSuccess(data_SITUAT,
                                            data_FAST,
                                            unitSet,
                                            direct_set)
    }

    override fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>) {
        view?.getDevicePropertiesAllSuccess(items)
    }

    override fun getDevicePropertiesAllFail() {
        view?.getDevicePropertiesAllFail()
    }

    override fun getDeviceTokenFail() {
        view?.getDeviceTokenFail()
    }

    override fun getNetworkError() {
        view?.getNetworkError()
    }
}
