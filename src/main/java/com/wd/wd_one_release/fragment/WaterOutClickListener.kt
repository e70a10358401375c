/*
 * Handles the water-out button while the fragment is attached. It shows the loading view and sets
 * the mode to "water_out". When connectMode is 1 it reports water_out as "1" to the presenter;
 * otherwise it sends one fixed command over Bluetooth LE. In that path, DeviceSetGattCallback
 * writes mSendValue once connected and, on the reply, calls setWaterOut or resets the start
 * button.
 */
package com.wd.wd_one_release.fragment

import android.view.View

import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

class WaterOutClickListener(val fragment: DeviceSetFragment) : View.OnClickListener {
    override fun onClick(p0: View?) {
        if (fragment.activity != null) {
            fragment.htLoading.setLoadingText("Loading...").show()
            fragment.is_click_update = "water_out"
            if (PreferenceMgr.getInstance(thisApp.instance).connectMode == 1) {
                fragment.mCommonSetPresenter?.getPropertyUpdate(fragment.water_out, "1")
            } else {
                fragment.activity?.let {
                    try {
                        LogUtil.i("set hot water button")
                        fragment.mDevice = BluetoothUtils.getBluetoothAdapter(it).getRemoteDevice(PreferenceMgr.getInstance(
                            thisApp.instance).macAddress)
                        fragment.mSendValue = fragment.byteArrayOfInts(253, 115, 49, 126)
                        fragment.mBluetoothGatt = fragment.mDevice?.connectGatt(it, false, fragment.mBluetoothGattCallback!!);
                    } catch (e: Exception) {
                        LogUtil.e(e.toString())
                        fragment.activity?.runOnUiThread(WaterOutBleErrorRunnable(this))
                    }
                }
            }
        }
    }
}
