/*
 * Applies a list of device properties to DeviceSetFragment on the thread it runs on, returning
 * early if the fragment's view is gone. Each item is routed by property name: most names go to a
 * setter on the fragment, while WATER_OUT and UNIT_SET store their key on the fragment and update
 * the start button or the unit labels directly; unknown names are skipped. After the list, and
 * only when connectMode is 2, the first run per fragment opens a Bluetooth GATT connection with a
 * three-byte frame and sets is_click_update to "check".
 */
package com.wd.wd_one_release.fragment

import android.widget.Button
import android.widget.TextView
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

class PropertyIdRunnable(private val fragment: DeviceSetFragment, private val items: List<PropertieListInfo>) : Runnable {

    override fun run() {
        LogUtil.i("property name: ${items.size}")
        // The list may come just as the user leaves the screen; once its view is gone there is
        // nothing to apply it to.
        if (fragment.view == null) return
        for (item in items) {
            when (item.property.name) {
                "LIGHT_SET" -> {
                    fragment.setLightSetData(item.property.key, item.property.value)
                }
                "OP_MODE" -> {
                    fragment.setOpModeData(item.property.key, item.property.value)
                }
                "BEEP_FLAG" -> {
                    fragment.setBeepFlagData(item.property.key, item.property.value)
                }
                "PROP_EXT_01" -> {
                    fragment.setColdData(item.property.key, item.property.value)
                }
                "HOT_SAFE" -> {
                    fragment.setHotSafeData(item.property.key, item.property.value)
                }
                "WATER_OUT" -> {
                    // The key is stored whatever the value turns out to be, including values that
                    // change nothing below.
                    fragment.water_out = item.property.key
                    // null and "0" both enable the start button, "0" with its own label and style;
                    // "1" grays and disables it; any other value leaves it unchanged.
                    if (item.property.value == null) {
                        // Only the enabled state changes here, so the text and style keep whatever
                        // an earlier update set.
                        fragment.requireView().findViewById<Button>(R.id.set_start_btn).isEnabled =
                            true
                    } else if (item.property.value == "0") {
                        fragment.requireView().findViewById<Button>(R.id.set_start_btn).text = "啟動"
                        fragment.requireView().findViewById<Button>(R.id.set_start_btn).setTextColor(
                            fragment.resources.getColor(R.color.enable)
                        )
                        fragment.requireView().findViewById<Button>(R.id.set_start_btn)
                            .setBackgroundResource(R.drawable.btn_dusty_bule_out_line_bg)
                        fragment.requireView().findViewById<Button>(R.id.set_start_btn).isEnabled =
                            true
                    } else if (item.property.value == "1") {
                        fragment.requireView().findViewById<Button>(R.id.set_start_btn).text =
                            fragment.getString(R.string.water_out)
                        fragment.requireView().findViewById<Button>(R.id.set_start_btn).setTextColor(
                            fragment.resources.getColor(R.color.disable)
                        )
                        fragment.requireView().findViewById<Button>(R.id.set_start_btn)
                            .setBackgroundResource(R.drawable.btn_gray_out_line_bg)
                        fragment.requireView().findViewById<Button>(R.id.set_start_btn).isEnabled =
                            false
                    }

                    // Outside connectMode 1, check_water_out becomes true; nothing in this code
                    // sets it back to false.
                    if (PreferenceMgr.getInstance(thisApp.getInstance()).connectMode != 1) {
                        if (!fragment.check_water_out) {
                            fragment.check_water_out = true
                        }
                    }
                }
                "UNIT_SET" -> {
                    // The value is the "temp/water" pair; "0" is Celsius / ml, anything else °F / oz.
                    fragment.unit_set = item.property.key
                    // With no slash, both calls return the whole value, so "0" alone yields
                    // Celsius and ml, and "1/0" yields °F with ml.
                    fragment.unit_temp_value = item.property.value.substringBefore("/")
                    fragment.unit_water_value = item.property.value.substringAfter("/")
                    // 單位連動
                    fragment.requireView().findViewById<TextView>(R.id.set_temp_tv).text =
                        fragment.getString(if (fragment.unit_temp_value == "0") R.string.temperature_c else R.string.temperature_f) //顯示目前溫度單位
                    fragment.requireView().findViewById<TextView>(R.id.set_water_tv).text =
                        fragment.getString(if (fragment.unit_water_value == "0") R.string.water_ml else R.string.water_oz) //顯示目前水量單位
                }
            }
        }

        // Runs once per fragment: isBleUpdate is set before the work is posted, so later lists
        // skip this block even if the connection attempt then fails.
        if (PreferenceMgr.getInstance(thisApp.getInstance()).connectMode == 2) {
            if (!fragment.isBleUpdate) {
                fragment.isBleUpdate = true
                fragment.activity?.let { activity ->
                    fragment.activity?.runOnUiThread {
                        try {
                            // The loading indicator is hidden before connecting, so a failure
                            // below is only logged, with no message to the user.
                            fragment.htLoading.dismiss()
                            val mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(activity)
                            fragment.mDevice = mBluetoothAdapter.getRemoteDevice(
                                PreferenceMgr.getInstance(
                                    thisApp.getInstance()
                                ).macAddress
                            )
                            // The middle byte is the first entry of the fragment's commendArray,
                            // framed by 0xfb and 0x7e.
                            fragment.mSendValue = fragment.byteArrayOfInts(
                                0xfb,
                                fragment.commendArray[0],
                                0x7e
                            )
                            fragment.mBluetoothGatt = fragment.mDevice?.connectGatt(
                                fragment.context,
                                false,
                                fragment.mBluetoothGattCallback
                            )
                            // Both flags are set only after connectGatt returns without throwing;
                            // an exception skips them.
                            fragment.is_click_update = "check"
                            fragment.canCheckBleStatus = true
                        } catch (e: Exception) {
                            LogUtil.e(DeviceSetFragment.TAG, e.toString())
                        }
                    }

                }
            }
        }
    }
}
