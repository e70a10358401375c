package com.wd.wd_one_release

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.wd.wd_one_release.adapter.ShareListAdapter
import com.wd.wd_one_release.util.ItemDAO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import standin.StandInServer

/** Jobs 63-67: the shares of the chosen device, from device info's share entry. */
@RunWith(RobolectricTestRunner::class)
class SharingTest {
    /**
     * This user is registered, so shares to that email succeed; the email in
     * anUnregisteredEmailIsRefusedWithADialog is not.
     */
    private val server = standIn().also { it.addUser("bob@example.com", "Passw0rd1") }

    /** The app's last answers reach its screens within the test, not the next one's. */
    @After fun quiet() = settle()
    private val device = dispenser(server)
    /**
     * The home screen is opened once per test instance and reused by every shares() call.
     */
    private val home = home(server, device).apply { deviceShown() }

    /** Device info (the status area) → share entry → ShareActivity, once its list has come. */
    private fun shares(): AppCompatActivity {
        // The share entry sits in the device-info area, which is opened only when the entry is not
        // already showing; a second shares() call finds it open.
        if (home.findViewById<View>(R.id.share_layout) == null) home.click(R.id.status_layout)
        home.click(R.id.share_layout)
        // An empty list is hidden rather than given an adapter, so either condition means loading
        // has finished.
        return next(home).also { s -> waitUntil { s.list().visibility == View.GONE || s.list().adapter != null }; settle() }
    }

    private fun AppCompatActivity.list() = findViewById<RecyclerView>(R.id.share_list_recycler_view)

    /**
     * Names are read from the adapter's items, so no layout is needed.
     */
    private fun AppCompatActivity.names() = (list().adapter as ShareListAdapter).items.map { it.share.share_name }

    private fun AppCompatActivity.row(id: Int) {
        // The list is laid out by hand so the first row's holder exists; only row 0 is ever
        // clicked.
        list().measure(0, 0); list().layout(0, 0, 1000, 1000)
        list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun AppCompatActivity.up() {
        onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the activity it filled, so a caller can wait on isFinishing or keep typing into the
     * same form.
     */
    private fun add(name: String, email: String, list: AppCompatActivity = shares()) = list.apply {
        click(R.id.add_btn)
        type(R.id.user_name_et, name)
        type(R.id.user_account_et, email)
        click(R.id.add_confirm_tv)
    }

    /**
     * Pairs each locally stored name with the DSN of the device it belongs to.
     */
    private fun dbNames() = ItemDAO(RuntimeEnvironment.getApplication()).all.map { it.user_name to it.device_dsn }

    @Test
    fun aShareAddedWithANameIsListedUnderThatNameAndOnlyOnItsDevice() {
        // A share on another device to the same email must not appear in this list, and its local
        // name must not land on this device.
        val other = server.addDevice("AC000W000000002", "Office", "AA:BB:CC:DD:EE:02", emptyMap()).also { it.owner = OWNER }
        server.shares.add(StandInServer.Share(99, OWNER, "bob@example.com", other))
        val empty = shares()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.shre_null_tv).visibility)
        val form = add("Bob", "bob@example.com", empty)
        // The add form finishes once the cloud has accepted the share.
        waitUntil { form.isFinishing }
        assertEquals("bob@example.com" to device, server.shares.last().let { it.userEmail to it.device })
        assertEquals(listOf("Bob" to device.dsn), dbNames())
        // A fresh shares() shows the local name rather than the email.
        assertEquals(listOf("Bob"), shares().names())
    }

    @Test
    fun renamingAShareChangesItsListedName() {
        add("Bob", "bob@example.com").let { f -> waitUntil { f.isFinishing } }
        // Clicking a row opens the editor as a new activity, which next() returns.
        val editor = shares().apply { row(R.id.user_layout) }.let { next(it) }
        assertEquals("bob@example.com", editor.findViewById<TextView>(R.id.share_user_account_tv).text.toString())
        editor.type(R.id.edit_user_name_et, "Uncle Bob")
        editor.click(R.id.add_confirm_tv)
        // Confirming a rename finishes the editor at once, and the new name replaces the stored
        // one for this device.
        assertTrue(editor.isFinishing)
        assertEquals(listOf("Uncle Bob" to device.dsn), dbNames())
        assertEquals(listOf("Uncle Bob"), shares().names())
    }

    @Test
    fun removingAShareEmptiesTheListAndTheCloud() {
        add("Bob", "bob@example.com").let { f -> waitUntil { f.isFinishing } }
        val list = shares()
        list.row(R.id.delete_img)
        alert("刪除人員").confirm()
        // Removing the last share hides the list and shows the empty notice.
        waitUntil { list.list().visibility == View.GONE }
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.shre_null_tv).visibility)
        assertTrue(server.shares.isEmpty())
    }

    @Test
    fun upGoesFromTheAddFormToTheListAndFromTheListOrEditorOut() {
        server.shares.add(StandInServer.Share(1, OWNER, "bob@example.com", device))
        val list = shares()
        list.row(R.id.user_layout)
        // Up from the editor finishes that activity, which returns to the list.
        next(list).apply { up(); assertTrue(isFinishing) }
        list.click(R.id.add_btn)
        // The add form replaces the list inside the same activity and hides the add button. The
        // first up brings back the list fragment and its button, and a second up leaves the
        // activity.
        assertEquals(View.GONE, list.findViewById<View>(R.id.add_btn).visibility)
        list.up()
        assertTrue(list.supportFragmentManager.findFragmentByTag("DeviceShareFragment")!!.isAdded)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.add_btn).visibility)
        list.up()
        assertTrue(list.isFinishing)
    }

    @Test
    fun anUnregisteredEmailIsRefusedWithADialog() {
        val form = add("Carl", "carl@example.com")
        val dialog = alert("錯誤訊息")
        assertEquals("信箱尚未註冊，請確認使用者信箱是否正確", dialog.message())
        dialog.confirm()
        // Confirming the error closes the form, and nothing is stored on either side.
        assertTrue(form.isFinishing)
        assertTrue(server.shares.isEmpty() && dbNames().isEmpty())
    }

    @Test
    fun aShareWithNoLocalNameShowsItsEmailAndNamingItStoresARow() {
        server.shares.add(StandInServer.Share(1, OWNER, "bob@example.com", device))
        val list = shares()
        // With no local name, the list falls back to the share's email.
        assertEquals(listOf("bob@example.com"), list.names())
        list.row(R.id.user_layout)
        val editor = next(list)
        editor.type(R.id.edit_user_name_et, "Bob")
        editor.click(R.id.add_confirm_tv)
        assertEquals(listOf("Bob" to device.dsn), dbNames())
    }

    @Test
    fun anIncompleteFormSendsNothing() {
        // An empty name blocks the send. A second attempt with an incomplete email is blocked too,
        // and the form stays open.
        val form = add("", "bob@example.com")
        form.type(R.id.user_name_et, "Bob")
        form.type(R.id.user_account_et, "bob@")
        form.click(R.id.add_confirm_tv)
        assertTrue(!form.isFinishing && server.shares.isEmpty())
    }
}
