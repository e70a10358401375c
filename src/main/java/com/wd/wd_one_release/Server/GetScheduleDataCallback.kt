/*
 * Parses a 200 reply with Gson as a JSON array of PropertieListInfo and hands the listener the
 * entry whose property name contains OP_SCH. A transport error and a list without such an entry
 * both call getNetworkError. Other statuses reach no listener method.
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

class GetScheduleDataCallback(listener: IServerModelListener?) : Callback {
    private var listener: IServerModelListener?

    init {
        this.listener = listener
    }

    override fun onFailure(call: Call?, e: IOException?) {
        Log.i(ApiServer.TAG, "getScheduleData : " + e);
        if (this.listener != null) {
            listener!!.getNetworkError()
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        val responseBody = response!!.body()
        val data = responseBody!!.string()
        LogUtil.i("code: " + response.code() + " ," + data)

        val gson = Gson()
        when (response.code()) {
            200 -> {

                // A body that is not a JSON array makes Gson throw here, before the listener is
                // reached.
                var propertyArray = gson.fromJson(data, Array<PropertieListInfo>::class.java)
                var properties = propertyArray.asList()
                // the last property whose name contains OP_SCH is reported
                var info: PropertieListInfo? = null
                // The loop never stops early and each match overwrites the last, so with matches
                // at indices 1 and 3, info ends as the element at 3.
                for (index in properties.indices) {
                    if(properties[index].property.name.contains("OP_SCH"))
                        info = properties[index]
                }
                // No OP_SCH property: reported as a failed load.
                if (this.listener != null) {
                    if (info != null) listener!!.getScheduleDataSuccess(info) else listener!!.getNetworkError()
                }
            }
        }
    }
}
