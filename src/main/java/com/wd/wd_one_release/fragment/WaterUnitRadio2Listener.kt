/*
 * Handles a tap directly on radioButton4, with the same effect as WaterUnit2LayoutListener: calls
 * clearWaterUnitRadio, checks the button and sets unit_water_value to "1".
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.RadioButton

import com.wd.wd_one_release.R

internal class WaterUnitRadio2Listener(private val parent: WaterUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.clearWaterUnitRadio()
        parent.fragment.mWaterUnitDialogView.findViewById<RadioButton>(R.id.radioButton4).isChecked =
            true
        parent.fragment.unit_water_value = "1"
    }
}
