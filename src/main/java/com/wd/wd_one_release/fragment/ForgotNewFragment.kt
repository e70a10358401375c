/*
 * Lets a user set a new password with a confirmation code that can arrive in the launching
 * activity's intent data. Once the view exists, the code field is prefilled from the intent URI's
 * query. Text watchers then validate the password and its confirmation and recolour the update
 * button, and a click handler sends the code and both passwords to the AccountPresenter. The
 * presenter answers through the IAccountDataView callbacks: the forgot-update success, failure and
 * network-error ones dismiss the loading indicator and show a dialog or toast. The host context
 * must implement OnFragmentInteractionListener.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.UserInfo
import com.wd.wd_one_release.presenter.AccountPresenter
import com.wd.wd_one_release.presenter.IAccountDataView
import com.wd.wd_one_release.util.CommonUtil
import com.wd.wd_one_release.util.LogUtil
import kotlinx.android.synthetic.main.fragment_forgot_new.*

class ForgotNewFragment : Fragment(), IAccountDataView {


    private var listener: OnFragmentInteractionListener? = null
    private var mAccountPresenter: AccountPresenter? = null
    // Assigned in onCreate only when a context is present; any dismiss or show before that
    // assignment throws, because the property is lateinit.
    lateinit var htLoading: HTLoading
    // These two flags only pick the button background in checkButtonStatus; the click handler
    // checks the fields again on its own.
    var passwordCheck = false
    var confirmPasswordCheck = false
    // First filled from the intent query, then replaced on each click by whatever the code field
    // holds.
    private var password_token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter receives this fragment as its view, so its results come back through the
        // overrides below.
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
        return inflater.inflate(R.layout.fragment_forgot_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here rather than in onCreate because the synthetic view references need the
        // inflated layout.
        setConfirmCode()

        setEditTextEvent()

        setButtonEvent()
    }

    private fun setButtonEvent() {
        update_password_btn.setOnClickListener {
            // Checks run in order and stop at the first failure, so an invalid password with a
            // mismatched confirmation shows only the password error.
            if (!CommonUtil.isVaildPassword(f_password_et.text.toString())) {
                password_text_input_layout.error = getString(R.string.password_error)
            } else if (f_confirm_password_et.text.toString() != f_password_et.text.toString()) {
                confirm_password_text_input_layout.error = getString(R.string.confirm_password_erroe)
            } else if (f_confirm_code_et.text.toString() == "") {
                confirm_code_text_input_layout.error = getString(R.string.confirm_code_error)
            } else {
                // The field text wins over the intent-derived value, so a code the user edits is
                // the one sent.
                password_token = f_confirm_code_et.text.toString()
                // Stays visible until getForgotUpdatePasswordSuccess, getForgotUpdatePasswordFail
                // or getNetworkError dismisses it.
                htLoading.setLoadingText("Loading...").show()
                mAccountPresenter?.getForgotUpdatePassword(
                    password_token,
                    f_password_et.text.toString(),
                    f_confirm_password_et.text.toString()
                )
            }

        }
    }

    private fun setEditTextEvent() {
        f_password_et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (CommonUtil.isVaildPassword(s.toString())) {
                    password_text_input_layout.error = null
                    passwordCheck = true
                } else {
                    password_text_input_layout.error = getString(R.string.password_error)
                    passwordCheck = false
                }
                checkButtonStatus()
            }
        })

        // Compared only when this field changes, so later edits to the password field leave
        // confirmPasswordCheck and its error as they were.
        f_confirm_password_et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.toString() == f_password_et.text.toString()) {
                    confirm_password_text_input_layout.error = null
                    confirmPasswordCheck = true
                } else {
                    confirm_password_text_input_layout.error = getString(R.string.confirm_password_erroe)
                    confirmPasswordCheck = false
                }
                checkButtonStatus()
            }
        })
    }

    // Reads the host activity's intent URI; with no URI data the code field keeps its layout
    // default.
    private fun setConfirmCode() {
        activity?.let {
            val intent = it.intent
            val data = intent.data
            if (data != null) {
                val query = data.query
                // The query carries the reset token, so only its presence is logged
                LogUtil.i("query received: ${query != null}")
                if (query != null) {
                    // Only the first parameter's value is kept, so a query "token=abc&x=y"
                    // gives "abc", one without '=' an empty code, and other parameters are ignored.
                    password_token = query.substringBefore('&').substringAfter('=', "")
                }
                // With URI data but no query, the field is set to the token's initial empty value.
                f_confirm_code_et.setText(password_token)
            }
        }
    }

    // Only the background changes here; the button stays clickable in both states.
    private fun checkButtonStatus() {
        if (passwordCheck && confirmPasswordCheck) {
            update_password_btn.setBackgroundResource(R.drawable.btn_dusty_blue_bg)
        } else {
            update_password_btn.setBackgroundResource(R.drawable.btn_gray_gb)
        }
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that lacks the listener interface fails at once with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {

        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        val TAG = "ForgotNewFragment"

        fun newInstance(): ForgotNewFragment {
            return ForgotNewFragment()
        }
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
        TODO("not implemented")
    }
    override fun getSignOutSuccess() {
        TODO("not implemented")
    }

    override fun getForgotUpdatePasswordSuccess() {
        // Posted to the UI thread so this callback can run from whichever thread the presenter
        // uses.
        activity?.runOnUiThread {
            htLoading.dismiss()
        }

        activity?.let {
            // The builder is prepared on the calling thread, and only create and show are posted
            // to the UI thread.
            val builder = AlertDialog.Builder(it)
            builder.setTitle("\u65b0\u5bc6\u78bc\u8a2d\u5b9a\u6210\u529f")
            builder.setMessage("\u65b0\u5bc6\u78bc\u8a2d\u5b9a\u6210\u529f\uff0c\u8acb\u91cd\u65b0\u767b\u5165\u88dd\u7f6e\u3002")
            builder.setPositiveButton("\u78ba\u8a8d") { di, _ ->
                di.dismiss()
                // Finishing the host activity ends the reset flow after the user confirms.
                it.finish()
            }
            activity?.runOnUiThread {
                builder.create().show()
            }
        }
    }

    override fun getForgotUpdatePasswordFail() {
        activity?.runOnUiThread {
            htLoading.dismiss()
        }

        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("\u8f38\u5165\u932f\u8aa4")
            builder.setMessage("\u9a57\u8b49\u78bc\u8f38\u5165\u932f\u8aa4\uff0c\u8acb\u91cd\u65b0\u8f38\u5165\u3002")
            // This dialog only closes itself, so the entered fields stay in place for another
            // attempt.
            builder.setPositiveButton("\u78ba\u8a8d") { di, _ ->
                di.dismiss()
            }
            activity?.runOnUiThread {
                builder.create().show()
            }
        }
    }
    override fun getNetworkError() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            // The loading dismissal and the long toast both happen inside the same UI-thread
            // block.
            Toast.makeText(context, "\u76ee\u524d\u884c\u52d5\u88dd\u7f6e\u9023\u7dda\u5df2\u65b7\u958b\uff0c\u8acb\u78ba\u8a8d\u7db2\u8def\u9023\u7dda\u72c0\u614b", Toast.LENGTH_LONG).show()
        }
    }
}
