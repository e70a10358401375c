/*
 * Runs the forgot-password screen: it checks the typed email live, asks AccountPresenter to send a
 * reset mail, and shows the outcome. The presenter is built with this fragment as its
 * IAccountDataView, so the result comes back through one of the three callbacks that have bodies
 * here: network error, failure or success. Each of these hides the loading overlay that the button
 * shows before the request. The input listeners are wired in onViewCreated because they look up
 * views through requireView.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.AccountActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.UserInfo
import com.wd.wd_one_release.presenter.AccountPresenter
import com.wd.wd_one_release.presenter.IAccountDataView

class ForgotPasswordFragment : Fragment(), IAccountDataView {

    companion object {
        val TAG = "ForgotPasswordFragment"
        fun newInstance() = ForgotPasswordFragment()
    }

    private var listener: OnFragmentInteractionListener? = null
    private var mAccountPresenter: AccountPresenter? = null
    /**
     * Set in onCreate only when a context is present. The button shows it and the callbacks
     * dismiss it, so both rely on onCreate having run first.
     */
    lateinit var htLoading: HTLoading

    /**
     * Results may arrive off the main thread, so UI work is posted to the activity. If the
     * fragment has no activity by then, nothing runs and the overlay stays as it was.
     */
    override fun getNetworkError() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(
                context,
                "目前行動裝置連線已斷開，請確認網路連線狀態",
                Toast.LENGTH_LONG
            )
                .show()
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

    /**
     * The failure dialog has an empty message and sent left false, so confirming it only closes
     * it.
     */
    override fun getForgotPasswordFail() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            showAlter("錯誤訊息", "")
        }

    }

    /**
     * Passing sent = true makes the dialog's confirm button move the host to ForgotNewFragment.
     */
    override fun getForgotPasswordSuccess() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            var message = "請至填寫的註冊信箱收取變更密碼的連結，如未收到信件請至垃圾郵件查詢。"
            showAlter("信件寄送成功", message, true)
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this lets the presenter report back through the IAccountDataView methods above.
        mAccountPresenter = AccountPresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setButtonEvent()
        setEditTextEvent()
    }

    private fun setButtonEvent() {
        // forgot button
        requireView().findViewById<Button>(R.id.forgot_btn).setOnClickListener {
            // The check runs again on click because the gray background set by the text watcher
            // does not disable the button.
            if (!isVaildEmailFormat()) {
                showAlter("錯誤訊息", "信箱格式錯誤")
            } else {
                // The overlay stays up until a presenter callback dismisses it.
                htLoading.setLoadingText("Loading...").show()
                mAccountPresenter?.getForgotPassword(requireView().findViewById<TextInputEditText>(R.id.f_email_et).text.toString())
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }



    private fun setEditTextEvent() {
        requireView().findViewById<TextInputEditText>(R.id.f_email_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (isVaildEmailFormat()) {
                    requireView().findViewById<TextInputLayout>(R.id.f_email_input_text_layout).error =
                        null
                    requireView().findViewById<Button>(R.id.forgot_btn).setBackgroundResource(R.drawable.btn_dusty_blue_bg)
                } else {
                    requireView().findViewById<TextInputLayout>(R.id.f_email_input_text_layout).error =
                        getString(R.string.email_error)
                    requireView().findViewById<Button>(R.id.forgot_btn).setBackgroundResource(R.drawable.btn_gray_gb)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun isVaildEmailFormat(): Boolean {
        // The field is read fresh on each call. matches() needs the whole text to fit the pattern,
        // so text with surrounding spaces fails.
        if (Patterns.EMAIL_ADDRESS.matcher(requireView().findViewById<TextInputEditText>(R.id.f_email_et).text.toString())
                .matches()
        ) {
            return true
        }
        return false
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Builds the dialog only while an activity is attached, so a call after detach shows nothing.
     */
    private fun showAlter(title: String, msg: String, sent: Boolean = false) {
        activity?.let { activity ->
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.run {
                setTitle(title)
                setMessage(msg)
                // Confirming the dialog of a sent mail moves the host to ForgotNewFragment; an
                // error dialog only closes. Hosts other than AccountActivity ignore the tap.
                setPositiveButton("確認") { _, _ ->
                    if (sent) (this@ForgotPasswordFragment.activity as? AccountActivity)?.onReplaceFragment(
                        ForgotNewFragment.TAG
                    )
                }
                // Showing is posted to the UI thread, so the dialog can be shown safely from
                // either the click handler or a presenter callback.
                this@ForgotPasswordFragment.activity?.runOnUiThread {
                    dialogBuilder.create().show()
                }
            }

        }
    }

}
