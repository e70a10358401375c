/*
 * Turns the device's scan results into a WifiListInfo by taking the reply's "wifi_scan" member and
 * mapping it with Gson. The result goes to the listener, and transport failures go to
 * getWifiScanListFail.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.google.gson.Gson
import com.wd.wd_one_release.`object`.WifiListInfo
import com.wd.wd_one_release.presenter.IServerModelListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class WifiScanListCallback(private val listener: IServerModelListener?): Callback {
    /**
     * 請求失敗時回撥的方法
     */
    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(AylaApiServer.TAG, "error : $e")
        listener?.getWifiScanListFail()
    }

    /**
     * 請求成功時回調的方法
     */
    override fun onResponse(call: Call?, response: Response?) {
        val responseStr = response!!.body()!!.string()
        Log.i(AylaApiServer.TAG, "responseStr: $responseStr")
        val rootJsonObj = JSONObject(responseStr)
        val gson = Gson()
        // The member is written back to a JSON string so that Gson parses only that sub-object,
        // not the whole reply.
        val wifiList = gson.fromJson(rootJsonObj.get("wifi_scan").toString(), WifiListInfo::class.java)
        listener?.getWifiScanListSuccess(wifiList)
    }
}
