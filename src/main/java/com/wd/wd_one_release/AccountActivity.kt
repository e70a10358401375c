/*
 * Shows one account screen chosen by the launching intent's "type" extra. onCreate maps that extra
 * to a toolbar title and a fragment tag, and onReplaceFragment turns the tag into a new fragment
 * placed in R.id.container. The toolbar then becomes the support action bar with an up arrow, and
 * onOptionsItemSelected finishes the activity when that arrow is pressed. The activity also acts
 * as the interaction listener that four of the account fragments require.
 */
package com.wd.wd_one_release

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.wd.wd_one_release.fragment.ForgotNewFragment
import com.wd.wd_one_release.fragment.ForgotPasswordFragment
import com.wd.wd_one_release.fragment.RegisterFragment
import com.wd.wd_one_release.fragment.UpdatePasswordFragment
import com.wd.wd_one_release.fragment.UserInfoFragment

class AccountActivity : AppCompatActivity(),
    RegisterFragment.OnFragmentInteractionListener,
    ForgotPasswordFragment.OnFragmentInteractionListener,
    UserInfoFragment.OnFragmentInteractionListener,
    ForgotNewFragment.OnFragmentInteractionListener{

    private val TAG = "AccountActivity"
    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        // The extra is null when the intent does not carry it; null and every value not matched
        // below fall through to the final else branch.
        var type = intent.getStringExtra("type")


        // This runs on every creation, including re-creation after a configuration change, so a
        // fresh fragment is always committed over whatever the fragment manager restored.
        if(type == "forgot"){
            findViewById<Toolbar>(R.id.account_toolbar).setTitle("忘記密碼")
            onReplaceFragment(ForgotPasswordFragment.TAG)
        }else if(type == "register"){
            findViewById<Toolbar>(R.id.account_toolbar).setTitle("建立帳戶")
            onReplaceFragment(RegisterFragment.TAG)

        }else if(type == "info"){
            findViewById<Toolbar>(R.id.account_toolbar).setTitle("個人資訊")
            onReplaceFragment(UserInfoFragment.TAG)

        }else if(type == "update"){
            findViewById<Toolbar>(R.id.account_toolbar).setTitle("修改密碼")
            onReplaceFragment(UpdatePasswordFragment.TAG)

        }else{
            // Fallback branch: an intent with no extra, or with a value such as "login", shows
            // ForgotNewFragment under the same title as the "forgot" branch.
            findViewById<Toolbar>(R.id.account_toolbar).setTitle("忘記密碼")
            onReplaceFragment(ForgotNewFragment.TAG)
        }

        // The toolbar becomes the action bar only after its title was set; the up arrow enabled
        // next is reported as android.R.id.home.
        setSupportActionBar(findViewById<Toolbar>(R.id.account_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow only finishes this activity and returns to whatever launched it; other
        // items get the default handling.
        if (item?.itemId == android.R.id.home) {
            Log.i(TAG,"click home button")
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Maps a tag to a new fragment and swaps it into R.id.container under that tag, so the
     * fragment manager can find it again by tag. A tag that matches none of the five branches
     * leaves fragment null, and then nothing is committed. commitAllowingStateLoss lets the swap
     * go through even after state has been saved, but such a change is not kept if the activity is
     * later restored.
     */
    fun onReplaceFragment(tag: String){
        var fragment: Fragment? = null
        val transaction = this.supportFragmentManager.beginTransaction()

        if(tag == RegisterFragment.TAG){
            fragment = RegisterFragment.newInstance()
        }else if(tag == ForgotPasswordFragment.TAG){
            fragment = ForgotPasswordFragment.newInstance()
        }else if(tag == UserInfoFragment.TAG){
            fragment = UserInfoFragment.newInstance()
        }else if(tag == ForgotNewFragment.TAG){
            fragment = ForgotNewFragment()
        }else if(tag == UpdatePasswordFragment.TAG){
            fragment = UpdatePasswordFragment()
        }

        if (fragment != null) {
            transaction.replace(R.id.container, fragment, tag).commitAllowingStateLoss()
        }
    }
}
