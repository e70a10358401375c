/*
 * Asks ApiServer for schedule data by id, passing itself as the listener, and forwards the success
 * and network-error callbacks to the view it was given.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.Server.ApiServer
import com.wd.wd_one_release.`object`.PropertieListInfo

/**
 * Forwards ApiServer callbacks to the view.
 */
class SchedulePresenter(view: IScheduleDataView) : IServerModelListener {
    private var view: IScheduleDataView? = view
    private var mServer: ApiServer? = ApiServer()

    fun getScheduleData(id: String) {
        mServer?.getScheduleData(this, id)
    }

    override fun getScheduleDataSuccess(data: PropertieListInfo) {
        view?.getScheduleDataSuccess(data)
    }
    override fun getNetworkError() {
        view?.getNetworkError()
    }
}
