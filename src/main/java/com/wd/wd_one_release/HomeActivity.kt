/*
 * Shows a home screen with a bottom bar and a header, and swaps four screens into the one
 * R.id.container by tag through onReplaceFragment. Each swap also sets the toolbar title, the Up
 * button and which header controls are shown. The bottom bar listener calls onReplaceFragment and
 * moves a marker view under the chosen tab. It refuses the water and setting tabs while the stored
 * dsn is empty. The two header icons open other activities, each with a "type" extra.
 */
package com.wd.wd_one_release

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wd.wd_one_release.fragment.DeviceInfoFragment
import com.wd.wd_one_release.fragment.DeviceSetFragment
import com.wd.wd_one_release.fragment.HomeFragment
import com.wd.wd_one_release.fragment.WaterSettingFragment
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.util.LogUtil

class HomeActivity : AppCompatActivity(), HomeFragment.OnFragmentInteractionListener {
    private val TAG = "HomeActivity"

    /**
     * Opens on the home screen. onReplaceFragment runs before setSupportActionBar, so its
     * supportActionBar?. calls are skipped here when no support action bar exists yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        onReplaceFragment(HomeFragment.TAG)
        // Done at once, so that a tab screen restored after a rotation goes before it loads.
        supportFragmentManager.executePendingTransactions()

        val navigation = findViewById<BottomNavigationView>(R.id.navigationView)
        // The bar keeps no selection across a rotation, so it shows home as the screen above does.
        navigation.isSaveEnabled = false
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        setButtonEvent()
        setSupportActionBar(findViewById(R.id.home_toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
    }

    /**
     * Both header icons start a new activity over this one without finishing it, so Back returns
     * here. The "type" extra ("info" or "list") is read by the started activity.
     */
    private fun setButtonEvent() {
        findViewById<ImageView>(R.id.user_info_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                LogUtil.i("click user info button")

                val intent = Intent(this@HomeActivity, AccountActivity::class.java)
                intent.putExtra("type", "info")
                this@HomeActivity.startActivity(intent)
            }

        })

        findViewById<ImageView>(R.id.device_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                LogUtil.i("click device icon")

                val intent = Intent(this@HomeActivity, BundleActivity::class.java)
                intent.putExtra("type", "list")
                this@HomeActivity.startActivity(intent)
            }
        })
    }

    /**
     * Only the Up button is handled here; any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                Log.i(TAG, "click home button")

                // The Up button is shown only on the device info screen and leads back to home.
                onReplaceFragment(HomeFragment.TAG)

                return true
            }
            else ->
                return super.onOptionsItemSelected(item)
        }
    }

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    /**
     * The three marker views are all hidden first, so exactly one is visible after each tap. For
     * example, tapping water with a bound device hides home, water and setting, then shows water.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            findViewById<View>(R.id.view_home).visibility = View.INVISIBLE
            findViewById<View>(R.id.view_water).visibility = View.INVISIBLE
            findViewById<View>(R.id.view_setting).visibility = View.INVISIBLE

            when (item.itemId) {
                R.id.navigation_home -> {
                    onReplaceFragment(HomeFragment.TAG)
                    findViewById<View>(R.id.view_home).visibility = View.VISIBLE
                    return true
                }
                // With an empty dsn, a toast is shown, the home marker comes back, and control
                // falls to return false. The bar then does not select the tab and the current
                // screen is not replaced. A later valid tap still works.
                R.id.navigation_water -> {
                    if(PreferenceMgr.getInstance(thisApp.getInstance()).dsn == "") {
                        Toast.makeText(this@HomeActivity, "請先綁定裝置", Toast.LENGTH_LONG).show()
                        findViewById<View>(R.id.view_home).visibility = View.VISIBLE
                    } else {
                        onReplaceFragment(WaterSettingFragment.TAG)
                        findViewById<View>(R.id.view_water).visibility = View.VISIBLE
                        return true
                    }
                }
                R.id.navigation_setting -> {
                    if(PreferenceMgr.getInstance(thisApp.getInstance()).dsn == "") {
                        Toast.makeText(this@HomeActivity, "請先綁定裝置", Toast.LENGTH_LONG).show()
                        findViewById<View>(R.id.view_home).visibility = View.VISIBLE
                    } else {
                        onReplaceFragment(DeviceSetFragment.TAG)
                        findViewById<View>(R.id.view_setting).visibility = View.VISIBLE
                        return true
                    }
                }
            }
            // Returning false leaves the bar's selected item unchanged.
            return false
        }
    }

    /**
     * Each known tag sets the toolbar and header, then builds a new fragment. It replaces whatever
     * is in R.id.container under that tag, even if the same screen is already shown. An unknown
     * tag builds nothing, and the begun transaction is never committed. commitAllowingStateLoss
     * does not throw if called after the state is saved, but such a change may be lost on restore.
     */
    fun onReplaceFragment(tag: String) {
        var fragment: Fragment? = null
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        if (tag == HomeFragment.TAG) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)

            var deviceTitle = findViewById<Toolbar>(R.id.home_toolbar).title
            // The stored device name is shown when it is not empty, otherwise a fixed text. The
            // toolbar's own title is cleared next so only the device_title view carries the text.
            deviceTitle = if (PreferenceMgr.getInstance(thisApp.getInstance()).device != "") PreferenceMgr.getInstance(thisApp.getInstance()).device else "未綁定"

            findViewById<Toolbar>(R.id.home_toolbar).findViewById<TextView>(R.id.device_title).text = deviceTitle
            findViewById<Toolbar>(R.id.home_toolbar).title = ""
            findViewById<BottomNavigationView>(R.id.navigationView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.linearLayout4).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.user_info_btn).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.device_btn).visibility = View.VISIBLE

            fragment = HomeFragment.newInstance()
        }
        else if (tag == DeviceInfoFragment.TAG) {
            // The device info screen hides the bottom bar, linearLayout4 and both header icons,
            // and shows Up, which onOptionsItemSelected turns back into the home screen.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            findViewById<Toolbar>(R.id.home_toolbar).findViewById<TextView>(R.id.device_title).text = ""
            findViewById<Toolbar>(R.id.home_toolbar).title = "裝置設定"
            findViewById<BottomNavigationView>(R.id.navigationView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linearLayout4).visibility = View.GONE
            findViewById<ImageView>(R.id.user_info_btn).visibility = View.GONE
            findViewById<ImageView>(R.id.device_btn).visibility = View.GONE

            fragment = DeviceInfoFragment.newInstance()
        }
        else if (tag == WaterSettingFragment.TAG) {
            // The water and setting screens keep the bottom bar and linearLayout4 but hide both
            // header icons, so those icons work only from home.
            supportActionBar?.setDisplayHomeAsUpEnabled(false)

            findViewById<Toolbar>(R.id.home_toolbar).findViewById<TextView>(R.id.device_title).text = ""
            findViewById<Toolbar>(R.id.home_toolbar).title = "出水設定"
            findViewById<BottomNavigationView>(R.id.navigationView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.linearLayout4).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.user_info_btn).visibility = View.GONE
            findViewById<ImageView>(R.id.device_btn).visibility = View.GONE

            fragment = WaterSettingFragment.newInstance()
        }
        else if (tag == DeviceSetFragment.TAG) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)

            findViewById<Toolbar>(R.id.home_toolbar).findViewById<TextView>(R.id.device_title).text = ""
            findViewById<Toolbar>(R.id.home_toolbar).title = "系統設定"
            findViewById<BottomNavigationView>(R.id.navigationView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.linearLayout4).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.user_info_btn).visibility = View.GONE
            findViewById<ImageView>(R.id.device_btn).visibility = View.GONE

            fragment = DeviceSetFragment.newInstance()
        }

        if (null != fragment) {
            ft.replace(R.id.container, fragment, tag)
                    .commitAllowingStateLoss()
        }
    }
}
