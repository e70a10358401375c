package com.wd.wd_one_release

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.bluetooth.BluetoothGattCharacteristic
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wd.wd_one_release.fragment.ScheduleFragment
import com.wd.wd_one_release.fragment.ScheduleSetFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInDispenser

/** Jobs 48-53: the sleep schedules, opened from the settings tab as the app does. */
@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val server = standIn()

    /** The app's last answers reach its screens within the test, not the next one's. */
    @After fun quiet() = settle()
    private val device = dispenser(server)
    /**
     * Days are seven underscore-separated slots, and ticking day n writes n into slot n: Monday
     * and Wednesday give 1_0_3_0_0_0_0, which is what aNewScheduleIsSavedToOpSchAndListed builds
     * through the picker.
     */
    private val night = "Night/1_0_3_0_0_0_0#22:30/06:15"
    private val nap = "Nap/0_0_0_0_0_6_7#13:00/14:00"

    /**
     * Reads OP_SCH as the cloud holds it, which is what the app's saves change. The overload below
     * writes the device's property directly, so a test can seed rows before the app loads them.
     */
    private fun opSch() = server.property(device, "OP_SCH")
    private fun opSch(rows: String) { device.properties.first { it.name == "OP_SCH" }.value = rows }

    /** Home → settings tab → set_sleep_layout: the schedule list, once it shows OP_SCH's rows. */
    private fun schedules(mode: Int = 1): ScheduleActivity {
        // Mode 2 is the Bluetooth path; CON_TYPE is set before home() so the device already reads
        // BLE when the app first loads it.
        if (mode == 2) device.properties.first { it.name == "CON_TYPE" }.value = "BLE"
        val home = home(server, device, mode).apply { deviceShown() }
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_setting
        // Idling the main looper lets the tab switch commit its fragment before set_sleep_layout
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        home.click(R.id.set_sleep_layout)
        // Rows are counted by their '#'. An empty OP_SCH splits into one empty string without '#',
        // so it expects zero rows.
        val rows = opSch()!!.split(",").count { it.contains("#") }
        // Waiting on scheduleKey as well as the row count keeps a test from starting before the
        // schedule data has arrived; settle() then lets any remaining answers land.
        return (next(home) as ScheduleActivity).also { s -> waitUntil { s.scheduleKey != "" && s.rows().size == rows }; settle() }
    }

    private fun ScheduleActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.schedule_list_recycler_view)
        // The RecyclerView has no real window here, so it is measured and laid out by hand before
        // any view holder exists; the 2000-pixel height must fit every row a test makes.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // A position that was not laid out has no holder, and the !! then fails the test rather
        // than silently dropping a row.
        return (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Opens the tag dialog, types the name and confirms it; the latest alert dialog is taken to be
     * the one the click just opened.
     */
    private fun ScheduleActivity.name(name: String) {
        click(R.id.schedule_tag_layout)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.set_schedule_tag_tv).setText(name)
        dialog.findViewById<View>(R.id.schedule_tag_confirm_tv).performClick()
    }

    /**
     * Goes through the platform TimePickerDialog and its positive button, the same path a user's
     * OK takes, so the app's time-set listener runs.
     */
    private fun ScheduleActivity.time(layout: Int, hour: Int, minute: Int) {
        click(layout)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** The day picker from the editor: a repeat type, custom days ticked (1 = Monday), then back to the editor. */
    private fun ScheduleActivity.days(type: Int, vararg days: Int) {
        // Back returns from the day picker to the editor, and idling afterwards lets that change
        // commit before the next step.
        click(R.id.date_set_layout)
        click(type)
        val boxes = listOf(R.id.day_1_cb, R.id.day_2_cb, R.id.day_3_cb, R.id.day_4_cb, R.id.day_5_cb, R.id.day_6_cb, R.id.day_7_cb)
        days.forEach { click(boxes[it - 1]) }
        onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Confirms the editor ([reply]: what the dispenser answers, where the test answers for it) until OP_SCH is [expected] and listed. */
    private fun ScheduleActivity.save(expected: String, reply: () -> Unit = {}) {
        // reply runs after the click, so a test can play an acknowledgement the save is waiting
        // for.
        click(R.id.check_schedule_tv)
        reply()
        // A save counts as done only when three things hold: the cloud has the expected rows, the
        // list fragment is back, and the list shows one row per comma-separated entry.
        waitUntil { opSch() == expected && supportFragmentManager.findFragmentByTag("ScheduleFragment") != null && rows().size == expected.split(",").size }
    }

    @Test
    fun theListShowsEachScheduleOfOpSch() {
        opSch("$night,$nap")
        val s = schedules()
        assertEquals("睡眠排程", s.supportActionBar!!.title)
        val rows = s.rows()
        assertEquals(listOf("Night", "Nap"), rows.map { it.text(R.id.schedule_name_tv) })
        // The list shows times on a 12-hour clock without zero-padding the hour: 22:30 shows as
        // 10:30 and 13:00 as 1:00, while 06:15 keeps its leading zero.
        assertEquals(listOf("10:30", "1:00"), rows.map { it.text(R.id.time_1_tv) })
        assertEquals(listOf("06:15", "2:00"), rows.map { it.text(R.id.time_2_tv) })
    }

    @Test
    fun aNewScheduleIsSavedToOpSchAndListed() {
        val s = schedules()
        assertEquals(0, s.rows().size)
        s.click(R.id.add_btn)
        s.time(R.id.schedule_start_layout, 22, 30)
        s.time(R.id.schedule_end_layout, 6, 15)
        s.days(R.id.date_type_3_radio, 1, 3)
        s.name("Night")
        // The editor shows the chosen start in the same 12-hour form before anything is saved.
        assertEquals("10:30", s.findViewById<TextView>(R.id.schedule_start_tv).text.toString())
        s.save(night)
        assertEquals("Night", s.rows()[0].text(R.id.schedule_name_tv))

        s.click(R.id.add_btn)
        s.name("Lunch")
        // Type 2 with no boxes ticked yields 1_2_3_4_5_0_0, the first five slots. Setting the
        // name, days and times in a different order from the first schedule shows the result does
        // not depend on that order.
        s.days(R.id.date_type_2_radio)
        s.time(R.id.schedule_start_layout, 12, 0)
        s.time(R.id.schedule_end_layout, 13, 5)
        // The new row is appended after the existing one.
        s.save("$night,Lunch/1_2_3_4_5_0_0#12:00/13:05")
    }

    @Test
    fun editingAScheduleRewritesItsRowOnly() {
        opSch("$night,$nap")
        val s = schedules()
        // Clicking a row opens the editor prefilled with that schedule. Only the name and end time
        // change here, so the days and start carry over unchanged and the other row stays as it
        // was.
        s.rows()[1].findViewById<View>(R.id.schedule_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Nap", s.findViewById<TextView>(R.id.schedule_tag_tv).text.toString())
        assertEquals("1:00", s.findViewById<TextView>(R.id.schedule_start_tv).text.toString())
        s.name("Siesta")
        s.time(R.id.schedule_end_layout, 14, 30)
        s.save("$night,Siesta/0_0_0_0_0_6_7#13:00/14:30")
    }

    @Test
    fun deletingAScheduleRemovesItsRow() {
        opSch("$night,$nap")
        val s = schedules()
        s.rows()[0].findViewById<View>(R.id.delete_img).performClick()
        // Deleting the first row leaves just nap. Deleting the last one leaves OP_SCH as an empty
        // string rather than removing it.
        waitUntil { opSch() == nap && s.rows().size == 1 }
        s.rows()[0].findViewById<View>(R.id.delete_img).performClick()
        waitUntil { opSch() == "" && s.rows().isEmpty() }
    }

    @Test
    fun aDayTakesAtMostTwoSlotsAndAnUnfinishedScheduleIsNotSent() {
        opSch("$night,Gym/1_2_0_0_0_0_0#07:00/08:00")
        val s = schedules()
        s.click(R.id.add_btn)
        // Confirming a fresh schedule with nothing set must send nothing; the last assertion
        // checks that OP_SCH is untouched.
        s.click(R.id.check_schedule_tv)
        s.click(R.id.date_set_layout)
        s.click(R.id.date_type_1_radio)
        // Monday already has two slots, night's 1 and Gym's 1. Any choice that covers Monday is
        // refused with this alert, and the choice is undone, leaving no date string.
        assertEquals("同一天排程最多設定兩個時段，請重新設定。", alert("").message())
        alert("").confirm()
        assertFalse(s.findViewById<CompoundButton>(R.id.date_type_1_radio).isChecked)
        assertEquals("", s.scheduleDateString)
        s.click(R.id.date_type_3_radio)
        s.click(R.id.day_1_cb)
        alert("").confirm()
        assertFalse(s.findViewById<CheckBox>(R.id.day_1_cb).isChecked)
        // Tuesday holds only Gym's slot, so it can be ticked, and it is recorded as 0_2_0_0_0_0_0.
        s.click(R.id.day_2_cb)
        assertTrue(s.findViewById<CheckBox>(R.id.day_2_cb).isChecked)
        assertEquals("0_2_0_0_0_0_0", s.scheduleDateString)
        // Type 2 covers Monday again. After the alert, the earlier type 3 choice and its ticked
        // day stay selected.
        s.click(R.id.date_type_2_radio)
        alert("").confirm()
        assertTrue(s.findViewById<CompoundButton>(R.id.date_type_3_radio).isChecked && s.findViewById<CheckBox>(R.id.day_2_cb).isChecked)
        assertEquals("0_2_0_0_0_0_0", s.scheduleDateString)
        assertEquals("$night,Gym/1_2_0_0_0_0_0#07:00/08:00", opSch())
    }

    @Test
    fun withoutNetworkSavingShowsTheDisconnectedToast() {
        val s = schedules()
        // The cloud is taken down only after the list has loaded, so only the save meets the
        // outage and OP_SCH stays empty.
        server.down = true
        s.click(R.id.add_btn)
        s.time(R.id.schedule_start_layout, 22, 30)
        s.time(R.id.schedule_end_layout, 6, 15)
        s.days(R.id.date_type_3_radio, 1)
        s.click(R.id.check_schedule_tv)
        waitUntil { ShadowToast.getTextOfLatestToast() == "目前行動裝置連線已斷開，請確認網路連線狀態" }
        assertEquals("", opSch())
    }

    /** The dispenser's bytes as the text they encode (it keeps each byte as one char). */
    private fun StandInDispenser.text(cmd: Int) = String(values[cmd]!!.map { it.code.toByte() }.toByteArray())

    /** Chinese names reach the dispenser whole, in UTF-8, on save and on delete. */
    @Test
    fun overBluetoothTheScheduleGoesToTheDispenserThenTheCloud() {
        // Registers a dispenser under the device's MAC, so the Bluetooth path finds it.
        val ble = StandInDispenser.add("WD1:1234", device.mac)
        val siesta = "午睡/0_0_0_0_0_6_7#13:00/14:00"
        val late = "夜間/1_0_3_0_0_0_0#22:30/06:15"
        opSch(siesta)
        // opened before the home screen's 3 s Bluetooth scan ends (the scan's result is the home issue's)
        val s = schedules(mode = 2)
        s.click(R.id.add_btn)
        s.time(R.id.schedule_start_layout, 22, 30)
        s.time(R.id.schedule_end_layout, 6, 15)
        s.days(R.id.date_type_3_radio, 1, 3)
        s.name("夜間")
        s.save("$siesta,$late")
        // The dispenser receives the whole row list, not just the new row, followed by a comma and
        // a NUL. The Chinese names read back whole once the bytes are decoded as UTF-8.
        assertEquals("$siesta,$late,\u0000", ble.text(0x66))

        s.rows()[0].findViewById<View>(R.id.delete_img).performClick()
        waitUntil { opSch() == late && s.rows().size == 1 }
        // After the delete, the dispenser's copy is rewritten to the remaining row in the same
        // form.
        assertEquals("$late,\u0000", ble.text(0x66))
    }

    /** A reply holding a byte below 0x10 (a NUL after the ACK) is read as that ACK, on save and on delete. */
    @Test
    fun overBluetoothAReplyWithALowByteIsReadAsItsAck() {
        val ble = StandInDispenser.add("WD1:1234", device.mac)
        opSch(nap)
        val s = schedules(mode = 2)
        ble.inRange = false // no connection comes up: the test answers in the dispenser's place
        // One characteristic carrying ACK plus a NUL byte is reused for both the save and the
        // delete. Each time it is fed to the callback of the fragment that is waiting at that
        // point.
        val ack = BluetoothGattCharacteristic(StandInDispenser.NOTIFY, 0, 0).apply { value = "ACK\u0000".toByteArray() }
        s.click(R.id.add_btn)
        s.time(R.id.schedule_start_layout, 22, 30)
        s.time(R.id.schedule_end_layout, 6, 15)
        s.days(R.id.date_type_3_radio, 1, 3)
        s.name("Night")
        // reply runs right after the confirm click, while ScheduleSetFragment is the one waiting
        // for the acknowledgement.
        s.save("$nap,$night") {
            (s.supportFragmentManager.findFragmentByTag(ScheduleSetFragment.TAG) as ScheduleSetFragment).mBluetoothGattCallback.onCharacteristicChanged(null, ack)
        }
        // The delete needs its own acknowledgement, this time through ScheduleFragment's callback.
        s.rows()[1].findViewById<View>(R.id.delete_img).performClick()
        (s.supportFragmentManager.findFragmentByTag(ScheduleFragment.TAG) as ScheduleFragment).mBluetoothGattCallback.onCharacteristicChanged(null, ack)
        waitUntil { opSch() == nap && s.rows().size == 1 }
    }
}
