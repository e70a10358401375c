/*
 * Checks the home screen, device info and the Bluetooth helpers against a server from standIn()
 * holding one owned dispenser, device. Tests rewrite the dispenser's properties through set before
 * loading home. loaded opens home and waits for the volume text as the sign that a status arrived,
 * and deviceInfo swaps the container's fragment. Mode-2 tests add a BLE dispenser, pass 2 to home,
 * wait for discovery and advance the main looper so that scanning, connecting and reading run.
 * Assertions compare shown text, saved prefs and server properties such as FAST_0, which the tests
 * read as volume/temperature.
 */
package com.wd.wd_one_release

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wd.wd_one_release.fragment.DeviceInfoFragment
import com.wd.wd_one_release.fragment.DeviceSetCallBleRunnable
import com.wd.wd_one_release.fragment.DeviceSetFragment
import com.wd.wd_one_release.fragment.HomeFragment
import com.wd.wd_one_release.fragment.WaterSettingFragment
import com.wd.wd_one_release.util.BluetoothUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInDispenser
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

/** Jobs 13-28: the home screen and device info, from a signed-in launch with a chosen device. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * JUnit makes a new HomeTest for each test, so each test has its own server.
     */
    private val server = standIn()

    /** The app's last answers reach its screens within the test, not the next one's. */
    @After fun quiet() = settle()
    private val device = dispenser(server)

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The home screen once the device's status has been shown. */
    private fun loaded() = home(server, device).also { h -> waitUntil { h.text(R.id.volume_tv) != "" } }

    /**
     * Rewrites a property of the server's first device in place. first throws
     * NoSuchElementException when no property has that name, so only names already seeded work.
     */
    private fun set(name: String, value: String) { server.devices[0].properties.first { it.name == name }.value = value }

    /** Once the phone's adapter has started discovering, as the mode-2 presence check does. */
    private fun discovering() = waitUntil { BluetoothAdapter.getDefaultAdapter().isDiscovering }

    /**
     * Moves the main looper forward and runs the polls and delays due in that time. later(30)
     * reaches the next 30-second status poll.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Picks [value] on the number picker shown last and confirms it. */
    private fun pick(value: Int) {
        // The listener is called directly because setting NumberPicker.value does not notify it.
        // The old value passed is the picker's current one.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val picker = dialog.findViewById<NumberPicker>(R.id.temp_picker)
        shadowOf(picker).onValueChangeListener.onValueChange(picker, picker.value, value)
        dialog.findViewById<View>(R.id.confirm_tv).performClick()
    }

    /**
     * Casts whatever sits in R.id.container and throws ClassCastException if another fragment is
     * shown, so call it only while home is on screen.
     */
    private fun homeFragment(home: AppCompatActivity) = home.supportFragmentManager.findFragmentById(R.id.container) as HomeFragment

    private fun deviceInfo(home: AppCompatActivity): DeviceInfoFragment {
        // Tapping the status block replaces the container's fragment. settle lets the transaction
        // and the loads it starts finish before the cast.
        home.click(R.id.status_layout)
        settle()
        return home.supportFragmentManager.findFragmentById(R.id.container) as DeviceInfoFragment
    }

    /**
     * Keeps only showing dialogs that carry a tip title view, so pickers and other dialogs are
     * left out and a dismissed tip no longer counts.
     */
    private fun tips() = ShadowDialog.getShownDialogs().filter { it.isShowing && it.findViewById<View>(R.id.tip_title_tv) != null }
            .map { it.findViewById<TextView>(R.id.tip_title_tv).text.toString() }

    /** A date [days] from today in [pattern], a year earlier when [lastYear]. */
    private fun day(days: Int, pattern: String, lastYear: Boolean = false) = SimpleDateFormat(pattern).format(
            Calendar.getInstance().apply { add(Calendar.DATE, days); if (lastYear) add(Calendar.YEAR, -1) }.time)

    @Test
    fun job13AccountAndJob14DeviceListButtons() {
        val home = loaded()
        home.click(R.id.user_info_btn)
        // The account button must open an activity with type info. The device button must open
        // BundleActivity with type list.
        assertEquals("info", next(home).intent.getStringExtra("type"))
        home.click(R.id.device_btn)
        val list = shadowOf(home).nextStartedActivity
        assertEquals(BundleActivity::class.java.name, list.component!!.className)
        assertEquals("list", list.getStringExtra("type"))
    }

    @Test
    fun job15BottomTabsOpenTheSettingsScreensAndRefuseThemWithoutADevice() {
        // With no owner the signed-in user has no device, so the water tab must toast and keep
        // HomeFragment.
        device.owner = null
        val unbound = signIn(OWNER, PASSWORD)
        unbound.click(R.id.navigation_water)
        assertEquals("請先綁定裝置", ShadowToast.getTextOfLatestToast())
        assertTrue(unbound.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)

        device.owner = OWNER
        val home = loaded()
        home.click(R.id.navigation_water)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is WaterSettingFragment)
        // settle between tab switches lets each fragment's loads end before that fragment is
        // replaced.
        settle()
        home.click(R.id.navigation_home)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        settle()
        home.click(R.id.navigation_setting)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is DeviceSetFragment)
    }

    @Test
    fun job15LeavingHomeBeforeItsStatusComesIsNoCrash() {
        val home = home(server, device)
        val fragment = homeFragment(home)
        // The properties have come on the network's thread; their screen update waits on the main one.
        waitUntil { runCatching { fragment.propertyItems }.isSuccess }
        // The tab is switched while the status update is still queued on the main thread. The
        // update must not crash on a fragment that has already left.
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_water
        home.supportFragmentManager.executePendingTransactions()
        settle()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is WaterSettingFragment)
    }

    @Test
    fun job15AfterARotationTheScreenAndTheSelectedTabAreHome() {
        loaded()
        settle()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        controller.get().deviceShown()
        settle()
        controller.get().click(R.id.navigation_water)
        settle()
        // recreate gives a new activity as a rotation would. It must show HomeFragment with the
        // home tab selected, even though water was chosen before.
        val again = controller.recreate().get()
        settle()
        assertTrue(again.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        assertEquals(R.id.navigation_home, again.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId)
    }

    @Test
    fun job16UpFromDeviceInfoGoesHome() {
        val home = loaded()
        deviceInfo(home)
        // Up is delivered as android.R.id.home. Idling the looper lets the fragment change run.
        home.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        assertEquals("Kitchen", home.text(R.id.device_title))
    }

    @Test
    fun job17StatusIsShownAndPolledEvery30s() {
        set("CLEAR_MIND", day(-30, "yyyyMMddHH"))
        val home = loaded()
        assertEquals("45", home.text(R.id.temp_tv))
        assertEquals("250", home.text(R.id.volume_tv))
        assertEquals("正常", home.text(R.id.er_code_tv))
        assertEquals(day(-2, "yyyy.MM.dd"), home.text(R.id.clear_date_time_tv))
        assertEquals(home.getColor(R.color.delay), home.findViewById<TextView>(R.id.clear_status_tv).currentTextColor)
        assertEquals("2027.06.01", home.text(R.id.device_change_date_1_tv))
        assertEquals("2027.06.01", home.text(R.id.device_change_date_2_tv))

        set("FAST_0", "300/80")
        set("ER_CODE", "3")
        // FAST_0 300/80 must show as volume 300 and temperature 80 once the next 30-second poll
        // runs, and ER_CODE 3 must show as 異常.
        later(30)
        waitUntil { home.text(R.id.temp_tv) == "80" }
        assertEquals("300", home.text(R.id.volume_tv))
        assertEquals("異常", home.text(R.id.er_code_tv))
    }

    @Test
    fun job19TemperatureAndJob20VolumeReachTheCloud() {
        val home = loaded()
        home.click(R.id.temperature_layout)
        // Picking 60 must send FAST_0 250/60, which keeps the loaded volume of 250.
        pick(60)
        waitUntil { server.property(device, "FAST_0") == "250/60" }
        assertEquals("60", home.text(R.id.temp_tv))
        home.click(R.id.volume_layout)
        // The picker index is (300 - 100) / 5 = 40. The test expects it to mean 300 ml, so index i
        // is read as 100 + 5i.
        pick((300 - 100) / 5)
        waitUntil { server.property(device, "FAST_0") == "300/60" }
        assertEquals("300", home.text(R.id.volume_tv))
    }

    @Test
    fun job19ARefusedTemperatureClosesTheLoading() {
        val home = loaded()
        // With an expired token the write is refused, yet the loading dialog must still close.
        prefs().saveAccessToken("expired")
        home.click(R.id.temperature_layout)
        pick(60)
        waitUntil { !homeFragment(home).htLoading.isShowing }
    }

    @Test
    fun job21OpensDeviceInfoAndJob25ShowsNameAndFirmware() {
        val info = deviceInfo(loaded()).requireView()
        // The firmware arrives after the fragment is shown, so the test waits for 1.0.3. The owner
        // must see the share row.
        waitUntil { info.findViewById<TextView>(R.id.device_version_tv).text == "1.0.3" }
        assertEquals("Kitchen", info.findViewById<TextView>(R.id.device_name_tv).text.toString())
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.share_layout).visibility)
    }

    @Test
    fun job25ASharedDeviceHidesSharing() {
        server.addUser("bob@example.com", "Secret456")
        // bob gets the device through a share, not as owner, so device info must hide sharing as
        // GONE.
        server.shares.add(standin.StandInServer.Share(1, OWNER, "bob@example.com", device))
        val home = signIn("bob@example.com", "Secret456")
        waitUntil { home.text(R.id.volume_tv) != "" }
        assertEquals("Kitchen", home.text(R.id.device_title))
        val info = deviceInfo(home).requireView()
        waitUntil { info.findViewById<View>(R.id.share_layout).visibility == View.GONE }
    }

    @Test
    fun job22BuyOpensTheStoreInABrowser() {
        val home = loaded()
        home.click(R.id.buy_btn)
        val browser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(home.getString(R.string.buy_url), browser.dataString)
    }

    @Test
    fun job23UsageReminderOnceADayWithItsStoreLink() {
        set("DRINK_COUNT", "1800000/1800000")
        val home = loaded()
        assertEquals(listOf(home.getString(R.string.using_title)), tips())
        val tip = ShadowAlertDialog.getLatestAlertDialog()
        tip.findViewById<View>(R.id.go_store_btn).performClick()
        assertEquals(home.getString(R.string.buy_url), shadowOf(home).nextStartedActivity.dataString)
        tip.findViewById<View>(R.id.cancel_tv).performClick()
        assertEquals("1/0", prefs().waterCount)

        loaded()
        assertEquals(emptyList<String>(), tips())
    }

    @Test
    fun job24ExpiryReminderOnceADayUnlessTicked() {
        set("FT_DATE", day(10, "yyyyMMdd", lastYear = true) + "/20260601")
        val home = loaded()
        assertEquals(listOf(home.getString(R.string.dateline_tip_title)), tips())
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.cancel_tv).performClick()
        // Cancelling saves dateline 2, and the next load shows no tip.
        assertEquals("2", prefs().getDateline())
        loaded()
        assertEquals(emptyList<String>(), tips())

        // Saving yesterday as the last tip day makes the tip due again. Once not_tip is ticked,
        // even a day later it stays hidden.
        prefs().saveWaterDateLineTip(day(-1, "yyyyMMdd"))
        loaded()
        assertEquals(listOf(home.getString(R.string.dateline_tip_title)), tips())
        val tip = ShadowAlertDialog.getLatestAlertDialog()
        tip.findViewById<CheckBox>(R.id.not_tip_checkbox).isChecked = true
        tip.findViewById<View>(R.id.cancel_tv).performClick()
        prefs().saveWaterDateLineTip(day(-1, "yyyyMMdd"))
        loaded()
        assertEquals(emptyList<String>(), tips())
    }

    @Test
    fun bothRemindersShowWhenBothAreDue() {
        set("FT_DATE", day(10, "yyyyMMdd", lastYear = true) + "/20260601")
        set("DRINK_COUNT", "1800000/1800000")
        val home = loaded()
        // Both tips must show at once. They are compared as a set because their order is not
        // checked.
        assertEquals(setOf(home.getString(R.string.dateline_tip_title), home.getString(R.string.using_title)), tips().toSet())
    }

    @Test
    fun job26RenameReachesTheCloud() {
        val home = loaded()
        deviceInfo(home)
        home.click(R.id.device_layout)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<TextView>(R.id.new_device_name_et).text = "Office"
        // The new name must reach the server's device, prefs.device and the info screen.
        dialog.findViewById<View>(R.id.device_name_confirm_tv).performClick()
        waitUntil { home.text(R.id.device_name_tv) == "Office" }
        assertEquals("Office", device.name)
        assertEquals("Office", prefs().device)
    }

    @Test
    fun job27SharingOpensTheShareScreen() {
        val home = loaded()
        deviceInfo(home)
        home.click(R.id.share_layout)
        assertEquals(ShareActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun job28UnbindFreesTheDeviceAndGoesHome() {
        val home = loaded()
        // The owner is kept so the test can check that the account screen still shows it after
        // unbinding.
        val owner = device.owner
        deviceInfo(home)
        home.click(R.id.device_delete_btn)
        // Confirming must free the device on the server and finish home. The new home must have an
        // empty DSN and show 未綁定.
        alert("解除綁定").confirm()
        waitUntil { home.isFinishing }
        assertNull(device.owner)
        val again = next(home)
        waitUntil { prefs().getDsn() == "" }
        assertEquals("未綁定", again.text(R.id.device_title))
        again.click(R.id.user_info_btn)
        assertEquals(owner, next(again).text(R.id.info_account_tv))
    }

    @Test
    fun anOfflineDeviceShowsNoStatus() {
        // With the device offline, temperature and volume must show -- and isConnecting must stay
        // 0.
        device.online = false
        val home = home(server, device)
        waitUntil { home.text(R.id.temp_tv) == "--" }
        assertEquals("--", home.text(R.id.volume_tv))
        assertEquals(0, prefs().isConnecting)
    }

    @Test
    fun aRefusedTokenGoesBackToLogin() {
        val home = loaded()
        // The next poll, with the token expired, must finish home, open LoginActivity and clear
        // the DSN.
        prefs().saveAccessToken("expired")
        later(30)
        waitUntil { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals("", prefs().getDsn())
    }

    @Test
    fun fahrenheitAndOuncesAreShownAndSentBackInCelsiusAndMl() {
        set("UNIT_SET", "1/1")
        val home = loaded()
        assertEquals("113", home.text(R.id.temp_tv))
        assertEquals("8", home.text(R.id.volume_tv))
        home.click(R.id.temperature_layout)
        // 122 °F is (122 − 32) × 5/9 = 50 °C. The volume goes back from the shown 8 oz as 236 ml
        // (8 × 29.57 ≈ 236.6, truncated), not as the loaded 250.
        pick(122)
        waitUntil { server.property(device, "FAST_0") == "236/50" }
        home.click(R.id.volume_layout)
        // Index 7 is expected to mean 10 oz, so the picker starts at 3 oz. 10 × 29.57 ≈ 295.7 is
        // sent as 295.
        pick(10 - 3)
        waitUntil { server.property(device, "FAST_0") == "295/50" }
    }

    @Test
    fun mode2FindsTheDispenserReadsItOverBleAndSetsItThenTheCloud() {
        set("CON_TYPE", "BLE")
        // The BLE dispenser advertises as WD1:4660 with the device's MAC and holds 300/60 and 1
        // under 0x81 and 0x65.
        val ble = StandInDispenser.add("WD1:4660", device.mac).apply { values[0x81] = "300/60"; values[0x65] = "1" }
        val home = home(server, device, 2)
        discovering()
        // Three seconds on the looper let the scan and connection run. The values read over BLE
        // must then show.
        later(3)
        waitUntil { home.text(R.id.temp_tv) == "60" }
        assertEquals("300", home.text(R.id.volume_tv))
        // One more second must bring OP_MODE 1 to the server.
        later(1)
        waitUntil { server.property(device, "OP_MODE") == "1" }

        home.click(R.id.temperature_layout)
        pick(70)
        later(3)
        waitUntil { server.property(device, "FAST_0") == "300/70" }
        // A temperature pick must be written both to the dispenser's 0x81 value and to the cloud.
        assertEquals("300/70", ble.values[0x81])
    }

    @Test
    fun mode2MatchesTheBindCodeInTheBleNameWhenTheCloudMacHasNoColons() {
        server.devices.clear()
        // The server copy keeps the DSN, name and properties but stores the MAC as aabbccdd1234,
        // without colons and in lower case.
        val bare = server.addDevice(device.dsn, device.name, "aabbccdd1234", device.properties.associate { it.name to (it.baseType to it.value) })
                .also { it.owner = OWNER; it.online = true }
        bare.properties.first { it.name == "CON_TYPE" }.value = "BLE"
        // Adding colons and upper case to aabbccdd1234 gives this address. The app must find the
        // dispenser and save the colon form.
        StandInDispenser.add("WD1:4660", "AA:BB:CC:DD:12:34").values[0x81] = "200/90"
        val home = home(server, bare, 2)
        discovering()
        later(3)
        waitUntil { home.text(R.id.temp_tv) == "90" }
        assertEquals("AA:BB:CC:DD:12:34", prefs().getMacAddress())
    }

    @Test
    fun mode2WithTheDispenserOutOfRangeIsNotConnected() {
        set("CON_TYPE", "BLE")
        // An out-of-range dispenser must receive no frame, and the app must leave isConnecting at
        // 0 and the temperature empty.
        val ble = StandInDispenser.add("WD1:4660", device.mac).apply { inRange = false }
        val home = home(server, device, 2)
        discovering()
        later(3)
        assertEquals(0, prefs().isConnecting)
        assertEquals("", home.text(R.id.temp_tv))
        assertTrue(ble.frames.isEmpty())
    }

    @Test
    fun mode2ShowsTheDispensersValuesInFahrenheitAndOunces() {
        set("CON_TYPE", "BLE")
        set("UNIT_SET", "1/1")
        // 60 °C shows as 140 °F, and 300 ml ÷ 29.57 ≈ 10.1 oz shows as 10.
        StandInDispenser.add("WD1:4660", device.mac).values[0x81] = "300/60"
        val home = home(server, device, 2)
        discovering()
        later(3)
        waitUntil { home.text(R.id.temp_tv) == "140" }
        assertEquals("10", home.text(R.id.volume_tv))
    }

    @Test
    fun aDispenserWithoutTheServiceIsLeftAndTheLoadingClosed() {
        val home = loaded()
        val fragment = homeFragment(home)
        // The GATT is opened on an address no dispenser uses. A successful service discovery there
        // must still close htLoading.
        val gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:09")
                .connectGatt(home, false, fragment.mBluetoothGattCallback)
        fragment.htLoading.show()
        fragment.mBluetoothGattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fragment.htLoading.isShowing)
    }

    @Test
    fun theSettingsQueryRunnableRunsOnItsOwnThreadAndEnds() {
        val settings = DeviceSetFragment.newInstance().apply { commendDoneArray = intArrayOf(1, 1, 0, 0, 0, 0, 0) }
        val thread = Thread(DeviceSetCallBleRunnable(Robolectric.buildActivity(FragmentActivity::class.java).get(), settings))
        thread.start()
        // Each poll idles the main looper a second, so work the runnable posts there can run until
        // the thread ends with commandType 2.
        waitUntil { later(1); !thread.isAlive }
        assertEquals(2, settings.commandType)
    }

    @Test
    fun classicBluetoothClientAndServerStartAgainAfterShutdown() {
        val app = RuntimeEnvironment.getApplication()
        val remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac)
        BluetoothUtils.startClientThread(remote)
        BluetoothUtils.shutdownClient()
        // The send is repeated inside the wait until the 沒有連接 toast appears after shutdownClient.
        waitUntil { BluetoothUtils.sendMessageHandle(app, "1"); ShadowToast.getTextOfLatestToast() == "沒有連接" }
        ShadowToast.reset()
        // Once the client is started again, sending must show no toast.
        BluetoothUtils.startClientThread(remote)
        BluetoothUtils.sendMessageHandle(app, "1")
        assertEquals(0, ShadowToast.shownToastCount())
        BluetoothUtils.shutdownClient()

        // Counts live ServerThread threads in the whole JVM: one means the server is listening,
        // zero means it has stopped.
        fun listening() = Thread.getAllStackTraces().keys.count { it is BluetoothUtils.ServerThread && it.isAlive }
        BluetoothUtils.startServerThread(app)
        waitUntil { listening() == 1 }
        BluetoothUtils.shutdownServer()
        waitUntil { listening() == 0 }
        // The restart is retried inside the wait until a server thread is alive again.
        waitUntil { BluetoothUtils.startServerThread(app); listening() == 1 }
        BluetoothUtils.shutdownServer()
        waitUntil { listening() == 0 }
    }
}
