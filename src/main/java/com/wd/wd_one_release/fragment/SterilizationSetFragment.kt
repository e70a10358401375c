/*
 * A fragment that lets the user start sterilization now or after a delay of one to six hours. When
 * its view is created it shows a loading indicator and asks PropertiesPresenter for all device
 * properties. getDevicePropertiesAllSuccess then stores the CLEAR_FLAG key and disables the start
 * button if that property reports a running state. Both start paths send an update to that key
 * through CommonSetPresenter: "3/0" from the confirm dialog, or "2/" plus the picked hours from
 * the activity's confirm text. Callbacks post their UI work through runOnUiThread, and a
 * successful update closes the host activity.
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
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.LoginActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.ScheduleActivity
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.CommonSetPresenter
import com.wd.wd_one_release.presenter.ICommonSetDataView
import com.wd.wd_one_release.presenter.IPropertiesDataView
import com.wd.wd_one_release.presenter.PropertiesPresenter
import com.wd.wd_one_release.thisApp

class SterilizationSetFragment : Fragment(), ICommonSetDataView, IPropertiesDataView {

    private var listener: OnFragmentInteractionListener? = null
    /**
     * Set only from the CLEAR_FLAG property in getDevicePropertiesAllSuccess, so both update calls
     * depend on the properties load having finished first.
     */
    var clearFlagKey: String = ""
    /**
     * Starts at "1" to match the picker's minimum, so a delayed start still has an hour count when
     * the picker is never opened.
     */
    private var delayHours: String = "1"
    var mCommonSetPresenter: CommonSetPresenter? = null
    private var mPropertiesPresenter: PropertiesPresenter? = null
    var numberpicker: NumberPicker? = null
    /**
     * Created in onCreate from the attached context and reused for every load, since onViewCreated
     * and the click handlers only call show on it.
     */
    lateinit var htLoading: HTLoading
    var mAlertDialog: AlertDialog? = null
    lateinit var mDialogView: View





    /**
     * The session is cleared and the login screen started before the host activity finishes, and
     * only after that is the loading indicator dismissed.
     */
    override fun getDeviceTokenFail() {
        val activity = activity ?: return
        Log.e(HomeFragment.TAG, "token fail")

        PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
        val intent = Intent(activity, LoginActivity::class.java)
        activity.startActivity(intent)
        activity.finish()

        this.activity?.runOnUiThread {
            htLoading.dismiss()



        }

    }

    override fun getNetworkError() {
        val activity = activity
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context,"目前行動裝置連線已斷開，請確認網路連線狀態",Toast.LENGTH_LONG).show()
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

    override fun getDevicePropertiesAllFail() {
        activity?.runOnUiThread {
            htLoading.dismiss()
        }
    }

    /**
     * The loop runs inside the UI-thread block because a matching item changes the start button
     * directly.
     */
    override fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>) {
        activity?.runOnUiThread {
            items.forEach {
                // The key of the CLEAR_FLAG property becomes the target of both the immediate
                // start and the scheduled start.
                if (it.property.name == "CLEAR_FLAG") {
                    clearFlagKey = it.property.key
                    // "3/0" means sterilization is already running
                    if (it.property.value != null && it.property.value == "3/0") {
                        requireView().findViewById<Button>(R.id.sterilization_start_btn).setTextColor(resources.getColor(R.color.disable))
                        requireView().findViewById<Button>(R.id.sterilization_start_btn).setText(R.string.starting)
                        requireView().findViewById<Button>(R.id.sterilization_start_btn).setBackgroundResource(R.drawable.btn_gray_out_line_bg)
                        requireView().findViewById<Button>(R.id.sterilization_start_btn).isEnabled = false
                    }
                }
            }
            htLoading.dismiss()
        }
    }

    override fun getPropertyUpdateFail() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context,"伺服器發生錯誤 , 請稍候重試",Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Any successful update closes the host activity, whether it came from the immediate start or
     * the delayed start, so the user leaves this screen on success.
     */
    override fun getPropertyUpdateSuccess() {
        activity?.runOnUiThread {

            htLoading.dismiss()
        }
        activity?.finish()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCommonSetPresenter = CommonSetPresenter(this)
        mPropertiesPresenter = PropertiesPresenter(this)
        context?.let { htLoading = HTLoading(it) }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sterilization_set, container, false)
    }

    /**
     * The loader shown here is dismissed only by the properties callbacks. The request is made
     * only when a device id is stored.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        htLoading.setLoadingText("Loading...").show()
        val device_id = PreferenceMgr.getInstance(thisApp.getInstance()).getDeviceId()
        device_id?.let {
            mPropertiesPresenter?.getPropertiesAll(it)
        }
        setButtonEvent()
        val mActivity = activity as? ScheduleActivity
    }



    /**
     * The start button and the time row belong to this fragment's view. The delayed-start confirm
     * text is looked up in the host activity, so it gets a listener only if the activity's layout
     * has it.
     */
    private fun setButtonEvent() {
        requireView().findViewById<Button>(R.id.sterilization_start_btn).setOnClickListener {
            activity?.let {
                val alertDialog = AlertDialog.Builder(it)

                alertDialog.setTitle("殺菌提醒")
                //標題
                alertDialog.setMessage("是否立即啟動熱殺菌，啟動時間為30分鐘，在期間內不能對飲水機做操作行為")
                //內容
                alertDialog.setPositiveButton("確認"){ dialog, which ->
                    htLoading.setLoadingText("Loading...").show()
                    // Sends "3/0", the same value getDevicePropertiesAllSuccess treats as already
                    // running, to the CLEAR_FLAG key.
                    mCommonSetPresenter?.getPropertyUpdate(clearFlagKey,"3/0")
                }
                alertDialog.setNegativeButton("取消"){dialog, which ->
                    dialog.dismiss()
                }
                activity?.runOnUiThread {
                    alertDialog.create().show()
                }
            }
        }



        requireView().findViewById<ConstraintLayout>(R.id.sterilization_set_layout).setOnClickListener {
            openTemperaturePicker()
        }

        activity?.findViewById<TextView>(R.id.water_set_confirm_tv)?.setOnClickListener {
            htLoading.setLoadingText("Loading...").show()
            // The value is "2/" followed by the hours chosen in the picker, so picking 3 sends
            // "2/3". If the picker was never scrolled, delayHours keeps the wheel's first value, 1.
            mCommonSetPresenter?.getPropertyUpdate(clearFlagKey,"2/"+delayHours)
        }
    }

    /**
     * A new dialog view and picker are inflated on every open, and the old references in
     * mDialogView, mAlertDialog and numberpicker are replaced.
     */
    private fun openTemperaturePicker() {
        activity?.let {
            val inflater: LayoutInflater = LayoutInflater.from(context)
            mDialogView = inflater.inflate(R.layout.picker_number, null)

            mAlertDialog = AlertDialog.Builder(context).setView(mDialogView).show()

            mDialogView.findViewById<TextView>(R.id.number_picker_title_tv).setText(R.string.start_time)
            numberpicker = mDialogView.findViewById(R.id.temp_picker)




            // Wrapping is off, so scrolling stops at 1 and 6 instead of cycling from 6 back to 1.
            numberpicker?.setWrapSelectorWheel(false)

            numberpicker?.minValue = 1
            numberpicker?.maxValue = 6


            // Each scroll writes straight to delayHours and the label, so the choice takes effect
            // without the confirm button. Choosing 4 sets delayHours to "4" and the label to "4
            // 小時後".
            numberpicker?.setOnValueChangedListener { picker, oldVal, newVal ->

                requireView().findViewById<TextView>(R.id.sterilization_set_time_tv).let{ it1 ->
                    it1.text = "$newVal 小時後"
                }
                delayHours = newVal.toString()
            }



            // Confirm and cancel both only dismiss the dialog. Neither one restores or commits the
            // value, because scrolling has already stored it.
            mDialogView.findViewById<TextView>(R.id.confirm_tv).setOnClickListener {
                mAlertDialog?.dismiss()
            }
            mDialogView.findViewById<TextView>(R.id.cancel_tv).setOnClickListener {
                mAlertDialog?.dismiss()
            }
        }

    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * The listener is set only when the host context implements OnFragmentInteractionListener.
     * Otherwise it stays null and onButtonPressed does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    /**
     * Clearing the listener on detach keeps onButtonPressed from calling into an activity that is
     * no longer attached.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

        interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        var TAG = "SterilizationSetFragment"
        /**
         * Takes no arguments. All state is loaded after creation from PreferenceMgr and the
         * presenters.
         */
        fun newInstance(): SterilizationSetFragment {
            return SterilizationSetFragment()
        }
    }
}
