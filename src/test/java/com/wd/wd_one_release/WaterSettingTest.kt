/*
 * Tests the water tab's preset lists, the preset set screen and the sterilisation schedule through
 * the app's real screens, starting from a launch where the app already holds a chosen device. In
 * mode 1 the other end is the StandInServer cloud; in mode 2 it is a StandInDispenser reached over
 * Bluetooth. Each test seeds device properties, reaches the tab with waterTab(), acts on views,
 * then checks what the server or the dispenser stored. Rows are read as their joined TextView
 * texts, so one string compares title, temperature and volume at once.
 */
package com.wd.wd_one_release

import android.app.AlertDialog
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.wd.wd_one_release.fragment.CommonSetFragment
import com.wd.wd_one_release.fragment.SterilizationFragment
import com.wd.wd_one_release.fragment.SterilizationSetFragment
import com.wd.wd_one_release.fragment.WaterSettingFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInDispenser
import standin.StandInServer
import java.time.Duration

/** Jobs 29-35: the water tab's presets and sterilisation, from a signed-in launch. */
@RunWith(RobolectricTestRunner::class)
class WaterSettingTest {
    /**
     * JUnit builds a new instance for each test method, so this initialiser resets the cloud and
     * the preferences before every test body.
     */
    private val server = standIn()

    /** The app's last answers reach its screens within the test, not the next one's. */
    @After fun quiet() = settle()

    /** Home, once the device is reached, switched to the water tab with its presets loaded. */
    private fun waterTab(device: StandInServer.Device, mode: Int = 1): AppCompatActivity {
        // Waits for the device's connection to show before switching tabs, then waits for the
        // custom list. settle() lets the remaining answers, such as the situation presets, arrive
        // too.
        val home = home(server, device, mode).apply { deviceShown() }
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_water
        waitUntil { home.rows(R.id.customer_recycler_view).isNotEmpty() }
        settle()
        return home
    }

    /**
     * The ids a row may hold; a row of one list has none of the other list's ids, and mapNotNull
     * drops those.
     */
    private val texts = listOf(R.id.common_title_tv, R.id.common_temp_tv, R.id.common_volume,
            R.id.customer_count_tv, R.id.customer_title_tv, R.id.customer_temp_tv, R.id.customer_volume)

    /** The rows that a preset list shows, each as "[count] title temp volume". */
    private fun AppCompatActivity.rows(list: Int): List<String> = children(list).map { row ->
        texts.mapNotNull { row.findViewById<TextView>(it)?.text }.joinToString(" ")
    }

    private fun AppCompatActivity.children(list: Int): List<View> {
        // A missing list gives no rows rather than failing, so waits can poll before the fragment
        // exists.
        val view = findViewById<RecyclerView>(list) ?: return emptyList()
        // A RecyclerView creates child views only once laid out: measuring with zero specs
        // (unspecified) and laying out in 1000×2000 px binds only the rows that fit that height.
        view.measure(0, 0); view.layout(0, 0, 1000, 2000)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    /** Taps the row titled [title] and opens the screen it starts. */
    private fun AppCompatActivity.tapRow(list: Int, title: String): AppCompatActivity {
        // Matches a row by any of its texts; first throws if no row has the title, and next(this)
        // then opens the activity the click started.
        children(list).first { row -> texts.any { row.findViewById<TextView>(it)?.text == title } }.performClick()
        return next(this)
    }

    /** Picks [value] on the number picker that the tapped row opened, as a turn of its wheel does. */
    private fun AppCompatActivity.pick(row: Int, value: Int) {
        // The row's click opens an alert whose NumberPicker is reused for each setting.
        click(row)
        val picker = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).findViewById<NumberPicker>(R.id.temp_picker)
        // The listener is called with the picker's current value as old and [value] as new. The
        // picker's own value is left unchanged, so the screen learns the pick only through its
        // listener.
        shadowOf(picker).onValueChangeListener.onValueChange(picker, picker.value, value)
    }

