/*
 * Handles a tap on the second water row: calls the fragment's clearWaterUnitRadio, checks
 * radioButton4 and sets unit_water_value to "1", which WaterUnitConfirmListener later sends.
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.RadioButton

import com.wd.wd_one_release.R

internal class WaterUnit2LayoutListener(private val parent: WaterUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.clearWaterUnitRadio()
        parent.fragment.mWaterUnitDialogView.findViewById<RadioButton>(R.id.radioButton4).isChecked =
            true
        parent.fragment.unit_water_value = "1"
    }
}
