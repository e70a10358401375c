/*
 * Drives the device list and the binding of a new dispenser through Robolectric, against a server
 * from standIn() whose devices, networks, owners and down flag the tests both seed and inspect
 * afterward. Each binding test reaches its starting screen through a chain of helpers. deviceList
 * opens the list from home. step2 gives the phone a Wi-Fi scan that contains the dispenser's AP
 * and names the device. step4 types the bind code, and provision joins the AP and picks a home
 * network. Assertions read the shown views, the app's saved preferences through prefs() and the
 * server's device record, so a test passes only when screen, stored state and server agree.
 */
package com.wd.wd_one_release

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.wd.wd_one_release.fragment.BluetoothSuccessFragment
import com.wd.wd_one_release.fragment.BundleStep2Fragment
import com.wd.wd_one_release.fragment.BundleStep3Fragment
import com.wd.wd_one_release.fragment.BundleStep4Fragment
import com.wd.wd_one_release.fragment.BundleWifiListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import standin.StandInDispenser
import standin.StandInServer
import java.time.Duration

/** Jobs 54-62: the device list and binding a new dispenser, from the home screen's device button. */
@RunWith(RobolectricTestRunner::class)
class BindingTest {
    /**
     * JUnit builds a new BindingTest for each test, so every test gets its own server, and
     * devices, networks and the down flag set in one test never reach the next.
     */
    private val server = standIn()

    /** The app's last answers reach its screens within the test, not the next one's. */
    @After fun quiet() = settle()
    /**
     * This is the application's WifiManager. Its Robolectric shadow is given scan results in step2
     * and a connection info in provision, both before the app reads them.
     */
    private val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** A dispenser out of the box: known to the cloud, not bound; 43794 is ab12 in hex. */
    private val fresh = server.addDevice("AC000W000000099", "WD-ONE", "AA:BB:CC:DD:EE:99",
            linkedMapOf("CON_TYPE" to ("string" to ""), "OP_MODE" to ("string" to "0")))

