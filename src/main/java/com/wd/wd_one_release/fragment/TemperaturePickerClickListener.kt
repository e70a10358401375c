/*
 * Hands a click to TemperaturePickerRunnable on the UI thread; if the fragment has no activity,
 * nothing runs.
 */
package com.wd.wd_one_release.fragment

import android.view.View

class TemperaturePickerClickListener(val fragment: HomeFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.runOnUiThread(
            TemperaturePickerRunnable(
                this
            )
        )
    }
}
