/*
 * Tests the login screen, opened through StartTest.start(), against a server holding one user.
 * Fields are typed and buttons clicked as a user would. Results are read from alerts, toasts,
 * prefs and the next started activity.
 */
package com.wd.wd_one_release

import android.Manifest
import android.widget.CheckBox
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2-6: the login screen, from the program's start. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Each test gets a new server with this user, because JUnit makes a new LoginTest for each
     * test.
     */
    private val server = standIn().also { it.addUser("amy@example.com", "Secret123") }

    /** The app's last answers reach its screens within the test, not the next one's. */
    @After fun quiet() = settle()

    @Test
    fun signInSavesTheTokenAndOpensHome() {
        val home = signIn("amy@example.com", "Secret123")
        assertEquals(HomeActivity::class.java, home.javaClass)
        // The saved token must be 36 characters long, and the account must be saved exactly as it
        // was typed.
        assertEquals(36, prefs().getAccessToken()!!.length)
        assertEquals("amy@example.com", prefs().getAccount())
    }

    @Test
    fun emptyFieldsAndAWrongPasswordAreRefused() {
        val login = StartTest.start()
        // Each empty field gets its own alert. The wrong password is answered asynchronously, so
        // the test waits for its alert, and no token may be saved.
        login.click(R.id.login_btn)
        assertEquals("請輸入您的帳號", alert("錯誤訊息").message())
        login.type(R.id.email_et, "amy@example.com")
        login.click(R.id.login_btn)
        assertEquals("請輸入您的密碼", alert("錯誤訊息").message())
        login.type(R.id.password_et, "Wrong1234")
        login.click(R.id.login_btn)
        waitUntil { alert("錯誤訊息").message() == "帳號或密碼錯誤" }
        assertEquals("", prefs().getAccessToken())

        // With the server down the same login must end in the connection toast, not an alert.
        server.down = true
        login.type(R.id.password_et, "Secret123")
        login.click(R.id.login_btn)
        waitUntil { ShadowToast.getTextOfLatestToast() == "目前行動裝置連線已斷開，請確認網路連線狀態" }
    }

    @Test
    fun aRememberedAccountIsFilledInNextTime() {
        val login = StartTest.start()
        login.type(R.id.email_et, "amy@example.com")
        login.type(R.id.password_et, "Secret123")
        login.findViewById<CheckBox>(R.id.is_remember_ch).isChecked = true
        login.click(R.id.login_btn)
        waitUntil { login.isFinishing }
        // The token is cleared before the next start. That start must have the email filled in and
        // the remember box ticked.
        prefs().saveAccessToken("")

        val again = StartTest.start()
        assertEquals("amy@example.com", again.findViewById<EditText>(R.id.email_et).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.is_remember_ch).isChecked)
    }

    @Test
    fun loginAsksForTheLocation() {
        val login = StartTest.start()
        // Opening login must request fine location among its permissions.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(login).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun forgotAndRegisterOpenTheirScreens() {
        val login = StartTest.start()
        login.click(R.id.forgot_tv)
        // Each link must open an activity holding exactly one fragment with the expected tag.
        assertEquals("ForgotPasswordFragment", next(login).supportFragmentManager.fragments.single().tag)
        login.click(R.id.register_tv)
        assertEquals("RegisterFragment", next(login).supportFragmentManager.fragments.single().tag)
    }
}
