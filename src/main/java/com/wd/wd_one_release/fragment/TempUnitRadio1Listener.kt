/*
 * Handles a tap directly on radioButton1, with the same effect as TempUnit1LayoutListener: calls
 * clearTempUnitRadio, checks the button and sets unit_temp_value to "0".
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.RadioButton

import com.wd.wd_one_release.R

internal class TempUnitRadio1Listener(private val parent: TempUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.clearTempUnitRadio()
        parent.fragment.mTempUnitDialogView.findViewById<RadioButton>(R.id.radioButton1).isChecked =
            true
        parent.fragment.unit_temp_value = "0"
    }
}
