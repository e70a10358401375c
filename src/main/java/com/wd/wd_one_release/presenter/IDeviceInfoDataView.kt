/*
 * Callbacks DeviceInfoPresenter forwards to a device-detail screen for delete, rename, reset and
 * device-list results.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.`object`.DeviceListInfo

interface IDeviceInfoDataView {

    /**
     * 成功返回数据
     */
    fun getDeviceDeleteSuccess()
    fun getDeviceListSuccess(items: MutableList<DeviceListInfo>)
    /**
     * Reports a failed delete.
     */
    fun getDeviceDeleteFail()
    fun getUpdateDeviceNameSuccess()
    fun getDeviceResetSuccess()
}
