/*
 * Switches one container between three schedule fragments and, for each, sets the toolbar title
 * and shows the add button, the confirm text or neither. Up and Back follow a fixed route back
 * through the screens. The fragments read and write the schedule fields held here, so the values
 * outlive each fragment replacement: the activity owns them, not the fragments.
 */
package com.wd.wd_one_release

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.wd.wd_one_release.fragment.ScheduleDateSetFragment
import com.wd.wd_one_release.fragment.ScheduleFragment
import com.wd.wd_one_release.fragment.ScheduleSetFragment

/**
 * Hosts the sleep-schedule screens: the list (type "index"), one schedule's editor and its
 * repeat-day picker. It holds the schedule being edited while the user moves between them.
 */
class ScheduleActivity : AppCompatActivity(),
        ScheduleFragment.OnFragmentInteractionListener,
        ScheduleSetFragment.OnFragmentInteractionListener,
        ScheduleDateSetFragment.OnFragmentInteractionListener {

    /**
     * The schedule being edited: its repeat days, its "start/end" times, its name and its whole
     * "name/days#start/end" row; the OP_SCH property's key, all its rows joined by ',' and the
     * row's position among them. Read as properties and set through setX(...), as the fragments do.
     */
    @set:JvmName("scheduleDateString") var scheduleDateString = ""
    @set:JvmName("scheduleTimeString") var scheduleTimeString = ""
    @set:JvmName("scheduleNameString") var scheduleNameString = ""
    @set:JvmName("scheduleFullString") var scheduleFullString = ""
    @set:JvmName("scheduleKey") var scheduleKey = ""
    /**
     * The JvmName on each setter, and on this getter, moves the property accessor off the JVM name
     * setX or getX, which the explicit functions below already take. Without it the two
     * declarations would clash on the same JVM signature and the class would not compile.
     */
    @set:JvmName("scheduleFinalData") @get:JvmName("scheduleFinalData") var scheduleFinalData = ""
    @set:JvmName("schedulePosition") var schedulePosition = 0

    /**
     * Assigning the property and calling these functions write the same field; the functions add
     * only the Java-style setX names.
     */
    fun setScheduleDateString(value: String) { scheduleDateString = value }
    fun setScheduleTimeString(value: String) { scheduleTimeString = value }
    fun setScheduleNameString(value: String) { scheduleNameString = value }
    fun setScheduleFullString(value: String) { scheduleFullString = value }
    fun setScheduleKey(value: String) { scheduleKey = value }
    fun setScheduleFinalData(value: String) { scheduleFinalData = value }
    fun getScheduleFinalData() = scheduleFinalData
    fun setSchedulePosition(value: Int) { schedulePosition = value }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)

        // Only "index" is sent: the list of schedules. Its title is set before the toolbar
        // becomes the action bar, which would otherwise show the app's label.
        if (intent.getStringExtra("type") == "index") {
            // With any other type, or with no type, no fragment is placed and the container stays
            // empty.
            onReplaceFragment(ScheduleFragment.TAG)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.schedule_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    /** Up and Back lead from the day picker to the editor, from the editor to the list, from the list out. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        when {
            // The deepest screen is tested first. The transactions here never add to the back
            // stack, so this method alone decides where Back leads.
            supportFragmentManager.findFragmentByTag(ScheduleDateSetFragment.TAG) != null -> onReplaceFragment(ScheduleSetFragment.TAG)
            supportFragmentManager.findFragmentByTag(ScheduleSetFragment.TAG) != null -> onReplaceFragment(ScheduleFragment.TAG)
            else -> finish()
        }
    }

    /**
     * Interaction callbacks from the fragments are accepted and ignored.
     */
    override fun onFragmentInteraction(uri: Uri) {
    }

    /**
     * The list shows the add button, the editor the confirm text; the day picker neither.
     */
    fun onReplaceFragment(tag: String) {
        // Stays null for an unknown tag: both buttons are then left hidden and nothing is
        // replaced.
        var fragment: Fragment? = null
        // the editor's name is kept while the day picker is shown
        findViewById<TextView?>(R.id.schedule_tag_tv)?.let { scheduleNameString = it.text.toString() }
        val add = findViewById<ImageView>(R.id.add_btn)
        val check = findViewById<TextView>(R.id.check_schedule_tv)
        // Both buttons are hidden before the branch, so only the button of the chosen screen
        // becomes visible again.
        add.visibility = View.GONE
        check.visibility = View.GONE
        if (tag == ScheduleFragment.TAG) {
            findViewById<Toolbar>(R.id.schedule_toolbar).setTitle("睡眠排程")
            add.visibility = View.VISIBLE
            fragment = ScheduleFragment.newInstance()
        } else if (tag == ScheduleSetFragment.TAG) {
            findViewById<Toolbar>(R.id.schedule_toolbar).setTitle("排程設定")
            check.visibility = View.VISIBLE
            fragment = ScheduleSetFragment.newInstance()
        } else if (tag == ScheduleDateSetFragment.TAG) {
            findViewById<Toolbar>(R.id.schedule_toolbar).setTitle("重複")
            fragment = ScheduleDateSetFragment.newInstance()
        }

        if (fragment != null) {
            // commitAllowingStateLoss lets the swap go through even after the activity has saved
            // its state, where commit would throw. Such a swap may be lost if the activity is
            // later restored.
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment, tag).commitAllowingStateLoss()
        }
    }
}
