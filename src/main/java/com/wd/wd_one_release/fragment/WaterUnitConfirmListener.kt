/*
 * Applies the picked water unit: shows the loading indicator, sets the set_water_tv label, sends
 * both units through mCommonSetPresenter for the unit_set property, then dismisses the dialog.
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.TextView

import com.wd.wd_one_release.R

internal class WaterUnitConfirmListener(private val parent: WaterUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.htLoading.setLoadingText("Loading...").show()
        // Only "0" gives the water_ml label; every other value gives water_oz.
        if (parent.fragment.unit_water_value == "0") {
            parent.fragment.view!!.findViewById<TextView>(R.id.set_water_tv).text =
                parent.fragment.getString(R.string.water_ml)
        } else {
            parent.fragment.view!!.findViewById<TextView>(R.id.set_water_tv).text =
                parent.fragment.getString(R.string.water_oz)
        }
        // Both units are sent together as "temp/water"
        parent.fragment.mCommonSetPresenter?.let {
            // Sends the temperature unit too: temp "0" with water "1" gives "0/1".
            it.getPropertyUpdate(
                parent.fragment.unit_set,
                parent.fragment.unit_temp_value + "/" + parent.fragment.unit_water_value
            )
        }
        // The dialog is dismissed even when mCommonSetPresenter is null and nothing was sent.
        parent.fragment.mWaterUnitAlertDialog?.dismiss()
    }

}
