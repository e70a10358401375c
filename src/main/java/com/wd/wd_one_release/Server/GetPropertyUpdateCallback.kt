/*
 * Routes the reply to a property update onto the listener. Statuses 201 and 404 both call
 * getPropertyUpdateSuccess, 422 and 401 both call getPropertyUpdateFail, and a transport error
 * calls getNetworkError. onFailure logs nothing before reporting. Any other status is logged with
 * its body but reaches no listener method.
 */
package com.wd.wd_one_release.Server

import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetPropertyUpdateCallback (listener: IServerModelListener?) : Callback {
    private var listener: IServerModelListener?
    init {
        this.listener = listener
    }

    override fun onFailure(call: Call?, e: IOException?) {
        if(this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        val responseBody = response!!.body()
        // string() reads the whole body and closes it, so the body cannot be read again later in
        // this method.
        val data = responseBody!!.string()
        LogUtil.i(ApiServer.TAG, "code: " + response.code() + " ," + data)
        when (response.code()) {
            201 ->{
                LogUtil.i(ApiServer.TAG, "update success")
                if(this.listener != null) {
                    listener!!.getPropertyUpdateSuccess()
                }
            }
            // 404 counts as success
            404 ->{
                if(this.listener != null) {
                    listener!!.getPropertyUpdateSuccess()
                }
            }
            422 -> {
                LogUtil.i(ApiServer.TAG, "update fail")
                if(this.listener != null) {
                    listener!!.getPropertyUpdateFail()
                }
            }
            401 -> {
                LogUtil.i(ApiServer.TAG, "update fail")
                if(this.listener != null) {
                    listener!!.getPropertyUpdateFail()
                }
            }
        }
    }
}
