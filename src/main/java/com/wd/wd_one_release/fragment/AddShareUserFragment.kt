/*
 * Collects a user name and an email account for sharing a device, tints the confirm text as
 * enabled only while both are filled and the account matches the platform email pattern, and
 * passes the pair to DevicePresenter. The presenter answers through the IDeviceDataView callbacks.
 * On share success the fragment saves a ShareItemInfo, built from the form, the stored dsn and the
 * returned id, through ItemDAO, then closes the host activity. On share failure or network loss it
 * dismisses the loading indicator and shows a dialog or a toast.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.content.Context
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
import androidx.fragment.app.Fragment
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.ShareItemInfo
import com.wd.wd_one_release.`object`.ShareUserInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.DevicePresenter
import com.wd.wd_one_release.presenter.IDeviceDataView
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.ItemDAO
import com.wd.wd_one_release.util.LogUtil
import kotlinx.android.synthetic.main.fragment_add_share_user.*

/**
 * A simple [Fragment] subclass.
 * Use the [AddShareUserFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class AddShareUserFragment : Fragment(), IDeviceDataView {

    private var listener: OnFragmentInteractionListener? = null
    private var mDevicePresenter: DevicePresenter? = null
    // Assigned in onCreate only when a context is present; the result callbacks dismiss it, so it
    // must be set before any request is sent.
    lateinit var htLoading: HTLoading
    // Built on first access with activity!!, so the first use must come while the fragment is
    // attached; here that is the count log in onViewCreated.
    private val itemDAO by lazy {
        ItemDAO(activity!!.applicationContext)
    }


    override fun getTokenFail() {
        TODO("not implemented")
    }

    override fun getDeviceNull() {
        TODO("Not yet implemented")
    }

    override fun getDeviceSuccess(item: DeviceListInfo) {
        TODO("not implemented")
    }

    override fun getDevicePropertiesAllByPositionSuccess(items: MutableList<PropertieListInfo>, position: Int) {
        TODO("not implemented")
    }

    override fun getNetworkError() {
        // Runs nothing if the fragment is no longer attached, because activity is then null.
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context,"目前行動裝置連線已斷開，請確認網路連線狀態",Toast.LENGTH_LONG).show()
            return@runOnUiThread
        }
    }

    override fun getDeviceShareDeleteSuccess() {
        TODO("not implemented")
    }

    override fun getDeviceShareListSuccess(items: MutableList<ShareUserInfo>) {
        TODO("not implemented")
    }

    override fun getDeviceListSuccess(items: MutableList<DeviceListInfo>) {
        TODO("not implemented")
    }

    // Reads the form fields when the result arrives, not when the request was sent. The activity
    // is finished even when no dsn is stored, and in that case nothing is saved.
    override fun getDeviceShareSuccess(id: String) {
        activity?.let {
            var item: ShareItemInfo? = null
            val dsn = PreferenceMgr.getInstance(thisApp.getInstance()).dsn
            dsn?.let {
                item = ShareItemInfo(
                        0L,
                        user_account_et.text.toString(),
                        user_name_et.text.toString(),
                        dsn,
                        id
                )
            }
            // Inserts only when an item was built; the id from the returned record is copied back
            // onto the local item.
            val bean = item?.let { itemDAO.insert(it) }
            if (item != null && bean != null) {
                item!!.id = bean.id
            }
            // Only the dismiss is posted to the UI thread; finish is called directly on the
            // callback's thread.
            it.runOnUiThread { htLoading.dismiss() }
            it.finish()
        }
    }

    // Pressing the dialog's confirm button also finishes the activity, so a failed share leaves
    // the screen as well.
    override fun getDeviceShareFail() {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("錯誤訊息")
                    .setMessage("信箱尚未註冊，請確認使用者信箱是否正確")
                    .setPositiveButton("確認") { _: DialogInterface, _: Int ->
                        activity?.finish()
                    }
            activity?.let {
                it.runOnUiThread {
                    builder.create().show()
                    htLoading.dismiss()
                    return@runOnUiThread
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this as the view routes the presenter's results back to the callbacks above.
        mDevicePresenter = DevicePresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_share_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LogUtil.e("sql data count is ${itemDAO.count}")

        // Text watchers are attached before the click handler, and both rely on the synthetic view
        // lookups made valid by the inflated layout.
        setEditTextEvent()
        setButtonEvent()
    }


    private fun setButtonEvent() {
        activity?.let {
            // Each click re-runs the validation, which also re-tints the button. Incomplete input
            // is only logged, and no request is sent.
            it.add_confirm_tv.setOnClickListener {
                if (!checkInputStatus()) {
                    LogUtil.e("新增分享資料填寫不完全")
                } else {
                    htLoading.setLoadingText("Loading...").show()
                    // Name comes first and account second, the reverse of the order the fields are
                    // read in on success.
                    mDevicePresenter?.getDeviceShare(
                            user_name_et.text.toString(),
                            user_account_et.text.toString()
                    )
                }
            }
        }
    }

    private fun checkInputStatus(): Boolean {
        activity?.let {
            if (user_name_et.text.toString() != "" &&
                    user_account_et.text.toString() != "" &&
                    isVaildEmailFormat()) {
                it.add_confirm_tv.setTextColor(resources.getColor(R.color.enable))
                return true
            }
            it.add_confirm_tv.setTextColor(resources.getColor(R.color.disable))
        }
        return false
    }
    private fun isVaildEmailFormat(): Boolean {
        // The synthetic lookup yields null when no view has been created, so that case counts as
        // invalid.
        if (user_account_et  != null) {
            val emailPattern = Patterns.EMAIL_ADDRESS
            return emailPattern.matcher(user_account_et.text.toString()).matches()
        }
        return false
    }

    private fun setEditTextEvent() {
        // Both watchers re-validate after every edit, so the button colour tracks the current
        // input.
        user_name_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                checkInputStatus()
            }

            override fun beforeTextChanged(p0: CharSequence?,
                                           p1: Int, p2: Int, p3: Int) { }

            override fun onTextChanged(p0: CharSequence?,
                                       p1: Int, p2: Int, p3: Int) { }
        })

        user_account_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                checkInputStatus()
            }

            override fun beforeTextChanged(p0: CharSequence?,
                                           p1: Int, p2: Int, p3: Int) { }

            override fun onTextChanged(p0: CharSequence?,
                                       p1: Int, p2: Int, p3: Int) { }
        })
    }

    // TODO: Rename method, update argument and hook method into UI event
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the host does not implement OnFragmentInteractionListener, so only such
        // activities can attach this fragment.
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        val TAG: String = "AddShareUserFragment"

        /**
         * Takes no arguments, so the fragment carries no bundle state; the dsn comes from
         * PreferenceMgr instead.
         */
        fun newInstance() = AddShareUserFragment()
    }
}
