package com.wd.wd_one_release

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wd.wd_one_release.fragment.DeviceSetFragment
import com.wd.wd_one_release.fragment.SetLightFragment
import com.wd.wd_one_release.fragment.SetVoiceFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInDispenser
import standin.StandInServer
import java.util.UUID

/** Jobs 36-47: HomeActivity's settings tab and the beep and light screens it opens. */
@RunWith(RobolectricTestRunner::class)
class SystemSettingTest {
    private val server = standIn()

    /** The app's last answers reach its screens within the test, not the next one's. */
    @After fun quiet() = settle()
    private val device = dispenser(server)

    /** The settings tab of a signed-in launch, once the device is online and the settings loaded. */
    private fun settings(mode: Int = 1): AppCompatActivity {
        // Set before home() so the device reads BLE from the app's first load.
        if (mode == 2) set("CON_TYPE", "BLE")
        val home = home(server, device, mode).apply { deviceShown() }
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_setting
        // LIGHT_SET's value followed by % on the light label shows the settings have reached the
        // views; a value of 3 shows as 3%.
        waitUntil { home.text(R.id.set_light_tv) == "${server.property(device, "LIGHT_SET")}%" }
        settle()
        return home
    }

    /**
     * Null-safe, so a view missing from the current tab reads as null instead of throwing.
     */
    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    private fun set(name: String, value: String) { device.properties.first { it.name == name }.value = value }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Idles after the click, so whatever the dialog posts runs before the next step.
     */
    private fun AlertDialog.tap(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private inline fun <reified T> AppCompatActivity.fragment(tag: String) = supportFragmentManager.findFragmentByTag(tag) as T

    /** A notification from the dispenser with [text], as the Bluetooth stack hands it to the app. */
    @Suppress("DEPRECATION")
    private fun BluetoothGattCallback.answer(text: String) = onCharacteristicChanged(null,
        BluetoothGattCharacteristic(StandInDispenser.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply { value = text.toByteArray() })

    @Test
    fun loadingShowsEveryControlsValue() {
        set("OP_MODE", "1"); set("UNIT_SET", "1/0"); set("BEEP_FLAG", "3")
        // UNIT_SET's first half sets the temperature unit and its second half the volume unit, so
        // 1/0 shows °F and ml.
        val home = settings()
        assertEquals("節能", home.text(R.id.work_mode_tv))
        assertTrue(home.findViewById<Switch>(R.id.hot_water_switch).isChecked)
        assertEquals("大", home.text(R.id.beep_flag_tv))
        assertEquals("°F", home.text(R.id.set_temp_tv))
        assertEquals("ml", home.text(R.id.set_water_tv))
        assertEquals("3%", home.text(R.id.set_light_tv))
    }

    @Test
    fun theModeDialogSetsTheOperatingMode() {
        val home = settings()
        home.click(R.id.mode_layout)
        // The third mode entry writes OP_MODE 2.
        dialog().tap(R.id.mode_3_layout)
        dialog().tap(R.id.temp_unit_confirm_btn)
        waitUntil { server.property(device, "OP_MODE") == "2" }
    }

    @Test
    fun theHotWaterSwitchSetsHotWaterSafety() {
        val home = settings()
        home.click(R.id.hot_water_switch)
        waitUntil { server.property(device, "HOT_SAFE") == "0" }
    }

    @Test
    fun theTemperatureUnitKeepsTheVolumeUnit() {
        set("UNIT_SET", "0/1")
        // The second temperature unit changes only the first half: 0/1 becomes 1/1.
        val home = settings()
        home.click(R.id.set_temp_layout)
        dialog().tap(R.id.temp_unit_2_layout)
        dialog().tap(R.id.temp_unit_confirm_btn)
        waitUntil { server.property(device, "UNIT_SET") == "1/1" }
        assertEquals("°F", home.text(R.id.set_temp_tv))
    }

    @Test
    fun theVolumeUnitKeepsTheTemperatureUnit() {
        set("UNIT_SET", "1/0")
        // Likewise, the second volume unit changes only the second half: 1/0 becomes 1/1.
        val home = settings()
        home.click(R.id.set_water_layout)
        dialog().tap(R.id.water_unit_2_layout)
        dialog().tap(R.id.water_unit_confirm_btn)
        waitUntil { server.property(device, "UNIT_SET") == "1/1" }
        assertEquals("oz", home.text(R.id.set_water_tv))
    }

    @Test
    fun aUnitClickedInACancelledDialogIsNotWhatTheReopenedDialogConfirms() {
        set("UNIT_SET", "1/0")
        val home = settings()
        home.click(R.id.set_water_layout)
        dialog().tap(R.id.water_unit_2_layout)
        // A unit that was clicked and then cancelled must not be kept, so reopening and confirming
        // writes the saved 1/0 back unchanged.
        dialog().tap(R.id.water_unit_cancel_btn)
        home.click(R.id.set_water_layout)
        dialog().tap(R.id.water_unit_confirm_btn)
        // There is no new value to poll for, so settle() lets any write finish before checking
        // that nothing changed.
        settle()
        assertEquals("1/0", server.property(device, "UNIT_SET"))
        assertEquals("ml", home.text(R.id.set_water_tv))
        home.click(R.id.set_temp_layout)
        dialog().tap(R.id.temp_unit_1_layout)
        dialog().tap(R.id.temp_unit_cancel_btn)
        home.click(R.id.set_temp_layout)
        dialog().tap(R.id.temp_unit_confirm_btn)
        settle()
        assertEquals("1/0", server.property(device, "UNIT_SET"))
        assertEquals("°F", home.text(R.id.set_temp_tv))
    }

    @Test
    fun leavingTheTabBeforeItsSettingsComeIsNoCrash() {
        // The device is shown and settled first, so only the settings' own requests are in flight
        // below.
        val home = home(server, device).apply { deviceShown() }
        settle()
        val asked = System.currentTimeMillis()
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_setting
        home.supportFragmentManager.executePendingTransactions()
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_home
        // The settings' answers come on the network's threads while the tab change waits on the main one.
        val end = asked + 10_000
        // Waits until three things hold: no request is pending, an answer has arrived after the
        // tab was chosen, and 300 ms have passed without another answer. All of this must happen
        // within 10 s.
        while (server.pending > 0 || server.lastAnswer < asked || System.currentTimeMillis() - server.lastAnswer < 300) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // Only now does the main looper run those answers, after the tab has already changed back;
        // the settings fragment must be gone and nothing may throw.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(home.supportFragmentManager.findFragmentByTag(DeviceSetFragment.TAG))
    }

    @Test
    fun theBeepScreenShowsTheLevelAndSetsANewOne() {
        val voice = next(settings().apply { click(R.id.set_voice_layout) })
        // The beep screen opens with the current level preselected; the third entry then writes
        // BEEP_FLAG 2.
        assertTrue(voice.findViewById<RadioButton>(R.id.radioButton3).isChecked)
        voice.click(R.id.voice_3_layout)
        waitUntil { server.property(device, "BEEP_FLAG") == "2" }
    }

    @Test
    fun theLightScreenShowsTheLevelAndSetsANewOne() {
        val light = next(settings().apply { click(R.id.set_light_layout) })
        // The slider starts at the stored level of 3 before a new value is set.
        waitUntil { light.findViewById<SeekBar>(R.id.seekBar).progress == 3 }
        light.findViewById<SeekBar>(R.id.seekBar).progress = 60
        light.click(R.id.check_set_tv)
        // Saving writes LIGHT_SET and closes the screen.
        waitUntil { server.property(device, "LIGHT_SET") == "60" && light.isFinishing }
    }

    @Test
    fun theSleepScheduleRowOpensTheSchedules() {
        val home = settings()
        home.click(R.id.set_sleep_layout)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ScheduleActivity::class.java.name, intent.component!!.className)
        assertEquals("index", intent.getStringExtra("type"))
    }

    @Test
    fun theStartButtonLetsWaterOut() {
        settings().click(R.id.set_start_btn)
        waitUntil { server.property(device, "WATER_OUT") == "1" }
    }

    @Test
    fun theServiceButtonCallsServiceOnceCallingIsAllowed() {
        // Granting CALL_PHONE before home opens lets the confirmed alert start an ACTION_CALL
        // intent directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val home = settings()
        home.click(R.id.service_btn)
        alert("聯繫客服").confirm()
        val call = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:0200000000", call.data.toString())
    }

    @Test
    fun anUnreachableDeviceLeavesEveryControlToTheNotConnectedToast() {
        device.online = false
        val home = home(server, device)
        // An offline device makes home show -- for the operating mode, which marks that the status
        // load has finished.
        waitUntil { home.text(R.id.op_mode_tv) == "--" }
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_setting
        shadowOf(Looper.getMainLooper()).idle()
        // The toast record is reset before each control, so every click must raise the
        // not-connected toast itself. None of them writes to the cloud, so OP_MODE keeps 0.
        for (id in listOf(R.id.mode_layout, R.id.set_temp_layout, R.id.set_voice_layout, R.id.set_start_btn)) {
            ShadowToast.reset()
            home.click(id)
            assertEquals("裝置無法連線，請重新確認", ShadowToast.getTextOfLatestToast())
        }
        assertEquals("0", server.property(device, "OP_MODE"))
    }

    @Test
    fun overBluetoothLoadingAsksTheDispenserAndTellsTheCloud() {
        val ble = StandInDispenser.add("WD1:1234", device.mac)
        // Seeds one stored value for each command the load should ask for. The wait passes once
        // the dispenser has received at least that many frames and the cloud has a WATER_OUT of 1.
        ble.values.putAll(mapOf(0x65 to "2", 0x78 to "0", 0x92 to "0", 0x7a to "3", 0x90 to "3", 0x66 to "0", 0x73 to "1"))
        val home = settings(mode = 2)
        waitUntil { ble.frames.size >= ble.values.size && server.property(device, "WATER_OUT") == "1" }
        // The second byte of each frame is the command it asks for, and every seeded command must
        // have been asked.
        assertEquals(ble.values.keys, ble.frames.map { it[1].toInt() and 0xFF }.toSet())
        waitUntil { server.property(device, "HOT_SAFE") == "0" }
        settle()
        // The values read over Bluetooth are passed on to the cloud, where HOT_SAFE becomes 0, and
        // the switch ends up off.
        assertFalse(home.findViewById<Switch>(R.id.hot_water_switch).isChecked)
    }

    @Test
    fun overBluetoothADispenserWithoutTheServiceIsLetGo() {
        // Every GATT connection to this device finds only a service with a random UUID. The
        // connection is then reported on the main looper.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac)).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY))
            Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(device.mac) }
        }
        val home = settings(mode = 2)
        home.click(R.id.set_start_btn)
        // With the expected service absent, the start button leaves no loading dialog showing.
        assertFalse(home.fragment<DeviceSetFragment>(DeviceSetFragment.TAG).htLoading.isShowing)
    }

    @Test
    fun overBluetoothTheBeepAndLightScreensTakeALowByteAndARefusal() {
        val home = settings(mode = 2)
        val voice = next(home.apply { click(R.id.set_voice_layout) })
        voice.click(R.id.voice_3_layout)
        // ACK followed by a newline, a byte below 0x10, must still count as the acknowledgement.
        voice.fragment<SetVoiceFragment>(SetVoiceFragment.TAG).mBluetoothGattCallback.answer("ACK\n")
        waitUntil { server.property(device, "BEEP_FLAG") == "2" }

        val light = next(home.apply { click(R.id.set_light_layout) })
        waitUntil { light.findViewById<SeekBar>(R.id.seekBar).progress == 3 }
        light.click(R.id.check_set_tv)
        val set = light.fragment<SetLightFragment>(SetLightFragment.TAG)
        // The loading dialog stays up until an answer arrives, and a NACK closes it.
        assertTrue(set.htLoading.isShowing)
        set.mBluetoothGattCallback.answer("NACK")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(set.htLoading.isShowing)
    }

    @Test
    fun overBluetoothBeepAndLightGoToTheDispenserThenTheCloud() {
        val ble = StandInDispenser.add("WD1:1234", device.mac)
        ble.values.putAll(mapOf(0x65 to "0", 0x78 to "1", 0x92 to "0", 0x7a to "1", 0x90 to "3", 0x66 to "0", 0x73 to "0"))
        val home = settings(mode = 2)
        // Waits until the dispenser has received this three-byte frame, one of the load's
        // requests, before opening the beep screen.
        waitUntil { ble.frames.any { it.contentEquals(byteArrayOf(0xFB.toByte(), 0x73, 0x7E)) } }
        val voice = next(home.apply { click(R.id.set_voice_layout) })
        voice.click(R.id.voice_4_layout)
        waitUntil { server.property(device, "BEEP_FLAG") == "3" }
        // The new level reaches both the cloud's BEEP_FLAG and the value the dispenser keeps under
        // 0x7a.
        assertEquals("3", ble.values[0x7a])

        val light = next(home.apply { click(R.id.set_light_layout) })
        waitUntil { light.findViewById<SeekBar>(R.id.seekBar).progress == 3 }
        light.findViewById<SeekBar>(R.id.seekBar).progress = 80
        light.click(R.id.check_set_tv)
        waitUntil { server.property(device, "LIGHT_SET") == "80" }
        // LIGHT_SET 80 likewise lands under 0x90 on the dispenser.
        assertEquals("80", ble.values[0x90])
    }
}
