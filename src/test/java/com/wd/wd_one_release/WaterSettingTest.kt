package com.wd.wd_one_release

import android.app.AlertDialog
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

/** Jobs 29-35: the water tab's presets and sterilisation, from a signed-in launch. */
@RunWith(RobolectricTestRunner::class)
class WaterSettingTest {
    private val server = standIn()

    /** Home, once the device is reached, switched to the water tab with its presets loaded. */
    private fun waterTab(device: StandInServer.Device, mode: Int = 1): AppCompatActivity {
        val home = home(server, device, mode)
        waitUntil { prefs().getIsConnecting() == 1 }
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_water
        waitUntil { home.rows(R.id.customer_recycler_view).isNotEmpty() }
        return home
    }

    private val texts = listOf(R.id.common_title_tv, R.id.common_temp_tv, R.id.common_volume,
            R.id.customer_title_tv, R.id.customer_temp_tv, R.id.customer_volume)

    /** The rows that a preset list shows, each as "title temp volume". */
    private fun AppCompatActivity.rows(list: Int): List<String> = children(list).map { row ->
        texts.mapNotNull { row.findViewById<TextView>(it)?.text }.joinToString(" ")
    }

    private fun AppCompatActivity.children(list: Int): List<View> {
        val view = findViewById<RecyclerView>(list) ?: return emptyList()
        view.measure(0, 0); view.layout(0, 0, 1000, 2000)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    /** Taps the row titled [title] and opens the screen it starts. */
    private fun AppCompatActivity.tapRow(list: Int, title: String): AppCompatActivity {
        children(list).first { row -> texts.any { row.findViewById<TextView>(it)?.text == title } }.performClick()
        return next(this)
    }

    /** Picks [value] on the number picker that the tapped row opened, as a turn of its wheel does. */
    private fun AppCompatActivity.pick(row: Int, value: Int) {
        click(row)
        val picker = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).findViewById<NumberPicker>(R.id.temp_picker)
        shadowOf(picker).onValueChangeListener.onValueChange(picker, picker.value, value)
    }

    @Test
    fun theWaterTabShowsThePresets() {
        val home = waterTab(dispenser(server))
        assertEquals(listOf("熱水 90 250", "咖啡 60 300", "牛奶 45 200", "冰水 40 150"), home.rows(R.id.common_recycler_view))
        println(home.rows(R.id.customer_recycler_view))
        assertEquals("45", home.findViewById<TextView>(R.id.common_temp_tv).text)
        assertEquals("250", home.findViewById<TextView>(R.id.common_volume).text)
    }

    @Test
    fun aSituationPresetGetsANewTemperatureVolumeAndName() {
        val device = dispenser(server)
        val set = waterTab(device).tapRow(R.id.common_recycler_view, "咖啡")
        assertEquals("common", set.intent.getStringExtra("type"))
        set.pick(R.id.common_temperature_layout, 70)
        set.pick(R.id.common_volume_layout, 50)
        set.type(R.id.customer_et, "Latte")
        set.click(R.id.water_set_confirm_tv)
        waitUntil { set.isFinishing }
        assertEquals("350/70/Latte", server.property(device, "SITUAT_2"))
    }
}
