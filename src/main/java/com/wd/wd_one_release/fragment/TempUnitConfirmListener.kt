/*
 * Applies the picked temperature unit: shows the loading indicator, sets the set_temp_tv label,
 * sends both units through mCommonSetPresenter for the unit_set property, then dismisses the
 * dialog.
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.TextView

import com.wd.wd_one_release.R

internal class TempUnitConfirmListener(private val parent: TempUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.htLoading.setLoadingText("Loading...").show()
        // Only "0" gives the temperature_c label; every other value gives temperature_f.
        if (parent.fragment.unit_temp_value == "0") {
            parent.fragment.view!!.findViewById<TextView>(R.id.set_temp_tv)
                .text = parent.fragment.getString(R.string.temperature_c)
        } else {
            parent.fragment.view!!.findViewById<TextView>(R.id.set_temp_tv)
                .text = parent.fragment.getString(R.string.temperature_f)
        }
        // Both units are sent together as "temp/water"
        parent.fragment.mCommonSetPresenter?.let {
            // Sends the water unit too: temp "1" with water "0" gives "1/0".
            it.getPropertyUpdate(
                parent.fragment.unit_set,
                parent.fragment.unit_temp_value + "/" + parent.fragment.unit_water_value
            )
        }
        // The dialog is dismissed even when mCommonSetPresenter is null and nothing was sent.
        parent.fragment.mTempUnitAlertDialog?.dismiss()
    }

}
