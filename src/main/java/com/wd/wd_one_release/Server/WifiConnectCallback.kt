/*
 * Reports the outcome of a connect request. Any HTTP response, whatever its status code, counts as
 * success, and only a transport failure calls getWifiConnectFail.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.presenter.IServerModelListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class WifiConnectCallback(private val listener: IServerModelListener?): Callback {
    /**
     * 請求失敗時回撥的方法
     */
    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(AylaApiServer.TAG, "error : $e")
        listener?.getWifiConnectFail()
    }

    /**
     * 請求成功時回調的方法
     */
    override fun onResponse(call: Call?, response: Response?) {
        val responseStr = response!!.body()!!.string()
        Log.i(AylaApiServer.TAG, "getWifiConnect responseStr: $responseStr")
        // The body is logged but never parsed, so an error reply from the device still reaches
        // getWifiConnectSuccess.
        listener?.getWifiConnectSuccess()
    }
}
