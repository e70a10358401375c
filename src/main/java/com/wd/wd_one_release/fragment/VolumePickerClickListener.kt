/*
 * Handles the confirm click of HomeFragment's volume picker, working entirely through that
 * fragment's public fields. It shows the spinner and writes the chosen volume to volume_tv. It
 * then turns the displayed temperature and volume into newTemperature and newVoleum, sends them as
 * "volume/temperature" either to the cloud presenter or to a delayed local VolumeSendRunnable, and
 * closes the picker dialog.
 */
package com.wd.wd_one_release.fragment

import android.os.Handler
import android.view.View
import android.widget.TextView
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.LogUtil
import com.wd.wd_one_release.util.UnitUtil

class VolumePickerClickListener(val  fragment: HomeFragment) :View.OnClickListener {
    override fun onClick(view: View) {

        if (fragment.activity != null) {

            fragment.activity!!.runOnUiThread {
                fragment.htLoading.setLoadingText("Loading...").show()

                // An empty voleum_text falls back to the last newVoleum, so the label is never
                // blanked.
                fragment.requireView().findViewById<TextView>(R.id.volume_tv).text = if (fragment.voleum_text == "") fragment.newVoleum else fragment.voleum_text

                //更新水溫格式
                fragment.newTemperature = if (fragment.temperatureUnit == "f") UnitUtil.temperatureFtoC(fragment.requireView().findViewById<TextView>(R.id.temp_tv).text.toString()) else fragment.requireView().findViewById<TextView>(R.id.temp_tv).text.toString()
                //更新水量
                fragment.newVoleum = if (fragment.voleumUnit == "oz") UnitUtil.volumeOztoMl(fragment.requireView().findViewById<TextView>(R.id.volume_tv).text.toString()) else fragment.requireView().findViewById<TextView>(R.id.volume_tv).text.toString()

                // Only connectMode 1 uses the cloud path; every other value sends locally.
                if (PreferenceMgr.getInstance(thisApp.instance).connectMode == 1) {
                    //透過雲端下發指令
                    fragment.mCommonSetPresenter?.getPropertyUpdate(fragment.direct_set_id, fragment.newVoleum + "/" + fragment.newTemperature)
                }
                else {
                    //透過本地端下發指令
                    val payload = (fragment.newVoleum + "/" + fragment.newTemperature).toCharArray().map { it.toInt() }.toIntArray()
                    if (fragment.activity != null) {
                        try {
                            // The Handler binds to the main looper because this code runs inside
                            // runOnUiThread. The payload is char codes, so "250/40" becomes
                            // [50,53,48,47,52,48], sent after 3000 ms.
                            Handler().postDelayed(VolumeSendRunnable(fragment.activity!!,this,payload), 3000)
                        }
                        catch (e: Exception) {
                            LogUtil.e(e.toString())
                        }
                    }
                }
                // The dialog closes as soon as the command is sent or scheduled, before any local
                // send runs.
                fragment.mAlertDialog?.dismiss()
            }
        }


    }
}
