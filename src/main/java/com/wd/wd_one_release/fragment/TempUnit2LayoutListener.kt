/*
 * Handles a tap on the second temperature row: calls the fragment's clearTempUnitRadio, checks
 * radioButton2 and sets unit_temp_value to "1", which TempUnitConfirmListener later sends.
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.RadioButton

import com.wd.wd_one_release.R

internal class TempUnit2LayoutListener(private val parent: TempUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.clearTempUnitRadio()
        parent.fragment.mTempUnitDialogView.findViewById<RadioButton>(R.id.radioButton2).isChecked =
            true
        parent.fragment.unit_temp_value = "1"
    }
}
