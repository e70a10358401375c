/*
 * Handles the hot-water switch. It shows the loading view, sets the mode to "hot_water" and stores
 * the switch state in hot_water_type. When connectMode is 1 it calls setHotWater directly;
 * otherwise it sends one of two fixed commands over Bluetooth LE, and DeviceSetGattCallback calls
 * setHotWater on the reply. Both fields must therefore be set before connectGatt.
 */
package com.wd.wd_one_release.fragment

import android.widget.CompoundButton

import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

class HotWaterCheckedListener(val fragment: DeviceSetFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(p0: CompoundButton?, checked: Boolean) {
        fragment.htLoading.setLoadingText("Loading...").show()
        fragment.is_click_update = "hot_water"
        fragment.hot_water_type = if (checked) 1 else 0
        if (PreferenceMgr.getInstance(thisApp.instance).connectMode == 1) {
            fragment.setHotWater()
        } else {
            fragment.activity?.let {
                try {
                    LogUtil.i("set hot water button")
                    fragment.mDevice = BluetoothUtils.getBluetoothAdapter(it).getRemoteDevice(PreferenceMgr.getInstance(
                        thisApp.instance).macAddress)
                    if (fragment.hot_water_type == 1) {
                        fragment.mSendValue = fragment.byteArrayOfInts(253, 120, 49, 126)
                    } else {
                        fragment.mSendValue = fragment.byteArrayOfInts(253, 120, 48, 126)
                    }
                    fragment.mBluetoothGatt = fragment.mDevice?.connectGatt(it, false, fragment.mBluetoothGattCallback!!);
                } catch (e: Exception) {
                    LogUtil.e(e.toString())
                    fragment.activity?.runOnUiThread(HotWaterBleErrorRunnable(this))
                }
            }
        }
    }
}
