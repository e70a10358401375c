/*
 * Chooses the next unsent Bluetooth command of a DeviceSetFragment from its done flags and opens a
 * GATT connection to send it, or ends the update run when none is left. It writes commandType,
 * mSendValue and mBluetoothGatt on the fragment from its own thread.
 */
package com.wd.wd_one_release.fragment

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity

import com.wd.wd_one_release.util.LogUtil

/**
 * Waits 2 s, then sends the first command whose done flag is 0, skipping index 0. It runs on a
 * thread of its own, whose looper ends once that is done.
 */
class DeviceSetCallBleRunnable(private val activity: FragmentActivity,
                         private val fragment: DeviceSetFragment
) : Runnable {
    override fun run() {
        // Gives this thread a message queue, which Handler() below binds to; on a thread without
        // one, Handler() throws.
        Looper.prepare()
        Handler().postDelayed(Runnable {
            // First command not yet done; index 0 counts as "none pending"
            var pending = 0
            for ((index, item) in fragment.commendDoneArray.withIndex()) {
                LogUtil.e(DeviceSetFragment.TAG, "update data go: $item, $index")
                // Only the first zero flag after index 0 is taken; index 0 is never picked because
                // pending 0 means none found.
                if (item == 0 && pending == 0) {
                    // Flags [0, 1, 0, 0] give 2; flags [0, 1, 1] give 0, as an empty array would.
                    pending = index
                }
            }
            // With nothing pending, is_click_update and commandType are reset, ending the
            // sequence.
            if (pending != 0) {
                val command = fragment.commendArray[pending]
                fragment.commandType = pending
                LogUtil.e(DeviceSetFragment.TAG, "update data: ${fragment.commandType}")

                // The frame is 251, the command byte, then 126; the reply arrives through
                // mBluetoothGattCallback.
                fragment.mSendValue = fragment.byteArrayOfInts(251, command, 126)
                // With autoConnect false the connection is attempted directly. If mDevice is null,
                // no connection is made and mBluetoothGatt becomes null.
                fragment.mBluetoothGatt = fragment.mDevice?.connectGatt(activity, false, fragment.mBluetoothGattCallback!!)
            } else {
                fragment.is_click_update = ""
                fragment.commandType = 0
            }
            Looper.myLooper()?.quit()
        }, 2000)
        // Blocks until the quit above, so run() returns only after the delayed block has run.
        Looper.loop()
    }
}
