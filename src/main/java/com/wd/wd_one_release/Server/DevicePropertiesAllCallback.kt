/*
 * Passes a device's full property list to the listener. A 200 body is parsed by Gson as an array
 * of PropertieListInfo and passed on as a mutable list. A 401, 403 or 404 gives the same
 * getDevicePropertiesAllFail call. A transport failure calls getNetworkError, and any other status
 * gets no callback.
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

class DevicePropertiesAllCallback(private var listener: IServerModelListener?) : Callback {

    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "logout error : $e")
        if (this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        var responseBody = response!!.body()!!.string()
        LogUtil.i("code: " + response.code() + " ," + responseBody)
        var gson = Gson()
        when (response.code()) {
            200 -> {
                // Gson builds one PropertieListInfo per array element, and the copy keeps that
                // order.
                val propertieListArray = gson.fromJson(responseBody, Array<PropertieListInfo>::class.java)
                // toMutableList copies the array, so the listener can add or remove entries
                // without changing the Gson result.
                val propertyList = propertieListArray.toMutableList()

                if ( this.listener != null) {
                    listener!!.getDevicePropertiesAllSuccess(propertyList)
                }
            }
            // The three failure statuses are not told apart, so a caller cannot separate an
            // unauthorized request from a missing resource.
            401 -> {
                if (this.listener != null) {
                    listener!!.getDevicePropertiesAllFail()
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
