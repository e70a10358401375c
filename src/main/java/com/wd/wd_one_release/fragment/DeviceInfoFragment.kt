/*
 * Shows the settings screen for the device saved in preferences: its name, its version and actions
 * to rename, share or unbind it. When the view is created, a loading overlay appears and two
 * presenters are asked for the saved device's properties and for the device list. The presenters
 * answer through the callback methods of the two view interfaces, which update views and dismiss
 * the overlay on the UI thread. Rename and unbind also show the overlay before calling the
 * presenter. Their success callbacks save or clear preference data, and a token failure clears it
 * and sends the user to login.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.HomeActivity
import com.wd.wd_one_release.LoginActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.ShareActivity
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.DeviceInfoPresenter
import com.wd.wd_one_release.presenter.IDeviceInfoDataView
import com.wd.wd_one_release.presenter.IPropertiesDataView
import com.wd.wd_one_release.presenter.PropertiesPresenter
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.LogUtil

class DeviceInfoFragment : Fragment(), IDeviceInfoDataView, IPropertiesDataView{

    private var listener: OnFragmentInteractionListener? = null

    /**
     * Inflated again each time the name row is tapped, and the confirm listener reads the new name
     * from this view.
     */
    lateinit var mDialogView: View

    /**
     * Kept as a field so that both the confirm and cancel listeners can close the rename dialog.
     */
    var mAlertDialog: AlertDialog? = null

    /**
     * Both presenters are created in onCreate with this fragment as their view, so every result
     * comes back through the override methods below.
     */
    internal var mDeviceInfoPresenter: DeviceInfoPresenter? = null
    private var mPropertiesPresenter: PropertiesPresenter? = null

    /**
     * Holds the last name submitted for renaming. It must be set before getUpdateDeviceName is
     * called, because getUpdateDeviceNameSuccess shows and saves this value.
     */
    var device_name = ""

    /**
     * Assigned in onCreate only when a context exists. Every later use expects it to be set, and
     * reading a lateinit property before assignment throws.
     */
    lateinit var htLoading: HTLoading

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mDeviceInfoPresenter = DeviceInfoPresenter(this)
        mPropertiesPresenter = PropertiesPresenter(this)

        context?.let { htLoading = HTLoading(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setTextView()
        setButtonEvent()

        // The overlay is dismissed by the properties callbacks, getNetworkError or
        // getDeviceTokenFail, but not by getDeviceListSuccess.
        htLoading.setLoadingText("Loading...").show()

        // Properties are requested only when a device id is saved, while the device list is
        // requested in either case to check for sharing.
        if(PreferenceMgr.getInstance(thisApp.instance).deviceId != null){
            mPropertiesPresenter?.getPropertiesAll(PreferenceMgr.getInstance(thisApp.instance).deviceId!!)
        }

        mDeviceInfoPresenter?.getDeviceList()
    }

    private fun setButtonEvent() {
        //編輯設備名稱按鈕
        view?.findViewById<ConstraintLayout>(R.id.device_layout)?.setOnClickListener {
            activity?.let {
                //輸入新的設備名稱
                mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_device_name, null)

                mAlertDialog = AlertDialog.Builder(context).setView(mDialogView).show()

                mDialogView.findViewById<TextView>(R.id.device_name_confirm_tv).setOnClickListener {
                    // Empty input leaves the dialog open and sends no request.
                    if(mDialogView.findViewById<EditText>(R.id.new_device_name_et).text.toString() != ""){
                        mAlertDialog?.dismiss()
                        activity?.runOnUiThread {
                            htLoading.setLoadingText("Loading...").show()
                        }

                        // Stored here so that the success callback can show and save the same
                        // text.
                        device_name = mDialogView.findViewById<EditText>(R.id.new_device_name_et).text.toString()
                        mDeviceInfoPresenter?.getUpdateDeviceName(device_name)
                    }
                }

                mDialogView.findViewById<TextView>(R.id.cancel_tv).setOnClickListener {
                    mAlertDialog?.dismiss()
                }
            }
        }

        //共享設備按鈕
        view?.findViewById<LinearLayout>(R.id.share_layout)?.setOnClickListener {
            activity?.let {
                it.startActivity(Intent(it, ShareActivity::class.java))
            }
        }

        //綁定設備解除按鈕
        view?.findViewById<Button>(R.id.device_delete_btn)?.setOnClickListener {
            activity?.let {
                val builder = AlertDialog.Builder(it)

                builder.apply {
                    setTitle("解除綁定")
                    setMessage("是否要解除綁定，綁定後會將資訊清除並不能對飲水機做操作的動作。")
                    // Confirming shows the overlay and deletes the saved device id. On success,
                    // getDeviceDeleteSuccess clears preferences and opens HomeActivity.
                    setPositiveButton("確認") {
                            _, _ ->
                        htLoading.setLoadingText("Loading...").show()
                        if(PreferenceMgr.getInstance(thisApp.instance).deviceId != null){
                            mDeviceInfoPresenter?.getDeviceDelete(PreferenceMgr.getInstance(thisApp.instance).deviceId!!)
                        }
                    }
                    setNegativeButton("取消") {
                            dialog, _ ->
                        dialog.dismiss()
                    }
                }

                activity?.runOnUiThread {
                    builder.create().show()
                }
            }
        }
    }

    private fun setTextView() {
        //設備名稱
        view?.findViewById<TextView>(R.id.device_name_tv)?.text = PreferenceMgr.getInstance(thisApp.instance).device
        //設備版本
        view?.findViewById<TextView>(R.id.device_version_tv)?.text = "1.0.1"
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is set only when the host implements the interface, and otherwise
        // onButtonPressed does nothing.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that no callback reaches a detached host.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {

        var TAG = "DeviceInfoFragment"
            private set

        fun newInstance(): DeviceInfoFragment {
            return DeviceInfoFragment()
        }
    }

    /**
     * Clears all saved data, opens LoginActivity and finishes the host before the overlay is
     * dismissed.
     */
    override fun getDeviceTokenFail() {
        activity?.let {
            Log.e(HomeFragment.TAG, "token fail")
            PreferenceMgr.getInstance(thisApp.instance).clearData()
            it.startActivity(Intent(it, LoginActivity::class.java))
            it.finish()
            activity?.runOnUiThread {
                htLoading.dismiss()
            }
        }
    }

    override fun getNetworkError() {
        activity?.let {
            it.runOnUiThread {
                htLoading.dismiss()
                Toast.makeText(
                    context,
                    "目前行動裝置連線已斷開，請確認網路連線狀態",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun getDeviceDeleteFail() {

    }

    /**
     * A successful reset is followed by deleting the saved device, which leads on to
     * getDeviceDeleteSuccess.
     */
    override fun getDeviceResetSuccess() {
        activity?.let {
            it.runOnUiThread {
                if(PreferenceMgr.getInstance(thisApp.instance).deviceId != null){
                    mDeviceInfoPresenter?.getDeviceDelete(PreferenceMgr.getInstance(thisApp.instance).deviceId!!)
                }
            }
        }
    }

    /**
     * Looks for the entry whose device.key equals the saved id. If that entry's grant is non-null,
     * the share row and the view1 separator are hidden, so sharing is not offered for it. An empty
     * list or no match leaves both visible.
     */
    override fun getDeviceListSuccess(items: MutableList<DeviceListInfo>) {
        LogUtil.e(TAG, "is share device check")
        val device_id = PreferenceMgr.getInstance(thisApp.instance).deviceId
        for(item in items){
            if(device_id == item.device.key){
                if(item.device.grant != null){
                    LogUtil.e(TAG, "is share device.")
                    activity?.let {
                        it.runOnUiThread {
                            view?.findViewById<View>(R.id.view1)!!.visibility = View.GONE
                            view?.findViewById<LinearLayout>(R.id.share_layout)!!.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    override fun getDevicePropertiesSuccess(
        data_SITUAT: MutableList<PropertieListInfo>,
        data_FAST: MutableList<PropertieListInfo>,
        unitSet: String,
        direct_set: PropertieListInfo
    ) {
        TODO("not implemented")
    }

    /**
     * The last property whose name contains PROP_EXT_03 wins. For example, two matches with values
     * "2.0" then "2.1" show "2.1". With no match the version becomes empty text, replacing the
     * fixed "1.0.1".
     */
    override fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>) {
        var version = ""
        for(i in items.indices){

            if(items[i].property.name.contains("PROP_EXT_03")){
                version = items[i].property.value
            }
        }

        activity?.let {
            it.runOnUiThread {
                view?.findViewById<TextView>(R.id.device_version_tv)!!.text = version
                htLoading.dismiss()
            }
        }
    }

    /**
     * Only the overlay is dismissed, so the version keeps its fixed text.
     */
    override fun getDevicePropertiesAllFail() {
        activity?.let {
            it.runOnUiThread {
                htLoading.dismiss()
            }
        }
    }

    /**
     * The new name is shown and saved only after the server accepts it, so a failed rename leaves
     * the stored name unchanged.
     */
    override fun getUpdateDeviceNameSuccess() {
        activity?.let {
            it.runOnUiThread {
                htLoading.dismiss()
                view?.findViewById<TextView>(R.id.device_name_tv)!!.text = device_name
                PreferenceMgr.getInstance(thisApp.instance).saveDevice(device_name)
            }
        }
    }

    /**
     * Clears all saved data, including the device id, then opens HomeActivity and finishes the
     * current host.
     */
    override fun getDeviceDeleteSuccess() {
        //用intent到HomeActivity
        activity?.let {
            it.runOnUiThread {
                htLoading.dismiss()
                PreferenceMgr.getInstance(thisApp.instance).clearData()
                activity?.let {
                    it.startActivity(Intent(it, HomeActivity::class.java))
                    it.finish()
                }
            }
        }
    }
}