    /**
     * Advances the main looper's clock by the given seconds and runs every task due within that
     * time. The tests use it after confirming a code (3 s) and after starting a Bluetooth bind (10
     * s).
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Waits until the adapter holds at least position + 1 items and the row has a bound view
     * holder. For example, row(1) waits for two items laid out. The !! is reached only after the
     * wait has seen a holder.
     */
    private fun RecyclerView.row(position: Int): View {
        waitUntil { (adapter?.itemCount ?: 0) > position && findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns the text as a String so that lists of row texts compare with assertEquals.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns false rather than null when no fragment has the tag, so a missing screen fails the
     * assertion instead of throwing.
     */
    private fun AppCompatActivity.shows(tag: String) = supportFragmentManager.findFragmentByTag(tag)?.isVisible == true

    /** The device list, from the home screen of a user who owns [device]. */
    private fun deviceList(device: StandInServer.Device = dispenser(server)): AppCompatActivity {
        // Home and the device use the same server, so the list shows exactly what this test
        // seeded.
        val home = home(server, device)
        home.click(R.id.device_btn)
        // The list is the next activity started from home. Returning only once its RecyclerView
        // has an adapter keeps callers from asking for rows before the list is wired up.
        return next(home).also { list -> waitUntil { list.findViewById<RecyclerView>(R.id.device_list_recycler_view).adapter != null } }
    }

    /** Step 2 of binding, after naming the device; the phone sees the dispenser's AP. */
    private fun step2(name: String = "Office"): AppCompatActivity {
        // The scan holds a WPA2 network and an open one named WD-ONE_ab12; the later tests expect
        // the latter to be saved as the SSID once the code ab12 is known. It is set before the
        // list opens, so any scan the binding screens start already returns both.
        shadowOf(wifi).setScanResults(listOf(ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2412),
                ShadowScanResult.newInstance("WD-ONE_ab12", "00:11:22:33:44:99", "[ESS]", -50, 2437)))
        val bundle = deviceList()
        bundle.click(R.id.add_device_img)
        bundle.type(R.id.device_name, name)
        bundle.click(R.id.bundle_next_btn)
        // Confirms the 提示 dialog that comes with the accepted name, so step 2's buttons can be
        // reached by the caller.
        alert("提示").confirm()
        return bundle
    }

    /**
     * Reaches step 4 by typing 43794 on step 2. The three seconds of idle let the app's delayed
     * code check run and switch the screen.
     */
    private fun step4(): AppCompatActivity {
        val bundle = step2()
        bundle.click(R.id.input_code_btn)
        bundle.type(R.id.code_et, "43794")
        bundle.click(R.id.confirm_code_btn)
        idle(3)
        return bundle
    }

    @Test
    fun theListShowsMyDevicesOnlineAndModeAndPickingOneGoesHome() {
        val kitchen = dispenser(server)
        // A second device owned by OWNER, so the list has two rows. Its BLE connection type and
        // OP_MODE 1 are what row 1's empty status and 節能模式 are checked against.
        val office = server.addDevice("AC000W000000002", "Office", "AA:BB:CC:DD:EE:02",
                linkedMapOf("CON_TYPE" to ("string" to "BLE"), "OP_MODE" to ("string" to "1"))).also { it.owner = OWNER }
        val list = deviceList(kitchen).findViewById<RecyclerView>(R.id.device_list_recycler_view)
        val first = list.row(0)
        assertEquals(listOf("Kitchen", "連線中", "智慧模式"),
                listOf(first.text(R.id.device_item_name_tv), first.text(R.id.device_status_tv), first.text(R.id.device_item_mode_tv)))
        val other = list.row(1)
        assertEquals(listOf("Office", "", "節能模式"),
                listOf(other.text(R.id.device_item_name_tv), other.text(R.id.device_status_tv), other.text(R.id.device_item_mode_tv)))

        // Picking row 1 must open HomeActivity and save that device's name, key, DSN and MAC in
        // prefs. The test expects connect mode 2 for this BLE device.
        other.findViewById<View>(R.id.device_item_layout).performClick()
        assertEquals(HomeActivity::class.java, next(list.context as Activity).javaClass)
        assertEquals(listOf("Office", office.key.toString(), office.dsn, office.mac, 2),
                prefs().let { listOf(it.device, it.deviceId, it.dsn, it.macAddress, it.connectMode) })
    }

    @Test
    fun stepOneRefusesAnEmptyName() {
        val bundle = deviceList()
        bundle.click(R.id.add_device_img)
        // Next with an empty name must raise the error alert. After a name is typed, Next must
        // show step 2 and save the name as bundleDevice.
        bundle.click(R.id.bundle_next_btn)
        assertEquals("裝置名稱不可為空", alert("錯誤訊息").message())
        bundle.type(R.id.device_name, "Office")
        bundle.click(R.id.bundle_next_btn)
        assertTrue(bundle.shows(BundleStep2Fragment.TAG))
        assertEquals("Office", prefs().bundleDevice)
    }

    @Test
    fun aScannedCodeFindsTheDispensersAp() {
        val bundle = step2()
        // Scanning goes through the scanner activity and its result. A code matching no scanned AP
        // must alert, while AB12 must lead to step 4.
        fun scan(code: String) {
            bundle.click(R.id.scan_code_btn)
            // The scanner must be started for a result, or nextStartedActivityForResult has
            // nothing to return.
            val scanner = shadowOf(bundle).nextStartedActivityForResult.intent
            assertEquals(QrCodeScannerActivity::class.java.name, scanner.component!!.className)
            // The result goes back to whoever asked for it. Idling the main looper runs the work
            // it posts before the next assertion.
            shadowOf(bundle).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("code", code))
            shadowOf(Looper.getMainLooper()).idle()
        }
        scan("FFFF")
        assertEquals("找不到此裝置", alert("錯誤訊息").message())
        // Upper-case AB12 is accepted and saved as ab12, matching the AP's lower-case suffix.
        scan("AB12")
        assertTrue(bundle.shows(BundleStep4Fragment.TAG))
        assertEquals(listOf("ab12", "WD-ONE_ab12"), prefs().let { listOf(it.bundleCode, it.getSSID()) })
    }

    @Test
    fun aTypedCodeFindsTheDispensersApAndEmptyOrUnknownCodesAlert() {
        val bundle = step2()
        bundle.click(R.id.input_code_btn)
        // Confirming with no code typed must, after the 3-second wait, alert that the code is
        // empty.
        bundle.click(R.id.confirm_code_btn)
        idle(3)
        assertEquals("綁定碼不可為空", alert("錯誤訊息").message())
        // 65535 is FFFF in hex, the code the scanner test finds unknown, so typed codes are taken
        // as decimal and matched as hex.
        bundle.type(R.id.code_et, "65535")
        bundle.click(R.id.confirm_code_btn)
        idle(3)
        assertEquals("找不到此裝置", alert("錯誤訊息").message())

        bundle.type(R.id.code_et, "43794")
        bundle.click(R.id.confirm_code_btn)
        idle(3)
        assertTrue(bundle.shows(BundleStep4Fragment.TAG))
        assertEquals(listOf("ab12", "WD-ONE_ab12"), prefs().let { listOf(it.bundleCode, it.getSSID()) })
    }

