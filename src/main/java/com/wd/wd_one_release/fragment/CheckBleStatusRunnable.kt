/*
 * Runs a Bluetooth discovery pass for the home fragment: it clears stored scan results, enables
 * the adapter, registers the scan receiver and starts searching. After 3 seconds it stops the
 * search and checks whether any found device matches the bound device stored in preferences. A
 * match saves that device's address and sets the connection state to 1 before loading device info.
 * No match sets it to 0, dismisses the loading view and calls checkBleStatus again. Any exception
 * in the delayed block resets the state to 0 and clears the fragment's data on the UI thread.
 */
package com.wd.wd_one_release.fragment

import android.os.Handler
import android.widget.Toast
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

internal class CheckBleStatusRunnable(private val homeFragment: HomeFragment) :
    Runnable {
    override fun run() {
        // Without an attached activity no scan can be started, so the run is skipped.
        val activity = homeFragment.activity ?: return
        //清空保存的搜索出来的蓝牙地址
        BluetoothUtils.clearDeviceAddress()
        //检查设备是否支持蓝牙
        BluetoothUtils.checkBleDevice(activity)
        //打开蓝牙
        BluetoothUtils.getBluetoothAdapter(activity).enable()
        //注册广播接收者，扫描完成后会执行此接口的回调方法
        BluetoothUtils.registerBluetoothReceiver(
            activity,
            BluetoothUtils.BluetoothBroadcastReceiver()
        )
        //开始搜索蓝牙，并将满足条件的蓝牙设备消息封装
        BluetoothUtils.searchBluetooth(activity)
        //延时3s后取消搜索
        Handler().postDelayed({
            try {
                LogUtil.i(
                    HomeFragment.TAG,
                    "device address: ${BluetoothUtils.getDeviceAddress()}, mac ${PreferenceMgr.getInstance(
                        thisApp.instance
                    ).getMacAddress()}"
                )
                val macAddress = PreferenceMgr.getInstance(thisApp.instance)
                    .getMacAddress()
                LogUtil.i(HomeFragment.TAG, "stop search ble")
                BluetoothUtils.stopSearthBltDevice(activity)
                var bundleCode = ""
                if (macAddress != null && !macAddress.contains(':')) {
                    // A stored value without ':' is read as a code: its last four hex digits
                    // become a decimal string, so a value ending "1A2B" gives "6699".
                    bundleCode = macAddress.substring(macAddress.length - 4).toLong(16).toString()
                    LogUtil.e(
                        HomeFragment.TAG,
                        "bundle code $bundleCode"
                    )
                }
                //获取扫描到的所有ble设备
                var scanFound = false
                // Each comma-separated entry is split on '/'. An entry matches if it contains the
                // stored value, or if bundleCode contains the text after the first ':' of the
                // entry's first part. On a match the entry's second part is saved as the new
                // address.
                for (entry in BluetoothUtils.getDeviceAddress().split(",")) {
                    // Errors are swallowed per entry, so a null stored value or an entry without
                    // ':' just skips that entry.
                    try {
                        LogUtil.e(
                            HomeFragment.TAG,
                            "mac address is $entry"
                        )
                        val parts = entry.split("/")
                        //与绑定的macAddress或bundle code匹配时，保存mac并标记已找到设备
                        if (entry.contains(macAddress!!) || bundleCode.contains(
                                parts[0].split(":")[1]
                            )
                        ) {
                            LogUtil.e(
                                HomeFragment.TAG,
                                "match mac address is $entry"
                            )
                            try {
                                PreferenceMgr.getInstance(thisApp.instance)
                                    .saveMacAddress(parts[1])
                            } catch (e: Exception) {
                            }
                            scanFound = true
                        }
                    } catch (e: Exception) {
                    }
                }
                if (!scanFound) {
                    LogUtil.e(
                        HomeFragment.TAG,
                        "ble not connect"
                    )
                    PreferenceMgr.getInstance(thisApp.instance)
                        .saveIsConnecting(0)
                    homeFragment.htLoading.dismiss()
                    homeFragment.checkBleStatus()
                } else {
                    LogUtil.e(
                        HomeFragment.TAG,
                        "ble is connect"
                    )
                    PreferenceMgr.getInstance(thisApp.instance)
                        .saveIsConnecting(1)
                    homeFragment.setDeviceInfo()
                }
            } catch (e: Exception) {
                // On any error the connection flag goes back to 0 and the fragment's data is
                // cleared, on the UI thread.
                homeFragment.activity?.runOnUiThread {
                    PreferenceMgr.getInstance(thisApp.instance)
                        .saveIsConnecting(0)
                    homeFragment.htLoading.dismiss()
                    Toast.makeText(
                        homeFragment.context, "",
                        Toast.LENGTH_SHORT
                    ).show()
                    homeFragment.clearData()
                }
                LogUtil.e(e.toString())
            }
        }, 3000)
    }

}
