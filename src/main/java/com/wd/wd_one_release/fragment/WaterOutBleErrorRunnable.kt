/*
 * Reaches its fragment through the WaterOutClickListener it was built with. It hides that
 * fragment's htLoading, then shows the toast with the fragment's context.
 */
package com.wd.wd_one_release.fragment

import android.widget.Toast

/**
 * This runs on the UI thread, closing loading and showing a Bluetooth error toast.
 */
class WaterOutBleErrorRunnable(private val listener: WaterOutClickListener): Runnable {
    override fun run() {
        listener.fragment.htLoading.dismiss()
        Toast.makeText(listener.fragment.context, "藍芽裝置錯誤", Toast.LENGTH_SHORT).show()
    }
}
