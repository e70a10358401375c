/*
 * Reports the result of a forgot-password request to an optional listener. A transport error
 * becomes getNetworkError, a 201 becomes success and a 422 becomes failure. Any other status is
 * logged and reaches no listener method.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetForgotPasswordCallback(listener: IServerModelListener?) : Callback {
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
        // The body is read fully into a string before the status is checked, so its text is logged
        // for every status.
        val data = responseBody!!.string()
        Log.i(ApiServer.TAG, "code: " + response.code() + " ," + data)
        when (response.code()) {
            201 ->{
                if(this.listener != null) {
                    listener!!.getForgotPasswordSuccess()
                }
            }
            422 -> {
                Log.i(ApiServer.TAG, "getForgotPassword fail")
                if(this.listener != null) {
                    listener!!.getForgotPasswordFail()
                }
            }
        }
    }
}