    /** Runs the main looper a second at a time (the BLE queries go out 2 s apart) until [done]. */
    private fun overBle(done: () -> Boolean) {
        // Each time [done] is false the looper's clock advances 1 s, so the delayed BLE queries
        // fire. With waitUntil's 20 ms sleeps, its 10 s deadline spans many simulated seconds.
        waitUntil { done().also { if (!it) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) } }
    }

    /** The water tab's sterilisation panel. */
    private fun AppCompatActivity.sterilisationPanel() = supportFragmentManager.findFragmentByTag(WaterSettingFragment.TAG)!!
        .childFragmentManager.findFragmentById(R.id.sterilization_container) as SterilizationFragment

    /** The sterilisation panel's schedule row: the set screen, once it has the CLEAR_FLAG key. */
    private fun AppCompatActivity.sterilisationSet(): AppCompatActivity {
        click(R.id.sterilization_time_layout)
        val set = next(this)
        // The toolbar title confirms that the schedule screen opened, not another settings screen.
        assertEquals("殺菌排程", set.findViewById<Toolbar>(R.id.water_set_toolbar).title)
        val screen = set.supportFragmentManager.findFragmentByTag(SterilizationSetFragment.TAG) as SterilizationSetFragment
        // The write on confirm goes to this key, so the test must wait until the fragment has
        // loaded it before confirming.
        waitUntil { screen.clearFlagKey != "" }
        return set
    }

    @Test
    fun theWaterTabShowsThePresets() {
        val home = waterTab(dispenser(server))
        assertEquals(listOf("熱水 90 250", "咖啡 60 300", "牛奶 45 200", "冰水 40 150"), home.rows(R.id.common_recycler_view))
        assertEquals(listOf("1 Tea 60 300", "2 Coffee 80 200", "3 3  "), home.rows(R.id.customer_recycler_view).take(3))
        assertEquals("45", home.findViewById<TextView>(R.id.common_temp_tv).text)
        assertEquals("250", home.findViewById<TextView>(R.id.common_volume).text)
    }

    @Test
    fun aSituationPresetGetsANewTemperatureVolumeAndName() {
        val device = dispenser(server)
        val set = waterTab(device).tapRow(R.id.common_recycler_view, "咖啡")
        // The "type" extra tells the set screen which list the row came from.
        assertEquals("common", set.intent.getStringExtra("type"))
        set.pick(R.id.common_temperature_layout, 70)
        set.pick(R.id.common_volume_layout, 50)
        set.type(R.id.customer_et, "Latte")
        set.click(R.id.water_set_confirm_tv)
        waitUntil { set.isFinishing }
        // From "300/60", the picks and the typed name give the stored "volume/temp/name" form
        // "350/70/Latte".
        assertEquals("350/70/Latte", server.property(device, "SITUAT_2"))
    }

    @Test
    fun aSituationPresetSavedWithoutANameKeepsItsTitle() {
        val device = dispenser(server)
        val set = waterTab(device).tapRow(R.id.common_recycler_view, "冰水")
        set.pick(R.id.common_temperature_layout, 15)
        set.click(R.id.water_set_confirm_tv)
        waitUntil { set.isFinishing }
        // waterTab builds a new home activity, so this list is read back from the cloud; only the
        // temperature changed and the title stays.
        assertEquals("冰水 15 150", waterTab(device).rows(R.id.common_recycler_view).last())
    }

    @Test
    fun aCustomPresetKeepsItsNameWhenNoneIsTyped() {
        val device = dispenser(server)
        val set = waterTab(device).tapRow(R.id.customer_recycler_view, "Tea")
        assertEquals("customer", set.intent.getStringExtra("type"))
        // A custom preset's toolbar shows its name, and saving without a typed name keeps it in
        // the stored value.
        assertEquals("Tea", set.findViewById<Toolbar>(R.id.water_set_toolbar).title)
        set.pick(R.id.common_temperature_layout, 65)
        set.click(R.id.water_set_confirm_tv)
        waitUntil { set.isFinishing }
        assertEquals("300/65/Tea", server.property(device, "FAST_1"))
    }

    @Test
    fun inMode2ThePresetsComeOverBleAndTheDirectPresetIsSetThereThenInTheCloud() {
        val device = dispenser(server, "BLE")
        val ble = StandInDispenser.add("WD1:1234", device.mac)
        // The i-th command code gets "(200+10i)/(50+i)", so index 0 holds "200/50" and index 13
        // holds "330/63".
        intArrayOf(0x81, 0x7C, 0x7D, 0x7E, 0x7F, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8A)
            .forEachIndexed { i, cmd -> ble.values[cmd] = "${200 + 10 * i}/${50 + i}" }
        val home = waterTab(device, 2)
        // The nine custom rows come from indices 5 to 13. The ninth, from index 13, shows count 9,
        // default title 9, then 63 and 330.
        overBle { home.rows(R.id.customer_recycler_view).size == 9 && home.rows(R.id.customer_recycler_view)[8] == "9 9 63 330" }
        // The four situation rows come from indices 1 to 4, and the direct preset's temperature
        // from index 0.
        assertEquals(listOf("熱水 51 210", "咖啡 52 220", "牛奶 53 230", "冰水 54 240"), home.rows(R.id.common_recycler_view))
        assertEquals("50", home.findViewById<TextView>(R.id.common_temp_tv).text)

        home.click(R.id.direct_layout)
        val set = next(home)
        set.pick(R.id.common_temperature_layout, 60)
        set.click(R.id.water_set_confirm_tv)
        // The write waits for the dispenser's answer, which only comes as the looper runs, hence
        // overBle rather than waitUntil.
        overBle { set.isFinishing }
        assertEquals("200/60", ble.values[0x81])
        // The dispenser keeps "volume/temp"; the cloud copy gets a trailing slash for the empty
        // name.
        assertEquals("200/60/", server.property(device, "FAST_0"))
    }

    @Test
    fun inOuncesTheVolumeWheelStartsAtTheShownVolumeAndThePickIsSavedInMillilitres() {
        val device = dispenser(server)
        // UNIT_SET is changed before the tab loads, so the set screen opens with it.
        device.properties.first { it.name == "UNIT_SET" }.value = "0/1"
        val set = waterTab(device).tapRow(R.id.common_recycler_view, "咖啡")
        set.pick(R.id.common_volume_layout, 5)
        val picker = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).findViewById<NumberPicker>(R.id.temp_picker)
        // pick() leaves the wheel's own position untouched, so this reads the position the screen
        // opened the wheel at.
        assertEquals("10", picker.displayedValues[picker.value])
        set.click(R.id.water_set_confirm_tv)
        waitUntil { set.isFinishing }
        // The stored volume is in millilitres, whatever the wheel showed.
        assertEquals("236/60/", server.property(device, "SITUAT_2"))
    }

    @Test
    @Suppress("DEPRECATION")
    fun inMode2APresetIsSavedOnAnAckEndingInANewlineAndNotOnANack() {
        val device = dispenser(server, "BLE")
        val ble = StandInDispenser.add("WD1:1234", device.mac)
        val home = waterTab(device, 2)
        // Out of range, no GATT connection comes up, so the dispenser sends nothing and every
        // answer below comes from reply().
        ble.inRange = false // the test plays the dispenser's replies
        val set = home.tapRow(R.id.common_recycler_view, "咖啡")
        val screen = set.supportFragmentManager.findFragmentByTag(CommonSetFragment.TAG) as CommonSetFragment
        // Feeds a notification straight into the screen's own callback, on the last GATT the
        // device was given; it uses the deprecated two-argument overload, hence the suppression.
        fun reply(text: String) = screen.mBluetoothGattCallback.onCharacteristicChanged(shadowOf(ble.device).bluetoothGatts.last(),
                BluetoothGattCharacteristic(StandInDispenser.NOTIFY, 0, 0).apply { value = text.toByteArray() })
        set.pick(R.id.common_temperature_layout, 70)
        set.click(R.id.water_set_confirm_tv)
        reply("NACK")
        // After the NACK the loading dialog is gone, an error toast is shown and the cloud value
        // is unchanged.
        assertFalse(screen.htLoading.isShowing)
        assertEquals("藍芽裝置錯誤", ShadowToast.getTextOfLatestToast())
        assertEquals("300/60", server.property(device, "SITUAT_2"))

        set.click(R.id.water_set_confirm_tv)
        // Only an answer of "ACK" followed by a newline lets the screen finish and write the
        // cloud.
        reply("ACK\n")
        waitUntil { set.isFinishing }
        assertEquals("300/70/", server.property(device, "SITUAT_2"))
    }

    @Test
    fun inMode2AnUnreachedDispenserGetsOneConnectionAtATimeAndAnotherOnceItFails() {
        val device = dispenser(server, "BLE")
        val ble = StandInDispenser.add("WD1:1234", device.mac).apply { inRange = false }
        // The set-up is done by hand because waterTab would wait for preset rows that cannot come
        // while the dispenser is unreached.
        val home = home(server, device, 2).apply { deviceShown() }
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_water
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten simulated seconds while out of range still leave a single GATT: the pending attempt
        // is not repeated.
        assertEquals(1, shadowOf(ble.device).bluetoothGatts.size)

        ble.inRange = true // and the attempt fails as Android reports one that never came up
        shadowOf(ble.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        // After the reported failure the app connects again, and now in range, the presets arrive.
        overBle { home.rows(R.id.customer_recycler_view).isNotEmpty() }
    }

    @Test
    fun theWaterTabPollsOnlyWhileItIsShown() {
        val home = waterTab(dispenser(server))
        val tabs = home.findViewById<BottomNavigationView>(R.id.navigationView)
        // Leaving the tab and coming back again must not leave the first visit's poll running.
        tabs.selectedItemId = R.id.navigation_home
        home.deviceShown()
        settle()
        tabs.selectedItemId = R.id.navigation_water
        waitUntil { home.rows(R.id.customer_recycler_view).isNotEmpty() }
        settle()
        // The messages waiting in the main looper's queue: the tab's poll once, not the gone tab's as well
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as Message?
        val queued = generateSequence(Looper.getMainLooper().queue.field("mMessages")) { it.field("next") }
        // Counts queued messages whose callback class is named under WaterSettingFragment; exactly
        // one means only the shown tab polls.
        assertEquals(1, queued.count { it.callback?.javaClass?.name?.startsWith(WaterSettingFragment::class.java.name) == true })
    }

    @Test
    fun theTabShowsNoValuesAndOpensNoPresetWhileTheDeviceIsNotReached() {
        // online = false makes the device unreachable in the cloud, so no property values come.
        val home = home(server, dispenser(server).also { it.online = false })
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_water
        waitUntil { home.rows(R.id.common_recycler_view).isNotEmpty() }
        // The first situation row keeps its title with both value texts empty.
        assertEquals("熱水  ", home.rows(R.id.common_recycler_view)[0])
        home.children(R.id.common_recycler_view)[0].performClick()
        home.click(R.id.direct_layout)
        // Neither a row nor the direct preset starts a set screen while no values have come.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun sterilisingNowWritesTheRunningFlag() {
        val device = dispenser(server)
        val set = waterTab(device).sterilisationSet()
        set.click(R.id.sterilization_start_btn)
        // Starting now asks for confirmation in an alert first; only its positive button writes
        // the flag.
        alert("殺菌提醒").confirm()
        waitUntil { set.isFinishing }
        assertEquals("3/0", server.property(device, "CLEAR_FLAG"))
    }

    @Test
    fun sterilisingInNHoursWritesTheDelayAndThePanelShowsIt() {
        val device = dispenser(server)
        // Two schedule entries: the one ending "/0" is expected among the on-time dates, the one
        // ending "/1" among the delayed dates.
        device.properties.first { it.name == "CLEAR_DATE" }.value = "20261201/0,20261205/1"
        val home = waterTab(device)
        val set = home.sterilisationSet()
        set.pick(R.id.sterilization_set_layout, 3)
        // The text shows the picked number of hours as soon as the wheel turns, before anything is
        // saved.
        assertEquals("3 小時後", set.findViewById<TextView>(R.id.sterilization_set_time_tv).text)
        set.click(R.id.water_set_confirm_tv)
        waitUntil { set.isFinishing }
        assertEquals("2/3", server.property(device, "CLEAR_FLAG"))

        // Switching away and back makes the panel load again, now with the new delay.
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_home
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_water
        waitUntil { home.findViewById<TextView>(R.id.sterilization_time_tv)?.text == "3" }
        val panel = home.sterilisationPanel()
        // CalendarDay takes a zero-based month here: the stored month 12 is passed as 11.
        assertTrue(CalendarDay.from(2026, 11, 1) in panel.dates_on_time && CalendarDay.from(2026, 11, 5) in panel.dates_delay)
    }

    @Test
    fun aRunningSterilisationCannotStartAgainAndAnUnturnedWheelMeansOneHour() {
        val device = dispenser(server)
        // A running flag comes from the cloud before the tab loads.
        device.properties.first { it.name == "CLEAR_FLAG" }.value = "3/0"
        val set = waterTab(device).sterilisationSet()
        assertFalse(set.findViewById<Button>(R.id.sterilization_start_btn).isEnabled)
        set.click(R.id.water_set_confirm_tv)
        waitUntil { set.isFinishing }
        // With the wheel never turned, the saved delay is 1.
        assertEquals("2/1", server.property(device, "CLEAR_FLAG"))
    }

    @Test
    fun theSterilisationPanelShowsTheDatesOfItsLastLoadOnly() {
        val device = dispenser(server)
        val dates = device.properties.first { it.name == "CLEAR_DATE" }.apply { value = "20261201/0,20261205/1" }
        val panel = waterTab(device).sterilisationPanel()
        assertEquals(listOf(CalendarDay.from(2026, 11, 1)), panel.dates_on_time)

        dates.value = "20261205/1"
        // Dropping the panel to STARTED and back to RESUMED makes it load again without leaving
        // the tab.
        panel.parentFragmentManager.beginTransaction().setMaxLifecycle(panel, Lifecycle.State.STARTED).commitNow()
        panel.parentFragmentManager.beginTransaction().setMaxLifecycle(panel, Lifecycle.State.RESUMED).commitNow()
        // The on-time list empties, so a load replaces the lists instead of adding to them.
        waitUntil { panel.dates_on_time.isEmpty() }
        assertEquals(listOf(CalendarDay.from(2026, 11, 5)), panel.dates_delay)
    }
}
