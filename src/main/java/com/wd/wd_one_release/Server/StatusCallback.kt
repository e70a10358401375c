/*
 * Handles the device's status reply by reading the body and taking its "dsn" field. A usable dsn
 * is stored in preferences and the listener is not called, while a too-short one reports
 * getWifiStatusFail. A transport failure instead sends the listener to getWifiTestConnect.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.thisApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class StatusCallback(private val listener: IServerModelListener?): Callback {
    /**
     * 請求失敗時回撥的方法
     */
    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(AylaApiServer.TAG, "status error : $e")
        listener?.getWifiTestConnect()
    }

    /**
     * 請求成功時回調的方法
     */
    override fun onResponse(call: Call?, response: Response?) {
        val responseStr = response!!.body()!!.string()
        Log.i(AylaApiServer.TAG, "status responseStr: $responseStr")
        val rootJsonObj = JSONObject(responseStr)
        // JSONObject.get throws when "dsn" is absent, so such a reply ends in an exception before
        // any listener call.
        val dsn = rootJsonObj.get("dsn").toString()
        Log.i(AylaApiServer.TAG, "responseStr dsn: ${dsn.length < 5}")
        // A JSON null turns into "null", four characters, so it counts as a failure just as ""
        // does.
        if(dsn.length < 5){
            listener?.getWifiStatusFail()
        }else{
            // The dsn is saved through the application instance, so it is kept beyond this
            // callback.
            PreferenceMgr.getInstance(thisApp.getInstance()).saveDsn(dsn)
        }
    }
}
