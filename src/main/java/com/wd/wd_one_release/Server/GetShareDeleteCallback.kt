/*
 * Reports a successful share deletion: only a 204 reply calls getDeviceShareDeleteSuccess, and a
 * transport error calls getNetworkError. There is no failure branch, so any other status, such as
 * 401 or 404, reaches no listener method.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetShareDeleteCallback(listener: IServerModelListener?) : Callback {
    private var listener: IServerModelListener?

    init {
        this.listener = listener
    }

    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "logout error : " + e);
        if (this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        // The body is read only for the log line; nothing else uses data.
        val responseBody = response!!.body()
        val data = responseBody!!.string()
        Log.i(ApiServer.TAG, "code: " + response.code() + " ," + data)
        when (response.code()) {
            204 -> {
                if (this.listener != null) {
                    listener!!.getDeviceShareDeleteSuccess()
                }
            }
        }
    }
}
