/*
 * Handles the full property list for one caller-chosen position. On a 200 the parsed list goes to
 * the listener together with the position given at construction, so the reply can be matched to
 * the item that asked for it. A 403 or 404 calls getDevicePropertiesAllFail, and a transport
 * failure calls getNetworkError.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.google.gson.Gson
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * position is stored unchanged and is sent back only on success; the failure callbacks do not
 * carry it.
 */
class DevicePropertiesAllByPositionCallback(private var listener: IServerModelListener?,private var position: Int) : Callback {

    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "logout error : $e")
        if (this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        var responseBody = response!!.body()!!.string()
        LogUtil.i("getDevicePropertiesAll code: " + response.code() + " ," + responseBody)
        var gson = Gson()
        // Unlike DevicePropertiesAllCallback, a 401 is not handled here and produces no callback.
        when (response.code()) {
            200 -> {
                val propertieListArray = gson.fromJson(responseBody, Array<PropertieListInfo>::class.java)
                val propertyList = propertieListArray.toMutableList()
                if ( this.listener != null) {
                    listener!!.getDevicePropertiesAllByPositionSuccess(propertyList,position)
                }
            }
            403 -> {
                if (this.listener != null) {
                    listener!!.getDevicePropertiesAllFail()
                }
            }
            404 -> {
                if (this.listener != null) {
                    listener!!.getDevicePropertiesAllFail()
                }
            }
        }

    }

}