    @Test
    fun aCodeBeyondTheNumbersIsNotFoundAndAScreenGoneWhileTheCodeIsCheckedTakesNothing() {
        val bundle = step2()
        bundle.click(R.id.input_code_btn)
        // 99999999999 is beyond a 32-bit Int (2147483647). The test expects a not-found alert for
        // it, not a crash.
        bundle.type(R.id.code_et, "99999999999")
        bundle.click(R.id.confirm_code_btn)
        idle(3)
        assertEquals("找不到此裝置", alert("錯誤訊息").message())

        bundle.type(R.id.code_et, "43794")
        bundle.click(R.id.confirm_code_btn)
        bundle.recreate()  // the phone turns within the three seconds
        idle(3)
        // A check still pending when the activity is recreated must save no code, so bundleCode
        // stays empty.
        assertEquals("", prefs().bundleCode)
    }

    /**
     * Step 4 → Wi-Fi: the phone joins the dispenser's AP, which lists the networks it sees; the user
     * picks the home network and types [password]. The networks list is returned. An [ap] other
     * than the dispenser answers the first status (without the dispenser's DSN) before it does.
     */
    private fun provision(bundle: AppCompatActivity, password: String, ap: StandInServer.Device = fresh): RecyclerView {
        // The AP reports a locked Home network with the password secret12 and an open Guest
        // network. The caller later checks their order and lock icons.
        server.networks.add(StandInServer.Network("Home", "secret12", -40))
        server.networks.add(StandInServer.Network("Guest", "", -75))
        // The phone reports being on Home before it switches to the dispenser's AP.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        bundle.click(R.id.type_wifi_btn)
        // This is set before the network callback fires, so the very first status request reaches
        // ap.
        server.apDevice = ap
        val connectivity = bundle.getSystemService(ConnectivityManager::class.java)
        // single() fails the test unless Wi-Fi binding registered exactly one callback. Calling
        // onAvailable directly makes the app act as if the phone had joined the AP.
        shadowOf(connectivity).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        val networks = bundle.findViewById<RecyclerView>(R.id.wifi_recycler_view)
        // Each poll idles one second so the app's queued work runs until the network list has its
        // adapter.
        waitUntil { idle(1); networks.adapter != null }
        // With a foreign AP, settle first lets its status answer through. The dispenser then takes
        // over, and two seconds of idle let the app ask again.
        if (ap != fresh) {
            settle()
            server.apDevice = fresh
            idle(2)
        }
        // The dispenser's DSN in prefs shows that the right status was read. Only then is the
        // first row, Home, picked.
        waitUntil { prefs().dsn == fresh.dsn }
        networks.row(0).findViewById<View>(R.id.wifi_layout).performClick()
        // Clicking the row opens a password dialog, and confirming it sends the chosen network
        // with the typed password.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<TextView>(R.id.password_et).setText(password)
        dialog.findViewById<View>(R.id.wifi_confirm_btn).performClick()
        return networks
    }

