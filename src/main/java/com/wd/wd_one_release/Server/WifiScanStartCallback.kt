package com.wd.wd_one_release.Server

import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class WifiScanStartCallback(private val listener: IServerModelListener?): Callback {
    /**
     * 請求失敗時回撥的方法
     */
    override fun onFailure(call: Call?, e: IOException?) {
        LogUtil.i(AylaApiServer.TAG, "error : $e")
        // This shares getWifiScanListFail with the list request, so the listener cannot tell which
        // step failed.
        listener?.getWifiScanListFail()
    }

    /**
     * 請求成功時回調的方法
     */
    override fun onResponse(call: Call?, response: Response?) {
        val responseStr = response!!.body()!!.string()
        LogUtil.i(AylaApiServer.TAG, "responseStr: $responseStr")
        // Only a success status counts as the scan having started. The body is only logged.
        if (response.isSuccessful) listener?.getWifiScanStartSuccess() else listener?.getWifiScanListFail()
    }
}
