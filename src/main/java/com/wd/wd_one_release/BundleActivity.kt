/*
 * Drives the device-binding screens. The launching intent's "type" extra picks the first fragment,
 * and onReplaceFragment swaps fragments into R.id.container while also setting the shared toolbar
 * title and the add-device image for each tag. In list mode, the image gets a click handler that
 * moves on to the first binding step. The toolbar becomes the action bar, and its up arrow
 * finishes the activity. The activity also acts as the interaction listener for seven fragments.
 */
package com.wd.wd_one_release

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.wd.wd_one_release.fragment.BluetoothSuccessFragment
import com.wd.wd_one_release.fragment.BundleFromWifiFragment
import com.wd.wd_one_release.fragment.BundleStep1Fragment
import com.wd.wd_one_release.fragment.BundleStep2Fragment
import com.wd.wd_one_release.fragment.BundleStep3Fragment
import com.wd.wd_one_release.fragment.BundleStep4Fragment
import com.wd.wd_one_release.fragment.BundleWifiListFragment
import com.wd.wd_one_release.fragment.DeviceListFragment

class BundleActivity : AppCompatActivity(),
    BundleStep1Fragment.OnFragmentInteractionListener,
    BundleStep2Fragment.OnFragmentInteractionListener,
    BundleStep3Fragment.OnFragmentInteractionListener,
    BundleStep4Fragment.OnFragmentInteractionListener,
    BundleFromWifiFragment.OnFragmentInteractionListener,
    BundleWifiListFragment.OnFragmentInteractionListener,
    BluetoothSuccessFragment.OnFragmentInteractionListener{

    private val TAG = "BundleActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bundle)

        // If the extra is null or holds a value outside the when's cases, such as "wifi", no
        // branch matches. No fragment is committed, and the title and image keep their layout
        // values.
        var type = intent.getStringExtra("type")

        when(type){
            "list" -> {
                // The click handler is attached only on the list path. Other entry types never
                // register it, and onReplaceFragment hides the image for them in any case.
                addDevice()
                onReplaceFragment(DeviceListFragment.TAG)

            }
            "step1" -> onReplaceFragment(BundleStep1Fragment.TAG)
            "step2", "step3" -> {
                when(type){
                    "step2" -> onReplaceFragment(BundleStep2Fragment.TAG)
                    "step3" -> onReplaceFragment(BundleStep3Fragment.TAG)
                }
            }

            "step4" -> onReplaceFragment(BundleStep4Fragment.TAG)
            "wifi_list" -> onReplaceFragment(BundleWifiListFragment.TAG)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.bundle_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    /**
     * Registers a listener on the add-device image that replaces the current fragment with the
     * first binding step. That call also sets the image to GONE, so it stays hidden until the list
     * screen is shown again.
     */
    private fun addDevice(){
        findViewById<ImageView>(R.id.add_device_img).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                onReplaceFragment(BundleStep1Fragment.TAG)
            }

        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up only finishes the activity. It does not step back through earlier binding fragments,
        // because replaced fragments are never added to a back stack.
        if (item?.itemId == android.R.id.home) {
            Log.i(TAG,"click home button")
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    /**
     * Every tag except DeviceListFragment's hides the add-device image, so the image is visible
     * only on the list screen. Each branch sets the title before creating its fragment, except the
     * BundleFromWifiFragment branch, which sets no title and keeps the previous one. An unknown
     * tag is logged but changes nothing else.
     */
    fun onReplaceFragment(tag: String){
        Log.i(TAG,tag)
        var fragment: Fragment? = null
        val transaction = this.supportFragmentManager.beginTransaction()

        if(tag == DeviceListFragment.TAG){
            findViewById<Toolbar>(R.id.bundle_toolbar).setTitle("裝置列表")
            findViewById<ImageView>(R.id.add_device_img).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.add_device_img).visibility = View.VISIBLE
            fragment = DeviceListFragment.newInstance()
        }else if(tag == BundleStep1Fragment.TAG){
            findViewById<Toolbar>(R.id.bundle_toolbar).setTitle("裝置名稱")
            findViewById<ImageView>(R.id.add_device_img).visibility = View.GONE
            fragment = BundleStep1Fragment.newInstance()
        }else if(tag == BundleStep2Fragment.TAG){
            findViewById<Toolbar>(R.id.bundle_toolbar).setTitle("輸入綁定碼")
            findViewById<ImageView>(R.id.add_device_img).visibility = View.GONE
            fragment = BundleStep2Fragment.newInstance()
        }else if(tag == BundleStep3Fragment.TAG){
            findViewById<Toolbar>(R.id.bundle_toolbar).setTitle("輸入綁定碼")
            findViewById<ImageView>(R.id.add_device_img).visibility = View.GONE
            fragment = BundleStep3Fragment.newInstance()
        }else if(tag == BundleStep4Fragment.TAG){
            findViewById<Toolbar>(R.id.bundle_toolbar).setTitle("綁定方式")
            findViewById<ImageView>(R.id.add_device_img).visibility = View.GONE
            fragment = BundleStep4Fragment.newInstance()
        }else if(tag == BundleFromWifiFragment.TAG){
            findViewById<ImageView>(R.id.add_device_img).visibility = View.GONE
            fragment = BundleFromWifiFragment.newInstance()
        }else if(tag == BundleWifiListFragment.TAG){
            findViewById<Toolbar>(R.id.bundle_toolbar).setTitle("綁定裝置")
            findViewById<ImageView>(R.id.add_device_img).visibility = View.GONE
            fragment = BundleWifiListFragment.newInstance()
        }else if(tag == BluetoothSuccessFragment.TAG){
            findViewById<Toolbar>(R.id.bundle_toolbar).setTitle("綁定成功")
            findViewById<ImageView>(R.id.add_device_img).visibility = View.GONE
            fragment = BluetoothSuccessFragment.newInstance()
        }

        if (fragment != null) {
            // The tag is attached so the fragment manager can later find this fragment by it.
            // commitAllowingStateLoss lets the replace run after state has been saved, but the
            // change is not kept across a restore.
            transaction.replace(R.id.container, fragment, tag).commitAllowingStateLoss()
        }
    }

}
