/*
 * Builds each cloud request with OkHttp. A public method fills a JSON body or a URL, mostly with
 * values read from PreferenceMgr, and passes the builder to send(). send() adds the JSON Accept
 * header and the saved token, then queues the call with a Callback built around the caller's
 * listener. The URL bases come from system properties, body() wraps each JSON object under its
 * resource name, and nothing here waits for or reads a reply.
 */
package com.wd.wd_one_release.Server

import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.thisApp
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Sends requests to the cloud: the user service (sign-in, accounts, passwords) and the device
 * service (devices, properties, datapoints, shares). Each call is queued, and its callback runs on
 * an OkHttp worker thread, not the main thread.
 */
class ApiServer {
    /**
     * One client serves every call from this instance, so connections are reused.
     */
    private val okHttpClient = OkHttpClient()

    /**
     * This is a getter, not a stored value: the token, DSN and device id are read afresh on every
     * call. A sign-in or a binding that changes them therefore takes effect on the next request.
     */
    private val preference get() = PreferenceMgr.getInstance(thisApp.getInstance())

    /**
     * 登入
     * */
    fun getSignIn(listener: IServerModelListener? = null, email: String, password: String) {
        // The body sent is
        // {"user":{"email":…,"password":…,"application":{"app_id":…,"app_secret":…}}}.
        val user = JSONObject().put("email", email).put("password", password).put("application", application())
        send(Request.Builder().url("$USER_URL/users/sign_in.json").post(body("user", user)), GetSignInCallback(listener))
    }

    /**
     * 註冊; the service also needs a first and last name, which the app takes from the e-mail
     * */
    fun getRegister(listener: IServerModelListener? = null, email: String, password: String) {
        val name = email.substringBefore("@")
        val user = JSONObject().put("email", email).put("password", password)
                .put("firstname", name).put("lastname", name).put("application", application())
        send(Request.Builder().url("$USER_URL/users.json").post(body("user", user)), GetRegisterCallback(listener))
    }

    /**
     * 忘記密碼: the service mails a reset code
     * */
    fun getForgotPassword(listener: IServerModelListener? = null, email: String) {
        send(passwordMail(email), GetForgotPasswordCallback(listener))
    }

    /**
     * 修改密碼: the same mail as a forgotten password, its code is then typed in
     * */
    fun getUpdatePassword(listener: IServerModelListener? = null, email: String) {
        send(passwordMail(email), UpdatePasswordCallback(listener))
    }

    fun getSignOut(listener: IServerModelListener? = null) {
        // The token goes in the body as well as in the Authorization header that send() adds.
        val user = JSONObject().put("access_token", preference.getAccessToken())
        send(Request.Builder().url("$USER_URL/users/sign_out.json").post(body("user", user)), GetSignOutCallback(listener))
    }

    fun getForgotUpdatePassword(listener: IServerModelListener? = null, token: String, password: String, confirm: String) {
        val user = JSONObject().put("reset_password_token", token).put("password", password)
                .put("password_confirmation", confirm)
        // Uses the same path as the reset mail in passwordMail, but with PUT instead of POST, and
        // carries the mailed token and the new password twice.
        send(Request.Builder().url("$USER_URL/users/password.json").put(body("user", user)), GetForgotUpdatePasswordCallback(listener))
    }

    /**
     * 綁定設備: the DSN that the device reported
     * */
    fun getBundleDevice(listener: IServerModelListener? = null) {
        val device = JSONObject().put("dsn", preference.getDsn())
        send(Request.Builder().url("$DEVICE_URL/apiv1/devices.json").post(body("device", device)), BundleDeviceCallback(listener))
    }

    fun getCheckBundleDevice(listener: IServerModelListener? = null) {
        // The DSN is added as an encoded dsn= query parameter. If the configured device URL cannot
        // be parsed, parse returns null and the !! throws here.
        val url = HttpUrl.parse("$DEVICE_URL/apiv1/devices/register.json")!!.newBuilder()
                .addQueryParameter("dsn", preference.getDsn()).build()
        send(Request.Builder().url(url).get(), CheckBundleDeviceCallback(listener))
    }

    fun getPropertyUpdate(listener: IServerModelListener? = null, key: String, value: String) {
        val datapoint = JSONObject().put("value", value)
        // The property key goes into the path as given, and the value is always sent as a JSON
        // string under datapoint.
        send(Request.Builder().url("$DEVICE_URL/apiv1/properties/$key/datapoints.json").post(body("datapoint", datapoint)),
                GetPropertyUpdateCallback(listener))
    }

    fun getDevice(listener: IServerModelListener? = null) {
        send(Request.Builder().url("$DEVICE_URL/apiv1/devices/${preference.getDeviceId()}.json").get(), DeviceCallback(listener))
    }

