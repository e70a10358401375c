/*
 * Opens a water setting screen whose toolbar is titled from the "display_name" extra. It then puts
 * the sterilization fragment in R.id.container when the "type" extra is "sterilization", and the
 * common fragment for any other value or none. The sterilization screen replaces the title with
 * its own, and Up always closes the activity.
 */
package com.wd.wd_one_release

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.wd.wd_one_release.fragment.CommonSetFragment
import com.wd.wd_one_release.fragment.SterilizationSetFragment

class WaterSetActivity : AppCompatActivity(), CommonSetFragment.OnFragmentInteractionListener {

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    var title : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_set)

        var intent = getIntent()
        var display_name = intent.getStringExtra("display_name")
        var type = intent.getStringExtra("type")

        var myToolbar : Toolbar = findViewById(R.id.water_set_toolbar)
        myToolbar.setTitle(display_name)

        // The fragment is chosen before setSupportActionBar, so the sterilization title set inside
        // onReplaceFragment is already on the toolbar when it becomes the action bar.
        if(type== "sterilization")
        {
            onReplaceFragment(SterilizationSetFragment.TAG)
        }
        else
        {
            onReplaceFragment(CommonSetFragment.TAG)
        }
        setSupportActionBar(findViewById(R.id.water_set_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    private fun onReplaceFragment(tag: String) {
        var frag : Fragment? = null

        var fragMgr = supportFragmentManager
        // 建立一個 FragmentTransaction 物件來完成切換 Fragment 動作
        var fragTrans = fragMgr.beginTransaction()
        // The common screen keeps the display_name title; only the sterilization branch changes
        // it.
        if(tag== CommonSetFragment.TAG)
        {
            frag = CommonSetFragment.newInstance()
        }
        else if(tag== SterilizationSetFragment.TAG)
        {
            var myToolbar : Toolbar = findViewById(R.id.water_set_toolbar)
            myToolbar.setTitle("殺菌排程")
            frag = SterilizationSetFragment.newInstance()
        }

        // A tag that matches neither branch leaves frag null, and nothing is committed.
        frag?.let {
            fragTrans.replace(R.id.container, it, tag).commitAllowingStateLoss()
        }

    }




}
