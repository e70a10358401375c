/*
 * Selects the first temperature-unit option: clears the other radios, checks radioButton1 and
 * stores "0", which PropertyIdRunnable shows as Celsius.
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.RadioButton
import com.wd.wd_one_release.R

class TempUnitOptionListener(private val outer :TempUnitDialogRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        outer.fragment.clearTempUnitRadio()
        outer.fragment.mTempUnitDialogView.findViewById<RadioButton>(R.id.radioButton1).isChecked = true
        outer.fragment.unit_temp_value = "0"
    }
}
