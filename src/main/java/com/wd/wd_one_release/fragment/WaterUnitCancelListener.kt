/*
 * Closes the water dialog without sending an update, so unit_water_value keeps whatever the last
 * tap in the dialog set.
 */
package com.wd.wd_one_release.fragment

import android.view.View

internal class WaterUnitCancelListener(private val parent: WaterUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.mWaterUnitAlertDialog?.dismiss()
    }
}
