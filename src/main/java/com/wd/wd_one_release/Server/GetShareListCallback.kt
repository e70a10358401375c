/*
 * Parses a 200 reply as a JSON array of ShareUserInfo and gives the listener only the shares whose
 * resource_id equals the DSN stored in PreferenceMgr. A transport error calls getNetworkError, and
 * other statuses reach no listener method.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.google.gson.Gson
import com.wd.wd_one_release.`object`.ShareUserInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.thisApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetShareListCallback(listener: IServerModelListener?) : Callback {
    private var listener: IServerModelListener?

    init {
        this.listener = listener
    }

    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "logout error : " + e);
        if (this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        val responseBody = response!!.body()
        val data = responseBody!!.string()
        Log.i(ApiServer.TAG, "code: " + response.code() + " ," + data)
        val gson = Gson()
        when (response.code()) {
            200 -> {
                var allShares = gson.fromJson(data, Array<ShareUserInfo>::class.java)
                // The chosen device's shares, in the server order.
                var deviceShares = allShares.filter { it.share.resource_id == PreferenceMgr.getInstance(thisApp.instance).getDsn() }.toMutableList()

                if (this.listener != null) {
                    listener!!.getDeviceShareListSuccess(deviceShares!!)
                }
            }
        }
    }
}
