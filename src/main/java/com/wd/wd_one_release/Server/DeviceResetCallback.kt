/*
 * Reports the outcome of a device reset. A 200 or 201 calls getDeviceResetSuccess, while a 401,
 * 404 or 422 calls getPropertyUpdateFail. A transport failure calls getNetworkError, and any other
 * status gets only the log line.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class DeviceResetCallback(private var listener: IServerModelListener?) : Callback {

    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "login error : $e")
        if (this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        var responseBody = response!!.body()!!.string()
        LogUtil.i(ApiServer.TAG, "code: " + response.code() + " ," + responseBody)
        when (response.code()) {
            200 -> {
                LogUtil.i(ApiServer.TAG, "update success")
                if ( this.listener != null) {
                    listener!!.getDeviceResetSuccess()
                }
            }
            // 201 is handled exactly like 200, so either success code gives one
            // getDeviceResetSuccess call.
            201 -> {
                LogUtil.i(ApiServer.TAG, "update success")
                if ( this.listener != null) {
                    listener!!.getDeviceResetSuccess()
                }
            }
            401 -> {
                LogUtil.i(ApiServer.TAG, "update fail")
                if ( this.listener != null) {
                    listener!!.getPropertyUpdateFail()
                }
            }
            // 404 is the only failure status here that is not logged before the listener is told.
            404 -> {
                if ( this.listener != null) {
                    listener!!.getPropertyUpdateFail()
                }
            }
            422 -> {
                LogUtil.i(ApiServer.TAG, "update fail")
                if ( this.listener != null) {
                    listener!!.getPropertyUpdateFail()
                }
            }
        }

    }

}
