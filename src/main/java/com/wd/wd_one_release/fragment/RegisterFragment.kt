/*
 * Runs a sign-up form where the user enters an email, a password and a confirmation, and it hands
 * valid input to an AccountPresenter. Text watchers check each field as it is typed, set per-field
 * error messages and keep three flags that decide the register button's background. A click on the
 * button checks the fields again on its own and starts the request while a loading overlay is
 * shown. The presenter answers through the IAccountDataView callbacks, which dismiss the overlay
 * and show a dialog whose button finishes the host activity.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.UserInfo
import com.wd.wd_one_release.presenter.AccountPresenter
import com.wd.wd_one_release.presenter.IAccountDataView
import com.wd.wd_one_release.util.CommonUtil
import kotlinx.android.synthetic.main.fragment_register.*
import java.util.regex.Pattern

class RegisterFragment : Fragment(), IAccountDataView {

    private var listener: OnFragmentInteractionListener? = null
    /**
     * Built in onCreate with this fragment as its view, so register results come back through
     * getReigsterSuccess, getRegisterFail or getNetworkError.
     */
    private var mAccountPresenter: AccountPresenter? = null

    var toolbar: Toolbar? = null

    /**
     * Assigned in onCreate only when a context exists.
     */
    lateinit var htLoading: HTLoading

    //各輸入欄正確性
    var emailCheck: Boolean = false
    /**
     * These flags only choose the button background in checkButtonStatus; the click handler does
     * not read them.
     */
    var passwordCheck: Boolean = false
    var confirmPasswordCheck: Boolean = false

    /**
     * The overlay dismissal and the toast are posted through runOnUiThread, so the view work runs
     * on the main thread whichever thread the presenter calls from.
     */
    override fun getNetworkError() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context,"目前行動裝置連線已斷開，請確認網路連線狀態",Toast.LENGTH_LONG).show()
        }
    }

    override fun getForgotUpdatePasswordFail() {
        TODO("not implemented")
    }

    override fun getForgotUpdatePasswordSuccess() {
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

    override fun getSignInSuccess(data: UserInfo) {
        TODO("not implemented")
    }

    override fun getSignInFail() {
        TODO("not implemented")
    }

    /**
     * Hides the loading overlay, then shows a dialog telling the user to look for the verification
     * link in their mailbox; pressing its button finishes the whole host activity, not just this
     * fragment.
     */
    override fun getReigsterSuccess() {
        activity?.runOnUiThread { htLoading.dismiss() }
        activity?.let { activity ->
            val dialog = AlertDialog.Builder(activity)
            dialog.setTitle("收取驗證碼連結")
            dialog.setMessage("請至填寫的註冊信箱收取驗證連結，以便確認註冊成功，如未收到信件請至垃圾郵件查詢。")
            dialog.setPositiveButton("確認",
                DialogInterface.OnClickListener { _, _ -> activity.finish()
                })
            this@RegisterFragment.activity?.runOnUiThread { dialog.create().show() }
        }
    }

    /**
     * Shows a dialog saying the email is already registered; its button also finishes the host
     * activity, so the user cannot correct the address on this screen.
     */
    override fun getRegisterFail() {
        activity?.runOnUiThread {
            activity?.let { activity ->
                val dialog = AlertDialog.Builder(activity)
                dialog.setTitle("錯誤訊息")
                dialog.setMessage("您的電子郵件已被註冊，請重新輸入或連繫客服人員。")
                dialog.setPositiveButton("確認",
                    DialogInterface.OnClickListener { _, _ -> activity.finish()
                    })
                this@RegisterFragment.activity?.runOnUiThread { dialog.create().show() }
            }
            htLoading.dismiss()
        }
    }

    companion object {
        val TAG: String = "RegisterFragment"
        /**
         * Takes no arguments, so the fragment needs no Bundle setup.
         */
        fun newInstance(): RegisterFragment {
            val fragment = RegisterFragment()
            return fragment
        }
    }

    /**
     * The presenter is made before any view exists so that it is ready when the button is first
     * clicked; htLoading is assigned only if a context is present at this point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAccountPresenter = AccountPresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    /**
     * Listeners are wired here because the synthetic view references such as reg_btn resolve
     * against the inflated layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setButtonEvent()
        setEditTextEvent()
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }


    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    private fun setButtonEvent(){

        // The checks run in order and only the first failure sets an error. For example, a valid
        // email with a bad password sets only the password error, and the confirm field is not
        // compared. All three checks must pass before a request goes out.
        reg_btn.setOnClickListener {
            //判斷email格式
            if (!isVaildEmailFormat()) {
                email_text_input_layout.error = getString(R.string.email_error)
            }
            //確認password格式
            else if (!CommonUtil.isVaildPassword(r_password_et.text.toString())){
                password_text_input_layout.error = getString(R.string.password_error)
            }
            //兩次輸入的密碼不一致
            else if (r_confirm_password_et.text.toString() != r_password_et.text.toString()) {
                confirm_password_text_input_layout.error = getString(R.string.confirm_password_erroe)
            }
            else {
                // The overlay stays up until one of the presenter callbacks dismisses it.
                htLoading.setLoadingText("Loading...").show()
                mAccountPresenter?.getRegister(r_email_et.text.toString(), r_password_et.text.toString())
            }
        }
    }

    private fun setEditTextEvent() {
        // Each keystroke re-runs the email check on the whole field text, which updates both the
        // error and emailCheck.
        r_email_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                //email是否正確
                if (isVaildEmailFormat()) {
                    email_text_input_layout.error = null
                    emailCheck = true
                } else {
                    email_text_input_layout.error = getString(R.string.email_error)
                    emailCheck = false
                }
                checkButtonStatus()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        r_password_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                //密碼是否符合格式
                if (CommonUtil.isVaildPassword(s.toString())) {
                    password_text_input_layout.error = null
                    passwordCheck = true
                } else {
                    password_text_input_layout.error = getString(R.string.password_error)
                    passwordCheck = false
                }
                checkButtonStatus()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Only edits to the confirm field recompute confirmPasswordCheck. If the password field
        // changes later, the flag keeps its old value until the confirm field is edited again.
        r_confirm_password_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                //兩次輸入的密碼是否一致
                if (s.toString() != r_password_et.text.toString()) {
                    confirm_password_text_input_layout.error = getString(R.string.confirm_password_erroe)
                    confirmPasswordCheck = false
                } else {
                    confirm_password_text_input_layout.error = null
                    confirmPasswordCheck = true
                }
                checkButtonStatus()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Changes only the look of the button. It stays clickable either way, and the click handler
     * does its own validation.
     */
    private fun checkButtonStatus() {
        if (emailCheck && passwordCheck && confirmPasswordCheck) {
            reg_btn.setBackgroundResource(R.drawable.btn_dusty_blue_bg)
        } else {
            reg_btn.setBackgroundResource(R.drawable.btn_gray_gb)
        }
    }

    //判斷email是否為正確格式
    private fun isVaildEmailFormat(): Boolean {
        // matches() requires the whole text to fit the email pattern, so an empty field or
        // trailing spaces count as invalid.
        val pattern: Pattern = Patterns.EMAIL_ADDRESS
        return pattern.matcher(r_email_et.text.toString()).matches()
    }
}
