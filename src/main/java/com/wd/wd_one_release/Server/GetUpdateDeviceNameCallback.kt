/*
 * On a 200 reply to a device-name update, reads bundleDevice from PreferenceMgr, passes it to
 * saveDevice when it is present, and then calls getUpdateDeviceNameSuccess. A transport error
 * calls getNetworkError, and other statuses reach no listener method.
 */
package com.wd.wd_one_release.Server

import android.util.Log
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetUpdateDeviceNameCallback(listener: IServerModelListener?) : Callback {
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
        when (response.code()) {
            // Only 200 counts as success here, unlike the 201 and 204 used by the share and
            // password callbacks.
            200 -> {
                //Update device name success
                LogUtil.i(
                    "bundleDevice: " + PreferenceMgr.getInstance(thisApp.getInstance()).bundleDevice
                )
                // PreferenceMgr.getInstance is called again for each use. The null check means a
                // missing bundleDevice skips the save but still reports success.
                val bundleDevice =
                    PreferenceMgr.getInstance(thisApp.getInstance()).bundleDevice
                if (bundleDevice != null) {
                    PreferenceMgr.getInstance(thisApp.getInstance()).saveDevice(bundleDevice)
                }
                if (this.listener != null) {
                    listener!!.getUpdateDeviceNameSuccess()
                }
            }
        }
    }
}
