/*
 * Connects an account screen to ApiServer: each request method forwards to the server with this
 * presenter as the listener, and the server's result callbacks arrive through the
 * IServerModelListener overrides, which pass them on to the view unchanged.
 */
package com.wd.wd_one_release.presenter

import com.wd.wd_one_release.Server.ApiServer
import com.wd.wd_one_release.`object`.UserInfo

class AccountPresenter(view: IAccountDataView) : IServerModelListener {
    /**
     * Nullable holders; a null view drops every callback and a null server turns every request
     * into a no-op, with nothing reported.
     */
    private var view: IAccountDataView? = view
    private var mServer: ApiServer? = ApiServer()
    /**
     * Hands the signed-in UserInfo to the view as received; no state is kept here.
     */
    override fun getSignInSuccess(data: UserInfo) {
        view?.let { it.getSignInSuccess(data) }
    }

    override fun getSignInFail() {
        view?.let { it.getSignInFail() }
    }

    override fun getRegisterFail() {
        view?.let { it.getRegisterFail() }
    }

    override fun getReigsterSuccess() {
        view?.let { it.getReigsterSuccess() }
    }

    override fun getForgotPasswordFail() {
        view?.let { it.getForgotPasswordFail() }
    }

    override fun getForgotPasswordSuccess() {
        view?.let { it.getForgotPasswordSuccess() }
    }

    override fun getSignOutSuccess() {
        view?.let { it.getSignOutSuccess() }
    }

    override fun getUpdatePasswordSuccess() {
        view?.let { it.getUpdatePasswordSuccess() }
    }

    override fun getForgotUpdatePasswordSuccess() {
        view?.let { it.getForgotUpdatePasswordSuccess() }
    }

    override fun getForgotUpdatePasswordFail() {
        view?.let { it.getForgotUpdatePasswordFail() }
    }

    override fun getNetworkError() {
        view?.let { it.getNetworkError() }
    }

    fun getSignIn(
        email: String,
        password: String
    ) {
        // Passes this presenter so the server's reply comes back through the overrides above.
        mServer?.let { it.getSignIn(this, email, password) }
    }

    fun getRegister(
        email: String,
        password: String
    ) {
        mServer?.let { it.getRegister(this, email, password) }
    }

    fun getForgotPassword(email: String) {
        mServer?.let { it.getForgotPassword(this, email) }
    }

    fun getUpdatePassword(email: String) {
        mServer?.let { it.getUpdatePassword(this, email) }
    }

    fun getSignOut() {
        mServer?.let { it.getSignOut(this) }
    }

    fun getForgotUpdatePassword(
        password_token: String,
        password: String,
        confirm_password: String
    ) {
        // Arguments go through in order; password and confirm_password are not compared here.
        mServer?.let { it.getForgotUpdatePassword(this, password_token, password, confirm_password) }
    }
}
