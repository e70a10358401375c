/*
 * Handles a tap directly on radioButton2, with the same effect as TempUnit2LayoutListener: calls
 * clearTempUnitRadio, checks the button and sets unit_temp_value to "1".
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.RadioButton

import com.wd.wd_one_release.R

internal class TempUnitRadio2Listener(private val parent: TempUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.clearTempUnitRadio()
        parent.fragment.mTempUnitDialogView.findViewById<RadioButton>(R.id.radioButton2).isChecked =
            true
        parent.fragment.unit_temp_value = "1"
    }
}
