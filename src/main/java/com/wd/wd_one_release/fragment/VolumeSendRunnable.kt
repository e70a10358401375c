/*
 * Performs the same Bluetooth send as TemperatureSendRunnable, but takes its fragment from a
 * VolumePickerClickListener. It resolves the device from the stored MAC address, places the
 * payload between 0xFD, 0x81 and 0x7E in mSendValue, and opens a GATT connection with the
 * fragment's callback and autoConnect off.
 */
package com.wd.wd_one_release.fragment

import androidx.fragment.app.FragmentActivity
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

class VolumeSendRunnable(
    private val activity: FragmentActivity,
    private val parent: VolumePickerClickListener,
    private val payload: IntArray
) : Runnable {
    override fun run() {
        // 蓝牙发送
        parent.fragment.click_type = "temp"
        parent.fragment.mDevice = BluetoothUtils.getBluetoothAdapter(activity)
            .getRemoteDevice(PreferenceMgr.getInstance(thisApp.getInstance()).macAddress)

        parent.fragment.mSendValue =
            parent.fragment.byteArrayOfInts(0xFD, 0x81, *payload, 0x7E)
        LogUtil.i("send value is {" + parent.fragment.mSendValue + "}")
        parent.fragment.mBluetoothGatt =
            parent.fragment.mDevice?.connectGatt(activity, false, parent.fragment.mBluetoothGattCallback)
    }
}
