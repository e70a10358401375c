/*
 * Turns the server's reply to a device-share request into calls on an IServerModelListener. OkHttp
 * calls onFailure when no response arrives and onResponse with the HTTP status. A 201 yields the
 * new share's id, 422 and 401 both yield a share failure, and any other status is only logged.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class GetDeviceShareCallback(listener: IServerModelListener?) : Callback {
    /**
     * Nullable and set once in init; every use is guarded, so with a null listener the results are
     * simply dropped.
     */
    private var listener: IServerModelListener?
    init {
        this.listener = listener
    }

    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "login error : " + e);
        if(this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        val responseBody = response!!.body()
        val data = responseBody!!.string()
        LogUtil.i(ApiServer.TAG, "code: " + response.code() + " ," + data)
        when (response.code()) {
            201 ->{
                // Only a 201 body is read, so a non-JSON body on 422 or 401 still reaches the listener.
                val jsonObject = JSONObject(data)
                // The "share" value is turned into text and parsed again, so for a body of
                // {"share":{"id":7}} the listener receives the string "7".
                val share = JSONObject(jsonObject.get("share").toString())
                if(this.listener != null) {
                    listener!!.getDeviceShareSuccess(
                        share.get("id").toString()
                    )
                }
            }
            422 -> {
                LogUtil.i(ApiServer.TAG, "share fail")
                if(this.listener != null) {
                    listener!!.getDeviceShareFail()
                }
            }
            401 -> {
                LogUtil.i(ApiServer.TAG, "share fail")
                if(this.listener != null) {
                    listener!!.getDeviceShareFail()
                }
            }
        }
    }
}
