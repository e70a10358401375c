/*
 * Handles the device-list reply. A 200 body is parsed by Gson as a JSON array of DeviceListInfo
 * and passed on as a mutable list. A 401 calls getTokenFail and a transport failure calls
 * getNetworkError.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.google.gson.Gson
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.presenter.IServerModelListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class DeviceListCallback(private var listener: IServerModelListener?) : Callback {


    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "logout error : $e")
        if (this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        var responseBody = response!!.body()!!.string()
        Log.i(ApiServer.TAG, "getDeviceList response code: " + response.code() + " ," + responseBody)
        var gson = Gson()
        when (response.code()) {
            200 -> {
                Log.i(ApiServer.TAG, "getDeviceList response code 200: " + response.code() )
                // The body must be a JSON array; a body of [] gives the listener an empty list.
                val deviceListArray = gson.fromJson(responseBody, Array<DeviceListInfo>::class.java)
                // The copy keeps the server order.
                val deviceList = deviceListArray.toMutableList()
                if (this.listener != null) {
                    listener!!.getDeviceListSuccess(deviceList)
                }
            }
            // Statuses other than 200 and 401, such as 403 or 404, reach no listener method.
            401 -> {
                Log.i(ApiServer.TAG, "getDeviceList response code 401: " + response.code() )
                if (this.listener != null) {
                    listener!!.getTokenFail()
                }
            }
        }

    }

}
