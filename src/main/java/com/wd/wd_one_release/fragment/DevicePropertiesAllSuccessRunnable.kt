/*
 * Applies the device property list to the home screen. The CON_TYPE property decides the stored
 * connection mode: 2 for the value BLE, with the Bluetooth icon, and 1 for any other value, with
 * the Wi-Fi icon. It then starts periodic property polling. For mode 2 it hands over to the
 * Bluetooth check; otherwise it dismisses the loading view, sets the connection state to 1 and
 * loads the device info.
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.LogUtil

internal class DevicePropertiesAllSuccessRunnable(private val homeFragment: HomeFragment) :
    Runnable {
    override fun run() {
        // The list may come just as the user leaves the home screen; once its view is gone there
        // is nothing to apply it to.
        if (homeFragment.view == null) return
        /**
         * 对设备属性进行按照定义的类型和属性名称进行赋值操作
         */
        for (item in homeFragment.propertyItems) {
            val propertyAttributes = item.property
            // Every CON_TYPE item is applied in turn, so the last one wins. With none, the
            // previously stored connect mode stays in force for the branch below.
            if (propertyAttributes.name == "CON_TYPE") {
                LogUtil.e(
                    HomeFragment.TAG,
                    "connect type is ${propertyAttributes.value}"
                )
                if (propertyAttributes.value == "BLE") {
                    PreferenceMgr.getInstance(thisApp.instance).saveConnectMode(2)
                    // Both branches show the image and hide the status text; only the icon
                    // differs.
                    homeFragment.view!!.findViewById<ImageView>(R.id.device_connect_status_img).visibility =
                        View.VISIBLE
                    homeFragment.view!!.findViewById<TextView>(R.id.device_connect_status_tv).visibility =
                        View.GONE
                    homeFragment.view!!
                        .findViewById<ImageView>(R.id.device_connect_status_img)
                        .setImageResource(R.mipmap.bluetooth_icon)
                } else {
                    PreferenceMgr.getInstance(thisApp.instance).saveConnectMode(1)
                    homeFragment.view!!
                        .findViewById<ImageView>(R.id.device_connect_status_img).visibility =
                        View.VISIBLE
                    homeFragment.view!!
                        .findViewById<TextView>(R.id.device_connect_status_tv).visibility =
                        View.GONE
                    homeFragment.view!!
                        .findViewById<ImageView>(R.id.device_connect_status_img)
                        .setImageResource(R.mipmap.wifi_icon)
                }
            }
        }
        //启动定时获取设备属性的任务
        homeFragment.autoUpdate()
        LogUtil.e(
            HomeFragment.TAG,
            "connect type is ${PreferenceMgr.getInstance(thisApp.instance).connectMode}"
        )
        if (PreferenceMgr.getInstance(thisApp.instance).connectMode == 2)
            homeFragment.checkBleStatus()
        else {
            // Only dismissing the loading view is posted to the UI thread; the preference write
            // and setDeviceInfo run on the current thread.
            homeFragment.activity?.runOnUiThread {
                homeFragment.htLoading.dismiss()
            }
            PreferenceMgr.getInstance(thisApp.instance).saveIsConnecting(1)
            homeFragment.setDeviceInfo()
        }
    }
}
