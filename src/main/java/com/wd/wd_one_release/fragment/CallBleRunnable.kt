/*
 * Picks the next unfinished command from the home fragment after a 200 ms delay. It frames that
 * command as 0xfb, code, 0x7e in mSendValue. It then opens a GATT connection whose callback later
 * writes that frame to the device.
 */
package com.wd.wd_one_release.fragment

import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.wd.wd_one_release.util.LogUtil

internal class CallBleRunnable(
    private val activity: FragmentActivity,
    private val homeFragment: HomeFragment
) :
    Runnable {
    override fun run() {
        Handler().postDelayed({
            var pending = 0
            var index = 0
            // pending ends as the first index above 0 whose done flag is 0. For example, [1,0,0]
            // gives 1 and [0,1,0] gives 2; with no such index nothing is sent.
            for (num in homeFragment.commendDoneArray) {
                if (num == 0 && pending == 0) {
                    pending = index
                }
                index++
            }
            if (pending != 0) {
                val code = homeFragment.commendArray[pending]
                LogUtil.e(
                    WaterSettingFragment.TAG,
                    "update data: $pending, $code"
                )
                homeFragment.mSendValue = homeFragment.byteArrayOfInts(
                    0xfb,
                    code, 0x7e
                )
                homeFragment.mBluetoothGatt = homeFragment.mDevice?.connectGatt(
                    activity,
                    false, homeFragment.mBluetoothGattCallback
                )
            }
        }, 200)
    }

}
