/*
 * Builds and shows the water unit dialog when run. It inflates dialog_water_unit, stores the view
 * and the AlertDialog on the fragment, pre-selects a button from the current set_water_tv label,
 * then wires six click listeners. Those listeners act only through this runnable's fragment
 * property and share unit_water_value, mWaterUnitDialogView and mWaterUnitAlertDialog with it, so
 * mWaterUnitDialogView must be assigned before any listener fires. The fragment's view must exist
 * when run() executes, or the !! on it throws.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.wd.wd_one_release.R

internal class WaterUnitDialogRunnable(val fragment: DeviceSetFragment) : Runnable {
    override fun run() {
        fragment.mWaterUnitDialogView =
            LayoutInflater.from(fragment.context).inflate(R.layout.dialog_water_unit, null)
        fragment.mWaterUnitAlertDialog =
            AlertDialog.Builder(fragment.context).setView(fragment.mWaterUnitDialogView).show()

        // Pre-select the radio button matching the unit currently shown
        if (fragment.view!!.findViewById<TextView>(R.id.set_water_tv).text.toString() == fragment.getString(
                R.string.water_ml
            )
        ) {
            fragment.mWaterUnitDialogView.findViewById<RadioButton>(R.id.radioButton3).isChecked =
                true
            fragment.unit_water_value = "0"
        } else {
            // Any label other than water_ml checks radioButton4. unit_water_value follows the
            // checked button.
            fragment.mWaterUnitDialogView.findViewById<RadioButton>(R.id.radioButton4).isChecked =
                true
            fragment.unit_water_value = "1"
        }

        // The row layout and its radio button each get a listener with the same effect, so a tap
        // on either picks that unit.
        fragment.mWaterUnitDialogView.findViewById<LinearLayout>(R.id.water_unit_1_layout)
            .setOnClickListener(WaterUnit1LayoutListener(this))
        fragment.mWaterUnitDialogView.findViewById<RadioButton>(R.id.radioButton3)
            .setOnClickListener(WaterUnitRadio1Listener(this))
        fragment.mWaterUnitDialogView.findViewById<LinearLayout>(R.id.water_unit_2_layout)
            .setOnClickListener(WaterUnit2LayoutListener(this))
        fragment.mWaterUnitDialogView.findViewById<RadioButton>(R.id.radioButton4)
            .setOnClickListener(WaterUnitRadio2Listener(this))
        fragment.mWaterUnitDialogView.findViewById<TextView>(R.id.water_unit_confirm_btn)
            .setOnClickListener(WaterUnitConfirmListener(this))
        fragment.mWaterUnitDialogView.findViewById<TextView>(R.id.water_unit_cancel_btn)
            .setOnClickListener(WaterUnitCancelListener(this))
    }

}