    @Test
    fun wifiProvisioningBindsTheDispenserUnderItsNameAndGoesHome() {
        val bundle = step4()
        val networks = provision(bundle, "secret12")
        // Binding finishes asynchronously, so the test waits for a started activity before
        // checking which one it is.
        waitUntil { shadowOf(bundle).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(bundle).nextStartedActivity.component!!.className)
        // The server must record the owner, the name typed in step2 and CON_TYPE WIFI, and prefs
        // must hold the device key as its id.
        assertEquals(listOf(OWNER, "Office", "WIFI", fresh.key.toString()),
                listOf(fresh.owner, fresh.name, server.property(fresh, "CON_TYPE"), prefs().deviceId))
        // The phone has let go of the dispenser's AP.
        assertEquals(0, shadowOf(bundle.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
        // Home has a password and shows the lock. Open Guest hides the lock as INVISIBLE, not
        // GONE.
        assertEquals(listOf("Home", View.VISIBLE, "Guest", View.INVISIBLE), (0..1).map { networks.row(it) }
                .flatMap { listOf(it.text(R.id.wifi_name_tv), it.findViewById<View>(R.id.wifi_lock_img).visibility) })
    }

    /**
     * The retries are posted to the main loop; a loop of their own (Looper.loop() in a task of the
     * main loop) would never return, nor would this test.
     */
    @Test
    fun aStatusWithoutTheDsnAndABindRequestTheNetworkDropsAreAskedAgain() {
        val bundle = step4()
        // A device with an empty DSN answers the first status, so that answer lacks the
        // dispenser's DSN and has to be asked for again.
        provision(bundle, "secret12", server.addDevice("", "WD-ONE", "AA:BB:CC:DD:EE:98", linkedMapOf()))
        while (!fresh.online) Thread.sleep(10)  // joined; the bind request goes once the main thread runs
        // While the server is down the bind request fails, and error_count must reach one. Once
        // the server is back, three seconds of idle let the retry bind the dispenser and open
        // home.
        server.down = true
        val wifiList = bundle.supportFragmentManager.findFragmentByTag(BundleWifiListFragment.TAG) as BundleWifiListFragment
        waitUntil { wifiList.error_count == 1 }
        server.down = false
        idle(3)
        waitUntil { shadowOf(bundle).peekNextStartedActivity() != null }
        assertEquals(listOf(HomeActivity::class.java.name, OWNER), listOf(shadowOf(bundle).nextStartedActivity.component!!.className, fresh.owner))
    }

    @Test
    fun aDispenserThatDoesNotAnswerOnItsApSendsBackToStepThreeAndLetsGoOfTheAp() {
        val bundle = step4()
        bundle.click(R.id.type_wifi_btn)
        val connectivity = bundle.getSystemService(ConnectivityManager::class.java)
        // No ap is set, so nothing answers on the AP. The app must return to step 3 with a toast,
        // unregister its callback and unbind the process network.
        shadowOf(connectivity).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        waitUntil { bundle.shows(BundleStep3Fragment.TAG) }
        assertEquals("裝置無法連線，請重新嘗試。", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(0, null), listOf(shadowOf(connectivity).networkCallbacks.size, connectivity.boundNetworkForProcess))
    }

    @Test
    fun aWrongWifiPasswordLeavesTheDispenserUnbound() {
        // With the wrong password the dispenser never comes online, so no owner is set and the
        // not-found toast appears.
        provision(step4(), "wrong")
        waitUntil { ShadowToast.getTextOfLatestToast() == "找不到可註冊設備，請確定設備是否已被其他用戶綁定過。" }
        assertEquals(listOf(null, false), listOf(fresh.owner, fresh.online))
    }

    @Test
    fun bluetoothBindingAsksTheDispenserForItsCodeAndDsnThenBindsIt() {
        // fresh is online before any step runs, unlike in the Wi-Fi tests, where it goes online
        // only after provisioning.
        fresh.online = true
        // The BLE dispenser advertises as WD1:43794 with fresh's MAC. The entries keyed 0xF8 and
        // 0xF9 are its replies.
        val ble = StandInDispenser.add("WD1:43794", fresh.mac)
        ble.values[0xF8] = "ab12\n"  // a reply that ends in a newline
        ble.values[0xF9] = fresh.dsn
        val bundle = step4()
        bundle.click(R.id.type_bluetooth_btn)
        val ask = alert(bundle.getString(R.string.bluetooth_connect_title))
        // The connect dialog's positive button must be visible and read 確認.
        assertEquals(View.VISIBLE to "確認", ask.getButton(DialogInterface.BUTTON_POSITIVE).let { it.visibility to it.text.toString() })
        ask.confirm()
        idle(10)
        waitUntil { bundle.shows(BluetoothSuccessFragment.TAG) }
        // Exactly two frames are written, in this order. Each is rendered as lower-case hex with
        // two digits per byte.
        assertEquals(listOf("fbf87e", "fbf97e"), ble.frames.map { f -> f.joinToString("") { "%02x".format(it) } })
        assertEquals(listOf(OWNER, "Office", "BLE"), listOf(fresh.owner, fresh.name, server.property(fresh, "CON_TYPE")))
        // prefs must take the DSN read over BLE, the MAC, connect mode 2 and the key as the device
        // id.
        assertEquals(listOf(fresh.dsn, fresh.mac, 2, fresh.key.toString()),
                prefs().let { listOf(it.dsn, it.macAddress, it.connectMode, it.deviceId) })
    }

    @Test
    fun bluetoothBindingWithNoDispenserInRangeSaysSo() {
        step4().apply {
            click(R.id.type_bluetooth_btn)
            alert(getString(R.string.bluetooth_connect_title)).confirm()
        }
        // No BLE dispenser was added, so after ten seconds the app must toast and leave fresh
        // without an owner.
        idle(10)
        assertEquals("找不到此裝置，請重新選擇綁定方式", ShadowToast.getTextOfLatestToast())
        assertEquals(null, fresh.owner)
    }
}
