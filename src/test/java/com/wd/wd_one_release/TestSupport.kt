/*
 * Prepares and drives the Robolectric tests. It clears the StandInServer and StandInDispenser
 * state and the app's PreferenceMgr singleton, then seeds an owner account and a bound device. It
 * reaches screens by starting whatever the previous activity launched, and pumps the main looper
 * while HTTP answers come back on OkHttp threads. A test usually calls standIn() first as a field
 * initialiser, then dispenser() to seed data, then home() or signIn() to reach a screen, and
 * settle() before it ends. Every wait gives up after 10 s and fails the test.
 */
package com.wd.wd_one_release

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.wd.wd_one_release.preference.PreferenceMgr
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInDispenser
import standin.StandInServer
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The stand-in cloud and device AP, emptied for each test; the app's settings point at it. The
 * app's preferences singleton is dropped too, so that it opens this test's application's file.
 */
fun standIn(): StandInServer {
    // PreferenceMgr's static "instance" field is nulled by reflection so that the next getInstance
    // builds a new manager on the current test's application. This must run before any prefs()
    // call in the test, or the singleton built for an earlier test's application would be reused.
    PreferenceMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    StandInDispenser.reset()
    // The server is one shared instance, so resetting it here is what keeps one test's users,
    // devices and properties from reaching the next.
    return StandInServer.instance.also { it.reset() }
}

/**
 * Goes through getInstance on every call, so after standIn() it returns the freshly built manager.
 */
fun prefs(): PreferenceMgr = PreferenceMgr.getInstance(RuntimeEnvironment.getApplication())

/** A view that records each call as "name" with its arguments, for a presenter to report to. */
class Recorder<T>(type: Class<T>) {
    // A blocking queue, so calls that the presenter makes on other threads can be awaited with
    // poll in next().
    val calls = LinkedBlockingQueue<Pair<String, List<Any?>>>()
    @Suppress("UNCHECKED_CAST")
    val view: T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        if (method.declaringClass == Any::class.java) return@newProxyInstance if (method.name == "hashCode") 0 else false
        // A call without arguments arrives with args null and is recorded as an empty list.
        calls.add(method.name to (args?.toList() ?: emptyList()))
        // Every recorded method gets null back, so a view method with a primitive return type
        // would fail when the proxy's null is unboxed.
        null
    } as T

    /** The next call, which must come within 10 s and have this name; its arguments. */
    fun next(name: String): List<Any?> {
        // Calls are taken strictly in order: an unexpected call ahead of the expected one fails
        // the test rather than being skipped.
        val call = calls.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no call, expected $name")
        if (call.first != name) fail("expected $name, got ${call.first}")
        return call.second
    }
}

/** Runs the main looper until [done] holds (the app's HTTP answers arrive on OkHttp threads). */
fun waitUntil(done: () -> Boolean) {
    // Wall-clock time, because the answers come from real threads; each round first checks done,
    // so a condition that already holds returns at once.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        // Runs the work posted so far, then sleeps 20 ms so the OkHttp threads can make progress
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Starts the app's activity that was started next, as the system would, and shows it (the
 * permission dialog that the login screen asks for is the host's part and is passed over).
 */
fun next(from: Activity): AppCompatActivity {
    while (true) {
        // nextStartedActivity hands out started intents in order; ones without a component are
        // skipped, and an empty queue fails with AssertionError.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        if (intent.component != null) return open(intent)
    }
}

/**
 * The intent must name a component (the !! throws otherwise); setup() takes the activity through
 * create, start and resume, and the idle then runs whatever those steps posted.
 */
fun open(intent: Intent): AppCompatActivity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
    return Robolectric.buildActivity(type, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
}

/**
 * Sets the text directly, without key events, so TextWatchers fire but key listeners do not.
 */
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    // Idles after the click so that work the click posts has run before the test looks at the
    // screen.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The alert shown last once it has come (answers arrive on OkHttp threads): title and message. */
fun alert(title: String): AlertDialog {
    // Waits for the newest alert to have this title and be showing; an older alert with another
    // title, or a dismissed one, keeps the wait going.
    waitUntil { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).title == title && it.isShowing } == true }
    return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
}

fun AlertDialog.message() = shadowOf(this).message.toString()

