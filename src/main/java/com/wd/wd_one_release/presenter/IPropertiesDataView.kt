/*
 * Callbacks a properties screen implements to receive device properties, either split into two
 * lists with a unit string and one direct-set entry, or as a single full list.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.`object`.PropertieListInfo

interface IPropertiesDataView {

    /**
     * 成功返回数据
     */
    fun getDevicePropertiesSuccess(
        data_SITUAT: MutableList<PropertieListInfo>,
        data_FAST: MutableList<PropertieListInfo>,
        unitSet: String,
        direct_set: PropertieListInfo
    )

    fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>)
    fun getDevicePropertiesAllFail()

    /**
     * API错误返回
     */
    fun getNetworkError()

    /**
     * 逻辑错误返回
     */
    fun getDeviceTokenFail()

}
