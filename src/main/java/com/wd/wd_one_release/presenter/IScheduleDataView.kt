/*
 * Callbacks a view implements to receive schedule data or network errors.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.`object`.PropertieListInfo

interface IScheduleDataView {
    fun getScheduleDataSuccess(data: PropertieListInfo)
    fun getNetworkError()
}
