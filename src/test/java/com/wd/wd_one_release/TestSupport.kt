package com.wd.wd_one_release

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.wd.wd_one_release.preference.PreferenceMgr
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The stand-in cloud and device AP, emptied for each test; the app's settings point at it. The
 * app's preferences singleton is dropped too, so that it opens this test's application's file.
 */
fun standIn(): StandInServer {
    PreferenceMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return StandInServer.instance.also { it.reset() }
}

fun prefs(): PreferenceMgr = PreferenceMgr.getInstance(RuntimeEnvironment.getApplication())

/** A view that records each call as "name" with its arguments, for a presenter to report to. */
class Recorder<T>(type: Class<T>) {
    val calls = LinkedBlockingQueue<Pair<String, List<Any?>>>()
    @Suppress("UNCHECKED_CAST")
    val view: T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        if (method.declaringClass == Any::class.java) return@newProxyInstance if (method.name == "hashCode") 0 else false
        calls.add(method.name to (args?.toList() ?: emptyList()))
        null
    } as T

    /** The next call, which must come within 10 s and have this name; its arguments. */
    fun next(name: String): List<Any?> {
        val call = calls.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no call, expected $name")
        if (call.first != name) fail("expected $name, got ${call.first}")
        return call.second
    }
}

/** Runs the main looper until [done] holds (the app's HTTP answers arrive on OkHttp threads). */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out")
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
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        if (intent.component != null) return open(intent)
    }
}

fun open(intent: Intent): AppCompatActivity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
    return Robolectric.buildActivity(type, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The alert shown last once it has come (answers arrive on OkHttp threads): title and message. */
fun alert(title: String): AlertDialog {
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
    val login = StartTest.start()
    login.type(R.id.email_et, email)
    login.type(R.id.password_et, password)
    login.click(R.id.login_btn)
    waitUntil { login.isFinishing }
    return next(login)
}
