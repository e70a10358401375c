/*
 * Robolectric tests that drive the account screens by typing and clicking. Each test checks two
 * sides: the alerts and fields the app shows, and the users and reset tokens held by the server
 * from standIn(). A test starts from the launch screen, the home screen or a link, as a user
 * would.
 */
package com.wd.wd_one_release

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 7-12: the account screens, opened from the login and home screens as the app does. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * This is a property initializer, and JUnit makes a fresh instance per test, so each test gets
     * its own server holding only amy.
     */
    private val server = standIn().also { it.addUser("amy@example.com", "Secret123") }

    /** The app's last answers reach its screens within the test, not the next one's. */
    @After fun quiet() = settle()

    /**
     * Opens the launch screen, clicks one of its links and returns the activity that the click
     * started.
     */
    private fun fromLogin(link: Int) = StartTest.start().let { it.click(link); next(it) }

    /**
     * Returns the layout's error text, or null when none is set, so it compares directly with a
     * string resource.
     */
    private fun TextInputLayout.shown() = error?.toString()

    @Test
    fun registerCreatesTheAccountAndATakenEmailIsRefused() {
        val register = fromLogin(R.id.register_tv)
        register.type(R.id.r_email_et, "bob@example.com")
        register.type(R.id.r_password_et, "Passw0rd1")
        register.type(R.id.r_confirm_password_et, "Passw0rd1")
        register.click(R.id.reg_btn)
        alert("收取驗證碼連結")
        // The new account is checked on the server, not only through the alert.
        assertEquals("Passw0rd1", server.users.getValue("bob@example.com").password)

        val again = fromLogin(R.id.register_tv)
        // amy already exists, so the refusal reaches the user as the message below.
        again.type(R.id.r_email_et, "amy@example.com")
        again.type(R.id.r_password_et, "Passw0rd1")
        again.type(R.id.r_confirm_password_et, "Passw0rd1")
        again.click(R.id.reg_btn)
        assertEquals("您的電子郵件已被註冊，請重新輸入或連繫客服人員。", alert("錯誤訊息").message())
    }

    @Test
    fun registerChecksTheFieldsFirst() {
        val register = fromLogin(R.id.register_tv)
        // Each click shows one field's error in turn: first the malformed e-mail, then a password
        // the app refuses, then a confirmation that differs.
        register.type(R.id.r_email_et, "bob@")
        register.click(R.id.reg_btn)
        assertEquals(register.getString(R.string.email_error), register.findViewById<TextInputLayout>(R.id.email_text_input_layout).shown())
        register.type(R.id.r_email_et, "bob@example.com")
        register.type(R.id.r_password_et, "password")
        register.click(R.id.reg_btn)
        assertEquals(register.getString(R.string.password_error), register.findViewById<TextInputLayout>(R.id.password_text_input_layout).shown())
        register.type(R.id.r_password_et, "Passw0rd1")
        register.type(R.id.r_confirm_password_et, "Passw0rd2")
        register.click(R.id.reg_btn)
        assertEquals(register.getString(R.string.confirm_password_erroe),
                register.findViewById<TextInputLayout>(R.id.confirm_password_text_input_layout).shown())
        // None of the three attempts reached the server, which still holds only amy.
        assertEquals(setOf("amy@example.com"), server.users.keys)
    }

    @Test
    fun aResetMailThenItsCodeSetsANewPassword() {
        val forgot = fromLogin(R.id.forgot_tv)
        forgot.type(R.id.f_email_et, "amy@example.com")
        forgot.click(R.id.forgot_btn)
        alert("信件寄送成功").confirm()
        // A code that was never issued is refused with an alert; the password fields typed here
        // are kept for the retry.
        forgot.type(R.id.f_confirm_code_et, "wrong")
        forgot.type(R.id.f_password_et, "NewPassw0rd")
        forgot.type(R.id.f_confirm_password_et, "NewPassw0rd")
        forgot.click(R.id.update_password_btn)
        alert("輸入錯誤").confirm()

        // The real code is the token that the reset mail request made the server issue.
        forgot.type(R.id.f_confirm_code_et, server.resetTokens.getValue("amy@example.com"))
        forgot.click(R.id.update_password_btn)
        alert("新密碼設定成功")
        // The new password signs in and lands on the home screen.
        assertEquals(HomeActivity::class.java, signIn("amy@example.com", "NewPassw0rd").javaClass)
    }

    @Test
    fun aBadOrUnknownEmailGetsNoResetMailNorTheCodeScreen() {
        val forgot = fromLogin(R.id.forgot_tv)
        forgot.type(R.id.f_email_et, "nobody@example")
        // Neither the malformed address nor the unknown one moves past ForgotPasswordFragment, and
        // the server issues a token for neither.
        forgot.click(R.id.forgot_btn)
        alert("錯誤訊息").confirm()
        assertEquals("ForgotPasswordFragment", forgot.supportFragmentManager.fragments.single().tag)
        forgot.type(R.id.f_email_et, "nobody@example.com")
        forgot.click(R.id.forgot_btn)
        alert("錯誤訊息").confirm()
        assertEquals("ForgotPasswordFragment", forgot.supportFragmentManager.fragments.single().tag)
        assertTrue(server.resetTokens.isEmpty())
    }

    @Test
    fun theResetLinkFillsInTheCode() {
        // Seeded directly, so the link carries a valid code without any mail being sent.
        server.resetTokens["amy@example.com"] = "c0ffee12"
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("wdone://reset_password?reset_password_token=c0ffee12"))
        // The activity is found through the package manager, so the test also proves that the
        // app's manifest routes this link to an activity.
        val account = open(link.setComponent(app.packageManager.resolveActivity(link, 0)!!.activityInfo.let {
            android.content.ComponentName(it.packageName, it.name)
        }))
        // The code field is filled from the link's reset_password_token parameter.
        assertEquals("c0ffee12", account.findViewById<EditText>(R.id.f_confirm_code_et).text.toString())
        account.type(R.id.f_password_et, "NewPassw0rd")
        account.type(R.id.f_confirm_password_et, "NewPassw0rd")
        account.click(R.id.update_password_btn)
        alert("新密碼設定成功")
        assertEquals("NewPassw0rd", server.users.getValue("amy@example.com").password)
    }

    @Test
    fun theUpdateScreenTakesTheCodeFromALinkWithMoreParameters() {
        // Opens AccountActivity in update mode on the given link and returns what the code field
        // shows.
        fun update(link: String) = open(Intent(RuntimeEnvironment.getApplication(), AccountActivity::class.java)
                .putExtra("type", "update").setData(Uri.parse(link))).findViewById<EditText>(R.id.f_confirm_code_et).text.toString()
        assertEquals("c0ffee12", update("wdone://reset_password?reset_password_token=c0ffee12&locale=zh-TW"))
        // A bare value with no parameter name fills nothing.
        assertEquals("", update("wdone://reset_password?c0ffee12"))
    }

    @Test
    fun accountInfoChangesThePasswordAndSignsOut() {
        val home = signIn("amy@example.com", "Secret123")
        home.click(R.id.user_info_btn)
        val info = next(home)
        assertEquals("amy@example.com", info.findViewById<TextView>(R.id.info_account_tv).text.toString())

        info.click(R.id.password_layout)
        // The next screen starts after the click rather than during it, hence the wait. getValue
        // below would throw unless that click made the server issue amy's code.
        waitUntil { shadowOf(info).peekNextStartedActivity()?.component != null }
        val update = next(info)
        update.type(R.id.f_confirm_code_et, server.resetTokens.getValue("amy@example.com"))
        update.type(R.id.f_password_et, "NewPassw0rd")
        update.type(R.id.f_confirm_password_et, "NewPassw0rd")
        update.click(R.id.update_password_btn)
        alert("新密碼設定成功")
        assertEquals("NewPassw0rd", server.users.getValue("amy@example.com").password)

        info.click(R.id.logout_btn)
        // Signing out needs the confirmation. The screen then closes, the login screen is started
        // and the saved token is emptied.
        alert("登出提醒").confirm()
        waitUntil { info.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(info).nextStartedActivity.component!!.className)
        assertEquals("", prefs().getAccessToken())
    }
}
