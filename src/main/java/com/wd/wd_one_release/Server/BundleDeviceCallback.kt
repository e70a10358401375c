/*
 * Handles the reply to a device-bundling request. A 201 reply's nested device key is stored
 * through PreferenceMgr, then read back and given to the listener. A 404 reports a Wi-Fi
 * connection failure, and a transport failure reports a network error.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class BundleDeviceCallback(private var listener: IServerModelListener?) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "getBundleDevice error : $e")
        if (this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        // The body is read into a string once, because an OkHttp body can be consumed only once.
        var responseBody = response!!.body()!!.string()
        when (response.code()) {
            201 -> {
                val json = JSONObject(responseBody)
                val deviceJson = JSONObject(json.get("device").toString())
                val deviceKey = deviceJson.get("key").toString()
                PreferenceMgr.getInstance(thisApp.getInstance()).saveDeviceId(deviceKey)
                Log.i(ApiServer.TAG, "device id is " + PreferenceMgr.getInstance(thisApp.getInstance()).getDeviceId())
                // The ID is read back from preferences rather than taken from deviceKey, so the
                // listener gets what PreferenceMgr returns and is skipped when that is null.
                val deviceId = PreferenceMgr.getInstance(thisApp.getInstance()).getDeviceId()
                if (deviceId != null) {
                    if (this.listener != null) {
                        listener!!.getBundleDeviceSuccess(deviceId)
                    }
                }

            }
            // A 401 is only logged, and any status other than 201, 401 or 404 matches no branch,
            // so the listener is not told either way.
            401 -> LogUtil.e("register device error 401.")
            404 -> {
                LogUtil.e("register device error 404.")
                if (listener != null) {
                    listener!!.getWifiConnectFail()
                }
            }
        }

    }

}
