/*
 * Runs the login screen: it fills in a remembered account, checks the email and password fields,
 * and asks AccountPresenter to sign in. The presenter answers through the IAccountDataView
 * callbacks, which may arrive off the main thread. The handled callbacks hop to the UI thread,
 * hide the HTLoading spinner, and either show an error or store the account and move on to
 * HomeActivity. The host activity must implement OnFragmentInteractionListener. htLoading is only
 * set in onCreate when a context exists, and every callback depends on that.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.AccountActivity
import com.wd.wd_one_release.HomeActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.UserInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.AccountPresenter
import com.wd.wd_one_release.presenter.IAccountDataView
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.LogUtil

/**
 * A simple [Fragment] subclass.
 * Use the [LoginFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LoginFragment : Fragment() ,IAccountDataView {
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached; onButtonPressed is its only caller.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Built in onCreate with this fragment as its view, so sign-in results come back to the get...
     * callbacks below.
     */
    private var mAccountPresenter: AccountPresenter? = null
    /**
     * Assigned only in onCreate when context is non-null; any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var htLoading: HTLoading


    companion object {
        val TAG = "LoginFragment"
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment LoginFragment.
         */
        fun newInstance() = LoginFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAccountPresenter = AccountPresenter(this)
        // Uses the attached context for the spinner, so the spinner's lifetime follows the host
        // activity.
        if (context != null)  htLoading = HTLoading(context!!)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        LogUtil.i("account: " + PreferenceMgr.getInstance(thisApp.instance).rememberAccount)
        LogUtil.i("address: " + PreferenceMgr.getInstance(thisApp.instance).macAddress)
        // An empty string means no account is remembered, which is how the login button clears it.
        // A null value also passes `!= ""`, so the second clause is what rules it out.
        if (PreferenceMgr.getInstance(thisApp.instance).rememberAccount != "" && PreferenceMgr.getInstance(thisApp.instance).rememberAccount != null) {
            //如果原先有記住帳號，那就直接帶入
            requireView().findViewById<EditText>(R.id.email_et).setText(PreferenceMgr.getInstance(thisApp.instance).rememberAccount)
            val checkbox = requireView().findViewById<CheckBox>(R.id.is_remember_ch)
            checkbox.isChecked = true
        }
        // Listeners are wired here rather than in onCreateView because setBtnEvent calls
        // requireView(), which throws until the view is returned.
        setBtnEvent()
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the listener fails immediately with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    private fun setBtnEvent() {
        requireView().findViewById<Button>(R.id.login_btn).setOnClickListener {
            // Only an exactly empty field is rejected; a field holding only spaces passes on to
            // sign-in.
            if (requireView().findViewById<EditText>(R.id.email_et).text.toString() == "") {
                showAlter("錯誤訊息", "請輸入您的帳號")
            }
            else if (requireView().findViewById<EditText>(R.id.password_et).text.toString() == "") {
                showAlter("錯誤訊息", "請輸入您的密碼")
            }
            else {

                //如果有點記住帳號的話
                if (requireView().findViewById<CheckBox>(R.id.is_remember_ch).isChecked) {
                    PreferenceMgr.getInstance(thisApp.instance).saveRememberAccount(requireView().findViewById<EditText>(R.id.email_et).text.toString())
                }
                else {
                    PreferenceMgr.getInstance(thisApp.instance).saveRememberAccount("")
                }

                // The spinner is shown before the request so that each handled callback can
                // dismiss it.
                if (activity != null) {
                    activity!!.runOnUiThread {
                        htLoading.setLoadingText("Loading...").show()
                    }
                }
                //開啟呼叫登入api
                mAccountPresenter?.getSignIn(requireView().findViewById<EditText>(R.id.email_et).text.toString(), requireView().findViewById<EditText>(R.id.password_et).text.toString())
            }
        }

        // The forgot and register links open the same AccountActivity and differ only in the
        // "type" extra.
        requireView().findViewById<TextView>(R.id.forgot_tv).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, AccountActivity::class.java)
                intent.putExtra("type", "forgot")
                activity!!.startActivity(intent)
            }
        }

        requireView().findViewById<TextView>(R.id.register_tv).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, AccountActivity::class.java)
                intent.putExtra("type", "register")
                activity!!.startActivity(intent)
            }
        }
    }

    /**
     * Safe to call from any thread because the dialog is shown through runOnUiThread. When the
     * fragment is detached, nothing is shown.
     */
    fun showAlter(title: String, msg: String) {
        if (activity != null) {
            val alertdialog = AlertDialog.Builder(activity!!)
            alertdialog.setTitle(title)
            alertdialog.setMessage(msg)
            alertdialog.setPositiveButton("確認") {_,_-> }

            if (activity != null) {
                activity!!.runOnUiThread {
                    alertdialog.create().show()
                }
            }
        }
    }

    /**
     * Hides the spinner and shows a long Toast about the lost connection, on the UI thread.
     */
    override fun getNetworkError() {
        if (activity != null) {
            activity!!.runOnUiThread {
                htLoading.dismiss()
                Toast.makeText(context, "目前行動裝置連線已斷開，請確認網路連線狀態", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun getForgotUpdatePasswordSuccess() {
        TODO("not implemented")
    }

    override fun getForgotUpdatePasswordFail() {
        TODO("not implemented")
    }

    override fun getUpdatePasswordSuccess() {
        TODO("not implemented")
    }

    override fun getSignOutSuccess() {
        TODO("not implemented")
    }

    override fun getForgotPasswordSuccess() {
        TODO("not implemented")
    }

    override fun getForgotPasswordFail() {
        TODO("not implemented")
    }

    override fun getReigsterSuccess() {
        TODO("not implemented")
    }

    override fun getRegisterFail() {
        TODO("not implemented")
    }

    /**
     * Dismisses the spinner before showing the error dialog, so the dialog is not left under the
     * loading view.
     */
    override fun getSignInFail() {
        if (activity != null) {
            activity!!.runOnUiThread {
                htLoading.dismiss()
                showAlter("錯誤訊息", "帳號或密碼錯誤")
            }
        }
    }

    /**
     * The account saved is the email field's text, read when the callback runs.
     */
    override fun getSignInSuccess(data: UserInfo) {
        if (activity != null) {
            activity!!.runOnUiThread {
                htLoading.dismiss()
                // Checked again because the runnable runs later, and the fragment may have been
                // detached in between.
                if (activity != null) {
                    //儲存帳號資料
                    PreferenceMgr.getInstance(thisApp.instance).clearData()
                    PreferenceMgr.getInstance(thisApp.instance).saveAccount(requireView().findViewById<EditText>(R.id.email_et).text.toString())

                    val intent = Intent(activity, HomeActivity::class.java)
                    intent.putExtra("type", "step1")
                    activity!!.startActivity(intent)
                    // Finishing the host removes the login screen, so going back from HomeActivity
                    // does not return here.
                    activity!!.finish()
                }
            }
        }
    }
}
