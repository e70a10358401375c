/*
 * Builds and shows the temperature unit dialog when run. It inflates dialog_temp_unit, stores the
 * view and the AlertDialog on the fragment, pre-selects a button from the current set_temp_tv
 * label, then wires six click listeners. Those listeners act only through this runnable's fragment
 * property and share unit_temp_value, mTempUnitDialogView and mTempUnitAlertDialog with it, so
 * mTempUnitDialogView must be assigned before any listener fires. The fragment's view must exist
 * when run() executes, or the !! on it throws.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.wd.wd_one_release.R

class TempUnitDialogRunnable(val fragment: DeviceSetFragment) : Runnable {
    override fun run() {
        fragment.mTempUnitDialogView =
            LayoutInflater.from(fragment.context).inflate(R.layout.dialog_temp_unit, null)
        fragment.mTempUnitAlertDialog =
            AlertDialog.Builder(fragment.context).setView(fragment.mTempUnitDialogView).show()

        // Pre-select the radio button matching the unit currently shown
        if (fragment.view!!.findViewById<TextView>(R.id.set_temp_tv).text.toString() == fragment.getString(
                R.string.temperature_c
            )
        ) {
            fragment.mTempUnitDialogView.findViewById<RadioButton>(R.id.radioButton1).isChecked =
                true
            fragment.unit_temp_value = "0"
        } else {
            // Any label other than temperature_c checks radioButton2. unit_temp_value follows the
            // checked button.
            fragment.mTempUnitDialogView.findViewById<RadioButton>(R.id.radioButton2).isChecked =
                true
            fragment.unit_temp_value = "1"
        }

        // The row layout and its radio button each get a listener with the same effect, so a tap
        // on either picks that unit.
        fragment.mTempUnitDialogView.findViewById<LinearLayout>(R.id.temp_unit_1_layout)
            .setOnClickListener(TempUnit1LayoutListener(this))
        fragment.mTempUnitDialogView.findViewById<RadioButton>(R.id.radioButton1)
            .setOnClickListener(TempUnitRadio1Listener(this))
        fragment.mTempUnitDialogView.findViewById<LinearLayout>(R.id.temp_unit_2_layout)
            .setOnClickListener(TempUnit2LayoutListener(this))
        fragment.mTempUnitDialogView.findViewById<RadioButton>(R.id.radioButton2)
            .setOnClickListener(TempUnitRadio2Listener(this))
        fragment.mTempUnitDialogView.findViewById<TextView>(R.id.temp_unit_confirm_btn)
            .setOnClickListener(TempUnitConfirmListener(this))
        fragment.mTempUnitDialogView.findViewById<TextView>(R.id.temp_unit_cancel_btn)
            .setOnClickListener(TempUnitCancelListener(this))

    }

}
