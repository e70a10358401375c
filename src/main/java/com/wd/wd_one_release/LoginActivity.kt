/*
 * Hosts the login screen in R.id.container and asks for fine location permission when the activity
 * starts. The fragment is placed before the permission request, so the system dialog appears over
 * the login screen. The request is asynchronous and onCreate does not wait for its answer.
 */
package com.wd.wd_one_release

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.wd.wd_one_release.fragment.LoginFragment

class LoginActivity : AppCompatActivity(), LoginFragment.OnFragmentInteractionListener {

    /**
     * Request code sent with the location permission request, so its result can be matched to it.
     */
    val MY_PERMISSIONS_REQUEST_LOCATION = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        onReplaceFragment(LoginFragment.TAG)

        // Fine location is requested at startup only when it is not already granted.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION )
        }
    }

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    /**
     * Only LoginFragment's tag builds a fragment. Any other tag leaves the container unchanged,
     * and the transaction is dropped without a commit.
     */
    private fun onReplaceFragment(tag: String) {
        var fragment: Fragment? = null
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        if (tag == LoginFragment.TAG) {
            fragment = LoginFragment.newInstance()
        }

        if (null != fragment) {
            ft.replace(R.id.container, fragment, tag)
                    .commitAllowingStateLoss()
        }
    }
}
