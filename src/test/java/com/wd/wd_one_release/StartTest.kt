/*
 * Starts the app the way the launcher does and checks where the splash sends it. splash() resolves
 * the launch intent, runs that activity, advances the main looper by three seconds and returns the
 * intent the splash started. start() opens that intent and prints the landing activity's class and
 * fragments. Both sit in the companion object, so they can be called without a StartTest instance.
 */
package com.wd.wd_one_release

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The program's start: the launcher icon's intent, the splash, and the screen it lands on. Run on
 * its own (`mvn -B test -Dtest=StartTest`) it prints that screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = standIn()

    /** The app's last answers reach its screens within the test, not the next one's. */
    @After fun quiet() = settle()

    @Test
    fun withoutATokenTheSplashLandsOnLogin() {
        val screen = start()
        assertEquals(LoginActivity::class.java, screen.javaClass)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.login_btn).visibility)
    }

    @Test
    fun withATokenTheSplashGoesHome() {
        prefs().saveAccessToken(server.signIn(server.addUser("amy@example.com", "Secret123").email))
        assertEquals(HomeActivity::class.java.name, splash().component!!.className)
    }

    companion object {
        /** The intent that the splash starts 3 s after the launcher icon opened it. */
        fun splash(): Intent {
            val app = RuntimeEnvironment.getApplication()
            // The launcher activity is looked up from the manifest's launch intent rather than
            // named, so the test follows whichever activity the manifest marks.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val splash = Robolectric.buildActivity(launcher, launch).setup().get()
            // The splash moves on after three seconds of looper time; nextStartedActivity is null
            // if it started nothing by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            return shadowOf(splash).nextStartedActivity
        }

        /** The screen that the program lands on, started as the splash asked, and printed. */
        fun start(): AppCompatActivity {
            val screen = open(splash())
            val fragments = screen.supportFragmentManager.fragments.map { it.javaClass.simpleName }
            println("landed on: ${screen.javaClass.simpleName} $fragments")
            return screen
        }
    }
}
