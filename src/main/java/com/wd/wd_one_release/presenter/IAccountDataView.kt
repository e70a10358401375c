/*
 * Callbacks an account screen implements to learn the outcome of sign-in, sign-out, registration
 * and password flows, with separate success and failure methods and one network-error method.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.`object`.UserInfo

 interface IAccountDataView {

    /**
     * 成功返回数据
     */
    fun getSignInSuccess(data: UserInfo)

    fun getSignOutSuccess()

    fun getReigsterSuccess()

    fun getForgotPasswordSuccess()

    fun getForgotPasswordFail()

    fun getUpdatePasswordSuccess()

    fun getForgotUpdatePasswordSuccess()

    fun getForgotUpdatePasswordFail()

    /**
     * API错误返回
     */
    fun getNetworkError()
    /**
     * 逻辑错误返回
     */
    fun getSignInFail()
    fun getRegisterFail()
}