fun AlertDialog.confirm() {
    getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Signs in through the login screen, from the program's start, and opens the home screen. */
fun signIn(email: String, password: String): AppCompatActivity {
    // Waits for the login screen to finish itself after the sign-in answer, then opens the
    // activity it started.
    val login = StartTest.start()
    login.type(R.id.email_et, email)
    login.type(R.id.password_et, password)
    login.click(R.id.login_btn)
    waitUntil { login.isFinishing }
    return next(login)
}

const val OWNER = "amy@example.com"
const val PASSWORD = "Secret123"

/**
 * A dispenser bound to [OWNER] in the stand-in cloud, online, with the properties that the home,
 * water and settings screens read, in the forms that the app's own writers use ("volume/temp[/name]"
 * presets, "temp/water" units, yyyyMMdd/yyyyMMddHH dates).
 */
fun dispenser(server: StandInServer, conType: String = "WIFI"): StandInServer.Device {
    // The owner is added only once per server reset, so several dispensers in one test share the
    // same account.
    if (OWNER !in server.users) server.addUser(OWNER, PASSWORD)
    // Every property is typed "string"; the unused custom slots FAST_3 to FAST_9 carry null
    // values, and the linked map keeps the properties in this order.
    val s = "string"
    return server.addDevice("AC000W000000001", "Kitchen", "AA:BB:CC:DD:EE:01", linkedMapOf(
        "CON_TYPE" to (s to conType), "OP_MODE" to (s to "0"), "ER_CODE" to (s to "0"), "MT_CODE" to (s to "0"),
        "CLEAR_MIND" to (s to "2026121008"), "CLEAR_DATE" to (s to "20261210"), "CLEAR_FLAG" to (s to "0/0"),
        "FT_DATE" to (s to "20260601/20260601"), "DRINK_COUNT" to (s to "0/0"), "UNIT_SET" to (s to "0/0"),
        "FAST_0" to (s to "250/45"), "SITUAT_1" to (s to "250/90"), "SITUAT_2" to (s to "300/60"),
        "SITUAT_3" to (s to "200/45"), "SITUAT_4" to (s to "150/40"), "FAST_1" to (s to "300/60/Tea"),
        "FAST_2" to (s to "200/80/Coffee"), "LIGHT_SET" to (s to "3"), "BEEP_FLAG" to (s to "1"),
        "FAST_3" to (s to null), "FAST_4" to (s to null), "FAST_5" to (s to null), "FAST_6" to (s to null),
        "FAST_7" to (s to null), "FAST_8" to (s to null), "FAST_9" to (s to null),
        "HOT_SAFE" to (s to "1"), "WATER_OUT" to (s to "0"), "PROP_EXT_01" to (s to "0"),
        "PROP_EXT_03" to (s to "1.0.3"), "OP_SCH" to (s to "")
    )).also { it.owner = OWNER; it.online = true }
}

/**
 * A signed-in launch from the program's start, with [device] chosen as picking it in the device
 * list leaves it (mode 1 Wi-Fi, 2 Bluetooth): the home screen that the splash opens.
 */
fun home(server: StandInServer, device: StandInServer.Device, mode: Int = 1): AppCompatActivity {
    // Stores what choosing the device would save: a token from the server's sign-in for the owner,
    // then account, name, key, DSN, MAC and connect mode. device.owner must be set, as dispenser()
    // does.
    prefs().apply {
        saveAccessToken(server.signIn(device.owner!!))
        saveAccount(device.owner!!)
        saveDevice(device.name)
        saveDeviceId(device.key.toString())
        saveDsn(device.dsn)
        saveMacAddress(device.mac)
        saveConnectMode(mode)
    }
    // The splash reads the preferences saved above and opens the home screen on its own.
    return open(StartTest.splash())
}

/**
 * Runs the main looper until the stand-in cloud has answered every request and none has come for
 * 300 ms, so that the answers have reached the screen that asked before a test leaves it.
 */
fun settle() {
    val server = StandInServer.instance
    // Done only when no request is pending and the last answer is over 300 ms old; lastAnswer is
    // compared against currentTimeMillis, so it is wall-clock time.
    waitUntil { server.pending == 0 && System.currentTimeMillis() - server.lastAnswer > 300 }
    // A last idle delivers whatever was posted after the final check.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Once the home screen has shown the chosen device's connection: its properties have come. */
fun AppCompatActivity.deviceShown() = waitUntil { findViewById<ImageView>(R.id.device_connect_status_img)?.drawable != null }
