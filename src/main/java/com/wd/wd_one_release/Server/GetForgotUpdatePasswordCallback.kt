/*
 * Maps an HTTP reply onto the listener's forgot-update-password methods. A 204 means success, a
 * 422 means failure, and a failed transport gives getNetworkError. Other statuses only produce the
 * log line.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetForgotUpdatePasswordCallback(listener: IServerModelListener?) : Callback {
    private var listener: IServerModelListener?
    init {
        this.listener = listener
    }
    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "getForgotPassword : " + e);
        if(this.listener != null) {
            this.listener!!.getNetworkError()
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        val responseBody = response!!.body()
        val data = responseBody!!.string()
        LogUtil.i(ApiServer.TAG, "code: " + response.code() + " ," + data)
        when (response.code()) {
            // Success here is 204 rather than 201, and with No Content the body string is normally
            // empty, which only affects the log.
            204 ->{
                if(this.listener != null) {
                    listener!!.getForgotUpdatePasswordSuccess()

                }
            }
            422 -> {
                Log.i(ApiServer.TAG, "getForgotPassword fail")
                if(this.listener != null) {
                    listener!!.getForgotUpdatePasswordFail()
                }
            }
        }
    }
}
