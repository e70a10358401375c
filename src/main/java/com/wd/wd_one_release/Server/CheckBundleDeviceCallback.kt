/*
 * Turns the reply to a bundle check into listener calls. A 200 calls getCheckBundleDeviceSuccess,
 * a 404 calls getCheckBundleDeviceFail, and a transport failure calls getCheckError. A 401 is only
 * logged, and other statuses are ignored.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class CheckBundleDeviceCallback(private var listener: IServerModelListener?) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "logout error : $e")
        if (this.listener != null) {
            listener!!.getCheckError()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        var responseBody = response!!.body()!!.string()
        Log.i(ApiServer.TAG, "code: " + response.code() + " ," + responseBody)
        when (response.code()) {
            // Success takes nothing from the body; the status code alone decides it.
            200 -> { if (listener != null) { listener!!.getCheckBundleDeviceSuccess() }
                    }
            401 -> LogUtil.e("register device error 401.")
            404 -> {
                LogUtil.e("register device error 404.")
                if (listener != null) {
                    listener!!.getCheckBundleDeviceFail()
                }
            }
        }

    }

}
