/*
 * Parses a single-device reply with Gson into a DeviceListInfo and reports the outcome. A 200
 * gives success with the object, a 401 calls getTokenFail, and a transport failure calls
 * getNetworkError. An unparsable 200 body or a 403 calls getDeviceNull.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.google.gson.Gson
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.presenter.IServerModelListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class DeviceCallback(private var listener: IServerModelListener?) : Callback {

    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "logout error : $e")
        if (this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        var responseBody = response!!.body()!!.string()
        Log.i(ApiServer.TAG, "getDevice response code: " + response.code() + " ," + responseBody)
        // A new Gson instance is built for each response and is used only in the 200 branch.
        var gson = Gson()
        when (response.code()) {
            200 -> {
                // The parse is guarded so a malformed 200 body calls getDeviceNull instead of
                // throwing out of the OkHttp callback.
                try {
                    Log.i(ApiServer.TAG, "getDevice response code: " + response.code() + " ," + responseBody)
                    val device = gson.fromJson(responseBody, DeviceListInfo::class.java)
                    if (this.listener != null) {
                        listener!!.getDeviceSuccess(device)
                    }
                } catch (e: Exception) {
                    Log.i(ApiServer.TAG, "getDevice response error: " + e)
                    if (this.listener != null) {
                        listener!!.getDeviceNull()
                    }
                }
            }
            401 -> {
                Log.i(ApiServer.TAG, "getDevice response code: " + response.code() + " ," + responseBody)
                if (this.listener != null) {
                    listener!!.getTokenFail()
                }
            }
            // A 403 uses the same callback as a parse failure, so the listener cannot tell the two
            // cases apart.
            403 -> {
                if (this.listener != null) {
                    listener!!.getDeviceNull()
                }
            }
        }

    }

}
