/*
 * Callbacks reporting whether a property update succeeded, failed or hit a network error.
 */
package com.wd.wd_one_release.presenter

interface ICommonSetDataView {
    /**
     * 成功返回数据
     */
    fun getPropertyUpdateSuccess()
    fun getPropertyUpdateFail()
    /**
     * API错误返回
     */
    fun getNetworkError()
}
