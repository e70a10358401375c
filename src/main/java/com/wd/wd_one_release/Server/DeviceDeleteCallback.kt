/*
 * Reports a device delete. Only a 200 calls getDeviceDeleteSuccess and a transport failure calls
 * getNetworkError. Every other status is logged with its body and dropped, so the listener hears
 * nothing for it.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class DeviceDeleteCallback(private var listener: IServerModelListener?) : Callback {


    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "getDeviceDelete error : $e")
        if (this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        var responseBody = response!!.body()!!.string()
        Log.i(ApiServer.TAG, "code: " + response.code() + " ," + responseBody)
        if (response.code() == 200) {
            if (this.listener != null) {
                listener!!.getDeviceDeleteSuccess()
            }
        }

    }

}
