/*
 * Parses a 200 body as an array of PropertieListInfo and sorts it by substring matches on each
 * property name into the listener's four arguments. A 401 calls getDevicePropertiesAllFail and a
 * transport failure calls getNetworkError.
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
 * Splits a device's properties into situation and fast groups for the listener. It also passes on
 * the unit setting and the FAST_0 entry, an empty one named FAST_0 when the device has none.
 */
class DevicePropertiesCallback(private var listener: IServerModelListener?) : Callback {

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
                val propertieListArray = gson.fromJson(responseBody, Array<PropertieListInfo>::class.java)
                // asList wraps the array without copying it; the array is only read, because the
                // groups are built in new ArrayLists.
                val propertyList = propertieListArray.asList()

                val situatList = arrayListOf<PropertieListInfo>()
                val fastList = arrayListOf<PropertieListInfo>()

                var count = propertyList.size
                // unitSet stays empty when no UNIT_SET property appears, and becomes 0/0 when one
                // appears with a null value.
                var unitSet = ""
                // The default is built by Gson from a literal, so it has the same shape as a
                // server entry with only property.name set.
                var directSet: PropertieListInfo = gson.fromJson("{\"property\":{\"name\":\"FAST_0\"}}", PropertieListInfo::class.java)
                // Sort properties into situation and fast groups, picking out FAST_0 and the unit setting
                for (index in 0..count-1){
                    // The checks use contains, not equality, and run in this order. A name holding
                    // both SITUAT_ and FAST_ goes only to situatList, and UNIT_SET is looked for
                    // only in names that match neither.
                    if(propertyList[index].property.name.contains("SITUAT_")){
                        situatList.add(propertyList[index])
                    }else if(propertyList[index].property.name.contains("FAST_")){
                        fastList.add(propertyList[index])
                        // contains also matches names such as FAST_01, so when several match, the
                        // last one in array order becomes directSet. The matched entry also stays
                        // in fastList.
                        if(propertyList[index].property.name.contains("FAST_0")){
                            directSet = propertyList[index]
                        }
                    } else if(propertyList[index].property.name.contains("UNIT_SET")) {
                        unitSet = propertyList[index].property.value?:"0/0"
                    }
                }
                LogUtil.i("data_SITUAT count is " + situatList.size + " and data_FAST count is "+ fastList.size)
                if ( this.listener != null) {
                    listener!!.getDevicePropertiesSuccess(situatList, fastList, unitSet, directSet)
                }
            }
            401 -> {
                if (this.listener != null) {
                    listener!!.getDevicePropertiesAllFail()
                }
            }
        }

    }



}
