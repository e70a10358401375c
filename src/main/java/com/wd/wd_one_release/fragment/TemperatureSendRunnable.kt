/*
 * Connects to the device at the stored MAC address and prepares the frame to send. The frame is
 * the character-code payload from TemperaturePickerRunnable, placed between 0xFD, 0x81 and a
 * closing 0x7E. mSendValue and click_type are set on the fragment before connectGatt is called.
 */
package com.wd.wd_one_release.fragment

import androidx.fragment.app.FragmentActivity
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

class TemperatureSendRunnable(
    private val activity: FragmentActivity,
    private val parent: TemperaturePickerRunnable,
    private val payload: IntArray
) : Runnable {
    override fun run() {
        // 发送数据
        parent.parent.fragment.click_type = "temp"
        // getRemoteDevice throws IllegalArgumentException if the saved address is not a valid MAC.
        parent.parent.fragment.mDevice = BluetoothUtils.getBluetoothAdapter(activity)
            .getRemoteDevice(PreferenceMgr.getInstance(thisApp.getInstance()).macAddress)

        parent.parent.fragment.mSendValue =
            parent.parent.fragment.byteArrayOfInts(0xFD, 0x81, *payload, 0x7E)
        LogUtil.i("send value is {" + parent.parent.fragment.mSendValue + "}")
        parent.parent.fragment.mBluetoothGatt =
            parent.parent.fragment.mDevice?.connectGatt(activity, false, parent.parent.fragment.mBluetoothGattCallback)
    }
}