    fun getDeviceList(listener: IServerModelListener? = null) {
        send(Request.Builder().url("$DEVICE_URL/apiv1/devices.json").get(), DeviceListCallback(listener))
    }

    /**
     * 分享設備; the name stays on the phone
     * */
    fun getDeviceShare(listener: IServerModelListener? = null, name: String, account: String) {
        // The share always grants write access to the device resource named by the saved DSN.
        val share = JSONObject().put("user_email", account).put("resource_name", "device")
                .put("resource_id", preference.getDsn()).put("operation", "write")
        send(Request.Builder().url("$DEVICE_URL/apiv1/users/shares.json").post(body("share", share)), GetDeviceShareCallback(listener))
    }

    fun getShareList(listener: IServerModelListener? = null) {
        send(Request.Builder().url("$DEVICE_URL/apiv1/users/shares.json").get(), GetShareListCallback(listener))
    }

    fun getShareDelete(listener: IServerModelListener? = null, id: String) {
        send(Request.Builder().url("$DEVICE_URL/apiv1/users/shares/$id.json").delete(), GetShareDeleteCallback(listener))
    }

    /**
     * These four methods send the same GET of a device's properties and differ only in the
     * callback that reads the reply; this one also hands position to its callback.
     */
    fun getDevicePropertiesAllByPosition(listener: IServerModelListener? = null, id: String, position: Int) {
        send(properties(id), DevicePropertiesAllByPositionCallback(listener, position))
    }

    fun getDeviceProperties(listener: IServerModelListener? = null) {
        send(properties(preference.getDeviceId()), DevicePropertiesCallback(listener))
    }

    fun getDevicePropertiesAll(listener: IServerModelListener? = null, id: String) {
        send(properties(id), DevicePropertiesAllCallback(listener))
    }

    fun getScheduleData(listener: IServerModelListener? = null, id: String) {
        send(properties(id), GetScheduleDataCallback(listener))
    }

    fun getDeviceDelete(listener: IServerModelListener? = null, id: String) {
        send(Request.Builder().url("$DEVICE_URL/apiv1/devices/$id.json").delete(), DeviceDeleteCallback(listener))
    }

    fun getDeviceReset(listener: IServerModelListener? = null, id: String) {
        // The reset is a PUT whose body is the empty object {"device":{}}.
        send(Request.Builder().url("$DEVICE_URL/apiv1/devices/$id/reset.json").put(body("device", JSONObject())),
                DeviceResetCallback(listener))
    }

    fun getUpdateDeviceName(listener: IServerModelListener? = null, product_name: String) {
        val device = JSONObject().put("product_name", product_name)
        send(Request.Builder().url("$DEVICE_URL/apiv1/devices/${preference.getDeviceId()}.json").put(body("device", device)),
                GetUpdateDeviceNameCallback(listener))
    }

    /**
     * The app credentials that sign-in, registration and the reset mail send, nested under
     * application.
     */
    private fun application() = JSONObject().put("app_id", AylaApiServer.app_id).put("app_secret", AylaApiServer.app_secret)

    private fun passwordMail(email: String): Request.Builder {
        val user = JSONObject().put("email", email).put("application", application())
        return Request.Builder().url("$USER_URL/users/password.json").post(body("user", user))
    }

    /**
     * id is nullable, and a null id becomes the text null in the path through string templating.
     */
    private fun properties(id: String?) = Request.Builder().url("$DEVICE_URL/apiv1/devices/$id/properties.json").get()

    /**
     * Wraps value under one key: body("device", {"dsn":"X"}) sends {"device":{"dsn":"X"}} as UTF-8
     * JSON.
     */
    private fun body(name: String, value: JSONObject): RequestBody =
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject().put(name, value).toString())

    /**
     * Every request carries the saved access token, then is queued with its callback.
     */
    private fun send(builder: Request.Builder, callback: Callback) {
        // Sign-in and registration carry this header too; its value is "auth_token " followed by
        // whatever the preferences hold.
        val request = builder.addHeader("Accept", "application/json")
                .addHeader("Authorization", "auth_token " + preference.getAccessToken())
                .build()
        // enqueue returns at once, and a network failure reaches the callback's onFailure rather
        // than throwing here.
        okHttpClient.newCall(request).enqueue(callback)
    }

    companion object {
        var TAG = "ApiServer"
        /**
         * The user and device services of the cloud: settings, read once.
         */
        private val USER_URL = System.getProperty("wd.cloud.user.url", "https://user.wd-cloud.invalid")
        /**
         * Both bases are read when the companion is first used; when a property is unset, the
         * second argument becomes the base.
         */
        private val DEVICE_URL = System.getProperty("wd.cloud.device.url", "https://ads.wd-cloud.invalid")
    }
}
