package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Handles the reply to a password update. Only a 201 status reaches the listener; other statuses
 * only log or do nothing.
 */
class UpdatePasswordCallback(private val listener: IServerModelListener?): Callback {
    /**
     * 請求失敗時回撥的方法
     */
    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "getForgotPassword : $e")
        listener?.getNetworkError()
    }

    /**
     * 請求成功時回調的方法
     */
    override fun onResponse(call: Call?, response: Response?) {
        // The body can be read only once, so it is kept as a string for logging.
        val responseStr = response!!.body()!!.string()
        Log.i(ApiServer.TAG, "code: " + response.code() + " ," + responseStr)
        // Only the status decides; the body, which may be empty, is not parsed.
        when(response.code()){
            201->{
                listener?.getUpdatePasswordSuccess()
            }
            422->{
                Log.i(ApiServer.TAG, "getUpdatePassword fail")
            }
        }
    }
}
