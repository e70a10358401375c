package com.wd.wd_one_release

import android.os.Looper
import com.wd.wd_one_release.preference.PreferenceMgr
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
