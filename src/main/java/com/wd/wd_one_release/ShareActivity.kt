/*
 * Hosts one of three sharing fragments in R.id.container and keeps the toolbar and header controls
 * in step with it. The "type" extra picks the first screen: "edit" opens the edit fragment, and
 * any other value, or none, opens the device share list. onReplaceFragment is the one place that
 * swaps screens. It stores the tag in currentTag, which onOptionsItemSelected later reads to
 * decide whether Up closes the activity or returns to the list. The add button opens the add
 * screen.
 */
package com.wd.wd_one_release

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.wd.wd_one_release.fragment.AddShareUserFragment
import com.wd.wd_one_release.fragment.DeviceShareFragment
import com.wd.wd_one_release.fragment.EditShareUserFragment
import com.wd.wd_one_release.preference.PreferenceMgr

class ShareActivity : AppCompatActivity(), DeviceShareFragment.OnFragmentInteractionListener
                                        , AddShareUserFragment.OnFragmentInteractionListener
                                        , EditShareUserFragment.OnFragmentInteractionListener{

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    private val TAG : String = "ShareActivity"
    // Tag of the screen last passed to onReplaceFragment; it stays empty until onCreate makes its
    // first switch.
    private var currentTag: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        var intent = getIntent()
        val type = intent.getStringExtra("type")

        val myToolbar = findViewById<Toolbar>(R.id.share_toolbar)
        // The title comes from the stored device value and needs thisApp.onCreate to have set
        // instance first. Both branches below then call onReplaceFragment with a known tag, which
        // sets its own title over this one.
        myToolbar.setTitle(PreferenceMgr.getInstance(thisApp.instance!!).device)

        setSupportActionBar(findViewById(R.id.share_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        if(type == "edit")
        {
            onReplaceFragment(EditShareUserFragment.TAG)
        }
        else
        {
            onReplaceFragment(DeviceShareFragment.TAG)
        }


        // Wired after the first fragment is in place; a tap swaps to the add screen, the only way
        // this activity reaches it.
        setButtonEvent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {

            Log.i(TAG,"click home button")
            if(currentTag==DeviceShareFragment.TAG) //如果在DeviceShareFragment中直接關閉Activity
            {
                finish()
            }
            else if (currentTag== AddShareUserFragment.TAG)
            {
                // Up from the add screen returns to the device list instead of closing, and the
                // list is rebuilt as a new fragment instance.
                onReplaceFragment(DeviceShareFragment.TAG)
            }
            else if (currentTag== EditShareUserFragment.TAG)
            {
                finish()
            }

            // Home is consumed even when currentTag matches no branch, such as the empty start
            // value, so nothing happens then.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setButtonEvent()
    {
        var add_btn : ImageView = findViewById(R.id.add_btn)
        add_btn.setOnClickListener {
            onReplaceFragment(AddShareUserFragment.TAG)
        }
    }

    fun onReplaceFragment(tag: String) {
        var frag : Fragment? = null
        // Stored before the tag is matched, so an unknown tag still changes currentTag even though
        // no fragment is swapped and the toolbar is left alone.
        currentTag = tag

        var fragMgr = supportFragmentManager
        // 建立一個 FragmentTransaction 物件來完成切換 Fragment 動作
        var fragTrans = fragMgr.beginTransaction()
        // Each branch sets the title and shows either the add button (list only) or the confirm
        // text (add and edit), so after any known tag exactly one of the two controls is visible.
        if(tag== DeviceShareFragment.TAG)
        {
            var myToolar : Toolbar = findViewById(R.id.share_toolbar)
            myToolar.setTitle("裝置分享")
            var btn : ImageView = findViewById(R.id.add_btn)
            btn.setVisibility(View.VISIBLE)
            var add_tv :TextView = findViewById(R.id.add_confirm_tv)
            add_tv!!.setVisibility(View.GONE)

            frag = DeviceShareFragment.newInstance()
        }
        else if(tag== AddShareUserFragment.TAG)
        {
            var myToolar : Toolbar = findViewById(R.id.share_toolbar)
            myToolar.setTitle("新增人員")
            var btn : ImageView = findViewById(R.id.add_btn)
            btn.setVisibility(View.GONE)
            var add_tv :TextView = findViewById(R.id.add_confirm_tv)
            add_tv!!.setVisibility(View.VISIBLE)


            frag = AddShareUserFragment.newInstance()
        }
        else if(tag== EditShareUserFragment.TAG)
        {
            var myToolar : Toolbar = findViewById(R.id.share_toolbar)
            myToolar.setTitle("成員資訊")
            var btn : ImageView = findViewById(R.id.add_btn)
            btn.setVisibility(View.GONE)
            var add_tv :TextView = findViewById(R.id.add_confirm_tv)
            add_tv!!.setVisibility(View.VISIBLE)


            frag = EditShareUserFragment.newInstance()

        }


        frag?.let {
            // The tag is passed so the fragment can be found by it later; commitAllowingStateLoss
            // lets the switch run even after the activity state has been saved, at the cost that
            // the change may be lost if the activity is restored.
            fragTrans.replace(R.id.container, it, tag).commitAllowingStateLoss()
        }
    }



}
