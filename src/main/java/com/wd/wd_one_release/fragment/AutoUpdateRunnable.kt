/*
 * After a 30-second delay on the current looper, requests the device once from the fragment's
 * presenter.
 */
package com.wd.wd_one_release.fragment

import android.os.Handler

internal class AutoUpdateRunnable(private val homeFragment: HomeFragment) :
    Runnable {
    override fun run() {
        Handler().postDelayed(Runnable {
            homeFragment.mDevicePresenter?.getDevice()
        }, 30000)
    }

}
