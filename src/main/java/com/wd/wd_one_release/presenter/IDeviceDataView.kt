/*
 * Callbacks DevicePresenter forwards to a device screen: single-device and list results, sharing
 * and share-list outcomes, per-position property lists, and network, token and logic failures.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.ShareUserInfo

interface IDeviceDataView {

    /**
     * 成功返回数据
     */
    fun getDeviceSuccess(item: DeviceListInfo)
    fun getDeviceListSuccess(items: MutableList<DeviceListInfo>)
    fun getDeviceShareSuccess(id: String)
    fun getDeviceShareListSuccess(items: MutableList<ShareUserInfo>)
    fun getDeviceShareDeleteSuccess()
    fun getDevicePropertiesAllByPositionSuccess(items: MutableList<PropertieListInfo>, position: Int)

    /**
     * API错误返回
     */
    fun getNetworkError()
    fun getTokenFail()

    /**
     * 逻辑错误返回
     */
    fun getDeviceShareFail()
    /**
     * Relayed by DevicePresenter from its listener override of the same name, and carries no data.
     */
    fun getDeviceNull()

}
