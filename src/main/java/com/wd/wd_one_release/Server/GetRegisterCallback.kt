/*
 * Passes the outcome of a registration request to an optional listener. A 201 calls
 * getReigsterSuccess, a 422 calls getRegisterFail, and a transport error calls getNetworkError.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetRegisterCallback(listener: IServerModelListener?) : Callback {
    private var listener: IServerModelListener?
    init {
        this.listener = listener
    }
    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "getRegister " + e);
        if(this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        val responseBody = response!!.body()
        val data = responseBody!!.string()
        Log.i(ApiServer.TAG, "code: " + response.code() + " ," + data)
        // Statuses other than 201 and 422, such as 500, match no branch, so the caller hears
        // nothing beyond the log line above.
        when (response.code()) {
            201 -> {
                if(this.listener != null) {
                    listener!!.getReigsterSuccess()
                }
            }
            422 -> {
                Log.i(ApiServer.TAG, "getRegister fail")
                if(this.listener != null) {
                    listener!!.getRegisterFail()
                }
            }
        }
    }
}
