/*
 * Shows the signed-in account and offers two actions, changing the password and signing out. The
 * fragment is both the view and the callback target for AccountPresenter: a click starts a
 * presenter request, and the presenter reports back through the IAccountDataView overrides. The
 * HTLoading spinner appears when a password request starts and is dismissed in the network-error
 * or success callback. Sign-out asks for confirmation first; on success it clears stored
 * preferences and returns to the login screen. Any host activity must implement
 * OnFragmentInteractionListener.
 */
package com.wd.wd_one_release.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.AccountActivity
import com.wd.wd_one_release.LoginActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.UserInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.AccountPresenter
import com.wd.wd_one_release.presenter.IAccountDataView
import com.wd.wd_one_release.thisApp

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [UserInfoFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 *
 * Use the [UserInfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class UserInfoFragment : Fragment(), IAccountDataView {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Assigned in onCreate only when context is non-null; reading it before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var htLoading: HTLoading

    /**
     * Created in onCreate with this fragment as its view, so presenter results come back through
     * the overrides below.
     */
    private var mAccountPresenter: AccountPresenter? = null

    companion object {

        val TAG: String = "UserInfoFragment"

        @JvmStatic
        fun newInstance(): UserInfoFragment {
            val fragment = UserInfoFragment()
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAccountPresenter = AccountPresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireView is valid here because onCreateView has already returned the inflated layout.
        var account_tv: TextView = requireView().findViewById(R.id.info_account_tv)
        // Shows the account saved in preferences; a null value leaves the text empty.
        account_tv.text = PreferenceMgr.getInstance(thisApp.getInstance()).account

        // Listeners are wired only after the view exists, because setButtonEvent looks its views
        // up with requireView.
        setButtonEvent()
    }

    private fun setButtonEvent() {
        var password_layout: ConstraintLayout = requireView().findViewById(R.id.password_layout)
        password_layout.setOnClickListener {

            // Nothing happens if the fragment currently has no activity.
            activity?.let { it.runOnUiThread {
                htLoading.setLoadingText("Loading...").show()
                // The password request is sent only when an account is stored; the presenter
                // answers through getUpdatePasswordSuccess or getNetworkError.
                PreferenceMgr.getInstance(thisApp.getInstance()).account?.let {
                    mAccountPresenter?.getUpdatePassword(it)
                }
            } }

        }

        var logout_btn: Button = requireView().findViewById(R.id.logout_btn)
        logout_btn.setOnClickListener {

            // Ask for confirmation before signing out
            activity?.let {
                val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(it)
                builder.setTitle("登出提醒")
                builder.setMessage("將會自動登出此帳號，確定要繼續嗎？")
                // Only the positive button triggers sign-out; the negative button just closes the
                // dialog.
                builder.setPositiveButton("確認") { dialog, which ->
                    mAccountPresenter?.getSignOut()
                }
                builder.setNegativeButton("取消") { dialog, cancel -> }

                activity?.runOnUiThread { builder.create().show() }
            }

        }
    }

    /**
     * Forwards to the host listener and does nothing after onDetach.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes attach fail with a RuntimeException.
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    override fun getNetworkError() {

        // The work is posted to the UI thread, so the spinner and toast are touched there
        // whichever thread the presenter calls from.
        activity?.let { it.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context, "目前行動裝置連線已斷開，請確認網路連線狀態", Toast.LENGTH_LONG).show()
        } }

    }

    override fun getForgotUpdatePasswordSuccess() {
        TODO("not implemented")
    }

    override fun getForgotUpdatePasswordFail() {
        TODO("not implemented")
    }

    override fun getSignInSuccess(data: UserInfo) {
        TODO("not implemented")
    }

    override fun getSignInFail() {
        TODO("not implemented")
    }

    override fun getReigsterSuccess() {
        TODO("not implemented")
    }

    override fun getRegisterFail() {
        TODO("not implemented")
    }

    override fun getForgotPasswordSuccess() {
        TODO("not implemented")
    }

    override fun getForgotPasswordFail() {
        TODO("not implemented")
    }

    override fun getUpdatePasswordSuccess() {

        activity?. let {
            // Dismisses the spinner that the password click showed before moving on to
            // AccountActivity.
            activity?.runOnUiThread { htLoading.dismiss() }

            val intent: Intent = Intent(it, AccountActivity::class.java)
            intent.putExtra("type", "update")
            it.startActivity(intent)
        }

    }

    override fun getSignOutSuccess() {

        activity?.let {

            // Stored data, including the account, is cleared before the login screen starts.
            PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
            it.startActivity(Intent(it, LoginActivity::class.java))
            // Finishing the host activity removes it, so Back does not return to the signed-in
            // screens.
            it.finish()
        }

    }
}
