/*
 * Applies the picked temperature and volume. It shows the loading indicator, then reads both
 * values back from temp_tv and volume_tv. It converts them to Celsius and millilitres when the
 * fragment's units are "f" and "oz". It then sends "volume/temperature", either through
 * mCommonSetPresenter or, after a delay, over Bluetooth through TemperatureSendRunnable. The
 * picker dialog is dismissed at once, before any delayed send.
 */
package com.wd.wd_one_release.fragment

import android.os.Handler
import android.widget.TextView
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.CommonUtil
import com.wd.wd_one_release.util.LogUtil
import com.wd.wd_one_release.util.UnitUtil

class TemperaturePickerRunnable(val parent: TemperaturePickerClickListener) : Runnable {

    override fun run() {
        parent.fragment.htLoading.setLoadingText("Loading...").show()

        // An empty temp_text falls back to the current newTemperature.
        parent.fragment.requireView().findViewById<TextView>(R.id.temp_tv).text =
            if (parent.fragment.temp_text == "") parent.fragment.newTemperature else parent.fragment.temp_text
        // The unit check runs on the integer parsed back from the field, so a Fahrenheit reading
        // is stored already converted to Celsius.
        parent.fragment.newTemperature = CommonUtil.getStringInt(
            parent.fragment.requireView().findViewById<TextView>(R.id.temp_tv).text.toString()
        ).toString().let { if (parent.fragment.temperatureUnit == "f") UnitUtil.temperatureFtoC(it) else it }
        parent.fragment.newVoleum = CommonUtil.getStringInt(
            parent.fragment.requireView().findViewById<TextView>(R.id.volume_tv).text.toString()
        ).toString().let { if (parent.fragment.voleumUnit == "oz") UnitUtil.volumeOztoMl(it) else it }

        // send data as "volume/temperature"
        if (PreferenceMgr.getInstance(thisApp.getInstance()).connectMode == 1) {
            parent.fragment.mCommonSetPresenter?.getPropertyUpdate(
                parent.fragment.direct_set_id, parent.fragment.newVoleum + "/" +
                        parent.fragment.newTemperature
            )
        } else {
            // Each character becomes its char code; for example, "250/40" gives 50,53,48,47,52,48.
            val payload = (parent.fragment.newVoleum + "/" +
                    parent.fragment.newTemperature).toCharArray().map { it.toInt() }.toIntArray()
            parent.fragment.activity?.let { activity ->
                try {
                    // Handler() binds to the current thread's looper and waits 3000 ms before
                    // TemperatureSendRunnable runs; an exception here is only logged.
                    Handler().postDelayed(TemperatureSendRunnable(activity, this, payload), 3000)
                } catch (e: Exception) {
                    LogUtil.e(e.toString())
                }
            }
        }
        parent.fragment.mAlertDialog?.dismiss()
    }
}
