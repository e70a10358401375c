/*
 * Opens one device-setting screen chosen by the launching intent's "type" extra. The values
 * "voice", "light" and "sleep" each map to a fragment tag, and the private onReplaceFragment swaps
 * that fragment into R.id.container and sets a matching toolbar title. Only the light screen shows
 * the check_set_tv view. The toolbar then serves as the action bar, and its up arrow finishes the
 * activity.
 */
package com.wd.wd_one_release

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.wd.wd_one_release.fragment.ScheduleSetFragment
import com.wd.wd_one_release.fragment.SetLightFragment
import com.wd.wd_one_release.fragment.SetVoiceFragment

class DeviceSetActivity : AppCompatActivity(),
        SetVoiceFragment.OnFragmentInteractionListener,
        SetLightFragment.OnFragmentInteractionListener,
        ScheduleSetFragment.OnFragmentInteractionListener{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_set)

        // If the extra is null or holds any other value, no branch matches. No fragment is
        // committed, and the title and check_set_tv keep their layout state.
        var type = intent.getStringExtra("type")

        if(type == "voice"){
            //數字提示音
            onReplaceFragment(SetVoiceFragment.TAG)
        }else if(type == "light"){
            //照明燈調整
            onReplaceFragment(SetLightFragment.TAG)
        }else if(type == "sleep"){
            //睡眠排程
            onReplaceFragment(ScheduleSetFragment.TAG)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.device_set_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    /**
     * Pressing up finishes the activity; other items fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    /**
     * Each branch sets the visibility of check_set_tv explicitly, so moving from the light screen
     * to another one hides it again. The replace runs only when a tag matched.
     * commitAllowingStateLoss lets it go through even after state has been saved, though such a
     * change is not kept on restore.
     */
    private fun onReplaceFragment(tag: String){
        var fragment: Fragment? = null
        val transaction = this.supportFragmentManager.beginTransaction()

        if(tag == SetVoiceFragment.TAG){
            findViewById<TextView>(R.id.check_set_tv).visibility = View.GONE
            findViewById<Toolbar>(R.id.device_set_toolbar).setTitle("數字提示音")
            fragment = SetVoiceFragment.newInstance()
        }else if(tag == SetLightFragment.TAG){
            findViewById<TextView>(R.id.check_set_tv).visibility = View.VISIBLE
            findViewById<Toolbar>(R.id.device_set_toolbar).setTitle("照明燈調整")
            fragment = SetLightFragment.newInstance()
        }else if(tag == ScheduleSetFragment.TAG){
            findViewById<TextView>(R.id.check_set_tv).visibility = View.GONE
            findViewById<Toolbar>(R.id.device_set_toolbar).setTitle("睡眠排程")
            fragment = ScheduleSetFragment.newInstance()
        }


        if (fragment != null) {
            transaction.replace(R.id.container, fragment, tag).commitAllowingStateLoss()
        }
    }

}
