/*
 * Handles a tap on the first water row: calls the fragment's clearWaterUnitRadio, checks
 * radioButton3 and sets unit_water_value to "0", which WaterUnitConfirmListener later sends.
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.RadioButton

import com.wd.wd_one_release.R

internal class WaterUnit1LayoutListener(private val parent: WaterUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.clearWaterUnitRadio()
        parent.fragment.mWaterUnitDialogView.findViewById<RadioButton>(R.id.radioButton3).isChecked =
            true
        parent.fragment.unit_water_value = "0"
    }
}
