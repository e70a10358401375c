/*
 * Handles a tap directly on radioButton3, with the same effect as WaterUnit1LayoutListener: calls
 * clearWaterUnitRadio, checks the button and sets unit_water_value to "0".
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.RadioButton

import com.wd.wd_one_release.R

internal class WaterUnitRadio1Listener(private val parent: WaterUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.clearWaterUnitRadio()
        parent.fragment.mWaterUnitDialogView.findViewById<RadioButton>(R.id.radioButton3).isChecked =
            true
        parent.fragment.unit_water_value = "0"
    }
}
