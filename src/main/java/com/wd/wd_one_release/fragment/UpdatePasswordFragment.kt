/*
 * Lets a user set a new password using a verification code that arrives in the launching
 * activity's link. onCreate builds the presenter and loading overlay, and onViewCreated then
 * prefills the code field from the intent data and wires live field checks and the submit button.
 * Submitting shows the overlay and hands the code and both password fields to AccountPresenter.
 * The presenter reports back through the IAccountDataView callbacks here, and the forgot-update
 * and network callbacks move their UI work onto the UI thread with runOnUiThread.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.LoginActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.UserInfo
import com.wd.wd_one_release.presenter.AccountPresenter
import com.wd.wd_one_release.presenter.IAccountDataView
import com.wd.wd_one_release.util.CommonUtil
import com.wd.wd_one_release.util.LogUtil


class UpdatePasswordFragment : Fragment() , IAccountDataView {

    private var listener: OnFragmentInteractionListener? = null
    private var mAccountPresenter: AccountPresenter? = null

    /**
     * Set by the text watchers and read only by checkButtonStatus to pick the button background;
     * the click handler re-validates the fields itself and does not consult these flags.
     */
    var passwordCheck : Boolean = false
    var confirmPasswordCheck : Boolean = false
    /**
     * Holds the code parsed from the link until submit, when it is overwritten with whatever the
     * code field contains, so a user edit wins over the link value.
     */
    private var password_token : String = ""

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

    /**
     * Dismisses the overlay, then offers a dialog whose confirm button opens LoginActivity with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes the host activity. The dialog is built on the calling
     * thread but shown on the UI thread.
     */
    override fun getForgotUpdatePasswordSuccess() {
        activity?.runOnUiThread {
            htLoading.dismiss()
        }
        activity?.let {
            val builder : AlertDialog.Builder = AlertDialog.Builder(it)
            builder.setTitle("新密碼設定成功")
            builder.setMessage("新密碼設定成功，請重新登入裝置。")
            builder.setPositiveButton("確認"){ dialog :DialogInterface, which : Int ->
                val intent = Intent(context, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                it.startActivity(intent)
                it.finish()
            }
            activity?.runOnUiThread{
                builder.create().show()
            }
        }
    }

    /**
     * Leaves the entered fields intact; the dialog's button only closes the dialog, so the user
     * can correct the code and submit again.
     */
    override fun getForgotUpdatePasswordFail() {
        activity?.runOnUiThread {
            htLoading.dismiss()
        }
        activity?.let {
            val builder : AlertDialog.Builder = AlertDialog.Builder(it)
            builder.setTitle("輸入錯誤")
            builder.setMessage("驗證碼輸入錯誤，請重新輸入。")
            builder.setPositiveButton("確認"){ dialog :DialogInterface, which : Int ->
                dialog.dismiss()
            }
            activity?.runOnUiThread{
                builder.create().show()
            }
        }
    }

    /**
     * Dismissing and toasting in the same UI-thread block keeps the overlay from staying up after
     * the connection fails.
     */
    override fun getNetworkError() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context,"目前行動裝置連線已斷開，請確認網路連線狀態", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Assigned only in onCreate when a context is present; any use before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var htLoading: HTLoading

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is given this fragment as its view, which is how the callbacks above
        // receive results.
        mAccountPresenter = AccountPresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_update_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These setup steps call requireView, which throws before the view exists, so they run
        // here rather than in onCreate.
        setConfirmCode()
        setEditTextEvent()
        setButtonEvent()

    }

    /**
     * Checks run in order and stop at the first failure, showing one error on that field's layout.
     * For example, a valid password with a different confirmation flags only the confirmation
     * field, and the code field is not checked. An empty code is the only case the third check
     * rejects.
     */
    private fun setButtonEvent() {
        requireView().findViewById<Button>(R.id.update_password_btn).setOnClickListener {
            // 檢查密碼
            if (!CommonUtil.isVaildPassword(requireView().findViewById<TextInputEditText>(R.id.f_password_et).text.toString())){
                this.requireView().findViewById<TextInputLayout>(R.id.password_text_input_layout).error =
                getString(R.string.password_error)
            }else if (requireView().findViewById<TextInputEditText>(R.id.f_confirm_password_et).text.toString() != requireView().findViewById<TextInputEditText>(R.id.f_password_et).text.toString()){
                this.requireView().findViewById<TextInputLayout>(R.id.confirm_password_text_input_layout).error =
                    getString(R.string.confirm_password_erroe)
            }else if (this.requireView().findViewById<TextInputEditText>(R.id.f_confirm_code_et).text.toString() == ""){
                this.requireView().findViewById<TextInputLayout>(R.id.confirm_code_text_input_layout).error =
                    getString(R.string.confirm_code_error)
            }else {
                // The overlay is shown before the remote call and is dismissed only by the
                // forgot-update and network callbacks.
                password_token = this.requireView().findViewById<TextInputEditText>(R.id.f_confirm_code_et).text.toString()
                // display loading
                htLoading.setLoadingText("Loading...").show()
                // 遠端檢查
                mAccountPresenter?.getForgotUpdatePassword(
                    password_token,
                    this.requireView().findViewById<TextInputEditText>(R.id.f_password_et).text.toString(),
                    this.requireView().findViewById<TextInputEditText>(R.id.f_confirm_password_et).text.toString())
            }
        }

    }

    private fun setEditTextEvent() {
        // Re-checks the password on every edit, updating its error text and passwordCheck and then
        // refreshing the button look.
        this.requireView().findViewById<TextInputEditText>(R.id.f_password_et).addTextChangedListener (object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (CommonUtil.isVaildPassword(s.toString())){
                    this@UpdatePasswordFragment.requireView().findViewById<TextInputLayout>(R.id.password_text_input_layout).error =
                        null
                    passwordCheck = true
                }else{
                    this@UpdatePasswordFragment.requireView().findViewById<TextInputLayout>(R.id.password_text_input_layout).error =
                        getString(R.string.password_error)
                    passwordCheck = false
                }
                checkButtonStatus()
            }
        })
        this.requireView().findViewById<TextInputEditText>(R.id.f_confirm_password_et).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Compares the confirmation with the password field's current text, so an exact
                // string match is required and an empty pair counts as matching.
                if (s.toString() == this@UpdatePasswordFragment.requireView().findViewById<TextInputEditText>(R.id.f_password_et).text.toString()){
                    this@UpdatePasswordFragment.requireView().findViewById<TextInputLayout>(R.id.confirm_password_text_input_layout).error =
                        null
                    confirmPasswordCheck = true
                }else{
                    this@UpdatePasswordFragment.requireView().findViewById<TextInputLayout>(R.id.confirm_password_text_input_layout).error =
                        getString(R.string.confirm_password_erroe)
                    confirmPasswordCheck = false
                }
                checkButtonStatus()
            }
        })
    }

    /**
     * Reads the data Uri of the activity's launching intent. With no Uri nothing happens; with a
     * Uri but no query, the field is filled with the existing token, which is empty unless set
     * earlier.
     */
    private fun setConfirmCode() {
        activity?.let {
            // 取得Intent
            val intent = it.intent
            val appLinkData : Uri? = intent.data
            appLinkData?.let {
                val query = appLinkData.query
                LogUtil.i("query: $query")
                query?.let {
                    // Takes the first parameter's value, after its first '=', so a query of
                    // "token=abc123&x=y" yields "abc123" and one without '=' an empty code. The
                    // key name itself is not checked.
                    password_token = query.substringBefore('&').substringAfter('=', "")
                }
                // 填入驗證碼
                requireView().findViewById<TextInputEditText>(R.id.f_confirm_code_et).setText(password_token)

            }
        }

    }

    /**
     * Only swaps the background drawable; the button stays clickable either way, with the blue
     * look when both flags are true and the gray one otherwise.
     */
    private fun checkButtonStatus(){
        if (passwordCheck&& confirmPasswordCheck)
            requireView().findViewById<Button>(R.id.update_password_btn).setBackgroundResource(R.drawable.btn_dusty_blue_bg)
        else
            requireView().findViewById<Button>(R.id.update_password_btn).setBackgroundResource(R.drawable.btn_gray_gb)
    }

    /**
     * Forwards the Uri to the host listener, and does nothing when no listener is attached.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is kept only when the host context implements the interface; onDetach
        // clears it so the fragment holds no reference to a detached host.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Implemented by a host activity that wants to receive interaction
     * events from this fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * A fixed name string that callers can use to tag this fragment.
         */
        val TAG = "UpdatePasswordFragment"
        /**
         * Creates a new instance of this fragment.
         */
        fun newInstance() = UpdatePasswordFragment()
    }
}
