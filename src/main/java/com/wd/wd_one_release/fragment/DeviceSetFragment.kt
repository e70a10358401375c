/*
 * Drives a device settings screen and keeps it in step with a cloud property service and with the
 * device over Bluetooth LE. When the stored connection flag is 1, the screen fetches every
 * property through PropertiesPresenter and binds working listeners; otherwise each control only
 * shows a toast. The setXData methods take a property key and value, keep the key and refresh the
 * matching control on the UI thread, while writes go out through
 * CommonSetPresenter.getPropertyUpdate. A Bluetooth query round walks commendArray in order:
 * callBle opens a new GATT connection for the first entry not yet marked in commendDoneArray, and
 * updateData marks that entry, applies the reply and calls callBle for the next, until all seven
 * are done.
 */
package com.wd.wd_one_release.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.DeviceSetActivity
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
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

/**
 * Acts as the view for both presenters, and every presenter callback below moves to the UI thread
 * with runOnUiThread before it touches views or the loading overlay.
 */
class DeviceSetFragment : Fragment() , IPropertiesDataView, ICommonSetDataView {
    private var listener: OnFragmentInteractionListener? = null
    private var mPropertiesPresenter: PropertiesPresenter? = null
    var mTempUnitAlertDialog: AlertDialog? = null
    var mWaterUnitAlertDialog: AlertDialog? = null
    var mModeAlertDialog: AlertDialog? = null
    /**
     * Index of the Bluetooth query in flight, matching a position in commendArray; updateData
     * picks its branch from this value, so it must be set before the reply arrives.
     */
    var commandType: Int = 0
    /**
     * Current work mode as the mode dialog's item index, and also the value that setOpMode sends
     * to the cloud.
     */
    var op_mode_type = 0
    var hot_water_type = 0
    private var cold_type = 0
    private var water_out_type = 0
    var isBleUpdate = false
    var canCheckBleStatus = false
    var check_water_out = false
    var mCommonSetPresenter: CommonSetPresenter? = null
    private val UUID_SERVICE_CHANNEL = BluetoothUtils.UUID_SERVICE_CHANNEL
    private val UUID_CHARACTERISTIC_CHANNEL = BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL
    private val UUID_0 = BluetoothUtils.UUID_0
    private val UUID_1 = BluetoothUtils.UUID_1
    private val UUID_2 = BluetoothUtils.UUID_2

    lateinit var mTempUnitDialogView: View
    lateinit var mWaterUnitDialogView: View
    lateinit var mModeDialogView: View
    lateinit var htLoading: HTLoading

    var mDevice: BluetoothDevice? = null
    var mBluetoothGatt: BluetoothGatt? = null
    var mSendValue: ByteArray? = null

    /**
     * Query codes sent one per connection; position i is sent while commandType is i, so this
     * array and commendDoneArray must keep the same length of seven.
     */
    var commendArray = intArrayOf(101,120,146,122,144,102,115)
    /**
     * Set to 1 at a position once updateData has handled the reply for that query; a round ends
     * when no 0 is left.
     */
    var commendDoneArray = intArrayOf(0,0,0,0,0,0,0)
    /**
     * Property keys used as the first argument of getPropertyUpdate; they stay empty until a
     * setXData call passes a non-empty key.
     */
    var unit_set = ""
    var op_mode = ""
    private var hot_safe = ""
    private var cold_system = ""
    private var beep_flag = ""
    var water_out = ""
    /**
     * "0" selects the first item of the matching unit dialog, and any other string selects the
     * second.
     */
    var unit_temp_value = "0"
    var unit_water_value = "0"
    private var beep_flag_value = "0"
    private var water_out_value = "0"
    /**
     * Holds the mode index last picked in the mode dialog, as a string.
     */
    var is_click_update = ""
    private var click_type = ""
    private var loadingData = false


    /**
     * op_mode_type is kept equal to the item index of the mode dialog (0, 1, 2). "0", an empty
     * string and any value other than "1" or "2" all select index 0. An empty key keeps the id
     * already stored.
     */
    fun setOpModeData(key:String , value:String){

        if(activity!=null) {
            activity!!.runOnUiThread({
                if (key != "") {
                    op_mode = key
                }
                if (value != "0") {
                    when (value) {
                        "1" -> {
                            view?.findViewById<Switch>(R.id.work_mode_switch)?.isChecked = true
                            view?.findViewById<TextView>(R.id.work_mode_tv)?.setText("節能")
                            op_mode_type = 1

                        }
                        "2" -> {
                            view?.findViewById<Switch>(R.id.work_mode_switch)?.isChecked = false
                            view?.findViewById<TextView>(R.id.work_mode_tv)?.setText("排程")
                            op_mode_type = 2
                        }
                        else -> {
                            view?.findViewById<Switch>(R.id.work_mode_switch)?.isChecked = true
                            view?.findViewById<TextView>(R.id.work_mode_tv)?.setText("智慧")
                            op_mode_type = 0
                        }
                    }
                }else{
                    view?.findViewById<Switch>(R.id.work_mode_switch)?.isChecked = true
                    view?.findViewById<TextView>(R.id.work_mode_tv)?.setText("智慧")
                    op_mode_type = 0
                }
            })
        }
    }

    /**
     * Stores the key if one is given and shows the value on the hot water switch; for example "2"
     * or "1" turns it on, while "0" or "" turns it off.
     */
    fun setHotSafeData(key:String , value:String){

        if(activity!=null) {
            activity!!.runOnUiThread({
                if (key != "") {
                    hot_safe = key
                }

                val hot = value != "" && value != "0"

                // The listener is off while the loaded state is shown, so showing it sends nothing.
                view?.findViewById<Switch>(R.id.hot_water_switch)?.setOnCheckedChangeListener(null)
                view?.findViewById<Switch>(R.id.hot_water_switch)?.isChecked = hot
                view?.findViewById<Switch>(R.id.hot_water_switch)?.setOnCheckedChangeListener(HotWaterCheckedListener(this@DeviceSetFragment))

            })
        }
    }

    /**
     * Only records a non-empty key; the value check has no effect on the screen.
     */
    fun setColdData(key:String , value:String){

        if(activity!=null) {
            activity!!.runOnUiThread({
                if (key != "") {
                    cold_system = key
                }

                if(value != ""){
                    if(value == "0"){

                    }else{

                    }
                }
            })
        }
    }

    /**
     * Maps the beep level to a label, and pushes a changed level to the cloud before recording it,
     * so a repeated value sends nothing.
     */
    fun setBeepFlagData(key:String , value:String){

        if(activity!=null) {
            activity!!.runOnUiThread({
                try {
                    if (key != "") {
                        beep_flag = key
                    }

                    var beep_set = "無"
                    // Compared with the previous value, so the first call with "0" sends nothing
                    // because beep_flag_value starts at "0".
                    if (beep_flag_value != value) {
                        mCommonSetPresenter?.getPropertyUpdate(beep_flag, value)
                    }

                    if (value != null) {

                        // "1", "2" and "3" get their own labels; "0", "" and any other text share
                        // the same fallback label.
                        beep_set = when (value) {
                            "1" -> {
                                "小"
                            }
                            "2" -> {
                                "中"
                            }
                            "3" -> {
                                "大"
                            }
                            "" -> {
                                "無"
                            }
                            "0" -> {
                                "無"
                            }
                            else -> {
                                "無"
                            }
                        }

                        beep_flag_value = value
                    } else {
                        beep_set = "無"
                    }

                    view?.findViewById<TextView>(R.id.beep_flag_tv)?.setText(beep_set)

                }catch (ex:Exception){
                    view?.findViewById<TextView>(R.id.beep_flag_tv)?.setText(ex.toString())
                }

            })
        }
    }

    /**
     * The key is ignored; for example "75" shows "75%", while "" or any text that is not a whole
     * number leaves the default "0%".
     */
    fun setLightSetData(key:String , value:String){
        if(activity!=null) {

            activity!!.runOnUiThread({

                var light_set = "0%"
                try {
                    light_set = "${value.toInt()}%"
                } catch (ex: Exception) {
                }

                view?.findViewById<TextView>(R.id.set_light_tv)?.setText(light_set)

            })
        }
    }




    /**
     * Keeps the log tag and the permission request code used by callPhone; newInstance takes no
     * arguments.
     */
    companion object {
        val TAG : String = "DeviceSetFragment"
        private const val REQUEST_CALL_PHONE_PERMISSION = 100

        fun newInstance(): DeviceSetFragment {
            return DeviceSetFragment()
        }
    }


    /**
     * On a token failure, wipes the stored preferences, opens the login screen and finishes the
     * host activity.
     */
    override fun getDeviceTokenFail() {
        if(activity!=null) {
            Log.e(HomeFragment.TAG, "token fail")

            PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
            var loginIntent = Intent(activity, LoginActivity::class.java)
            activity!!.startActivity(loginIntent)
            activity!!.finish()

            activity?.runOnUiThread({
                htLoading.dismiss()
            })
        }

    }

    /**
     * Closes the loading overlay and shows a long toast about the lost network connection.
     */
    override fun getNetworkError() {
        if(activity!=null) {
            activity!!.runOnUiThread({
                htLoading.dismiss()
                Toast.makeText(context,"目前行動裝置連線已斷開，請確認網路連線狀態",Toast.LENGTH_LONG).show()
            })
        }
    }

    override fun getDevicePropertiesSuccess(data_SITUAT: MutableList<PropertieListInfo>, data_FAST: MutableList<PropertieListInfo>, unitSet: String, direct_set: PropertieListInfo) {
    }

    /**
     * Closes the loading overlay and shows a server error toast.
     */
    override fun getDevicePropertiesAllFail() {
        if(activity!=null) {
            activity!!.runOnUiThread({
                htLoading.dismiss()
                Toast.makeText(context,"伺服器發生錯誤 , 請稍候重試",Toast.LENGTH_LONG).show()
            })
        }
    }

    /**
     * After a successful write, fetches every property again for the stored device id; the overlay
     * stays up until getDevicePropertiesAllSuccess or a failure callback closes it.
     */
    override fun getPropertyUpdateSuccess() {
        if(activity!=null) {
            activity!!.runOnUiThread({
                PreferenceMgr.getInstance(thisApp.getInstance())
                    .getDeviceId()
                    ?.let { mPropertiesPresenter?.getPropertiesAll(it) }
            })
        }
    }

    override fun getPropertyUpdateFail() {
        if(activity!=null) {
            activity!!.runOnUiThread({
                htLoading.dismiss()
                Toast.makeText(context,"伺服器發生錯誤 , 請稍候重試",Toast.LENGTH_LONG).show()
            })
        }
    }

    /**
     * Passes the fetched list to setPropertyId, then closes the overlay that was shown before the
     * fetch.
     */
    override fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>) {
        if(activity!=null) {
            setPropertyId(items)
            activity?.runOnUiThread({
                htLoading.dismiss()
            })

        }
    }

    /**
     * Both presenters get this fragment as their view; htLoading is only created when a context is
     * present, and the later lifecycle methods rely on it being set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPropertiesPresenter = PropertiesPresenter(this)
        mCommonSetPresenter = CommonSetPresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate ( R.layout.fragment_device_set, container, false)
    }

    /**
     * With the connection flag at 1, shows the overlay, starts a full property fetch and binds the
     * working listeners; any other flag value binds the disabled listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        if(PreferenceMgr.getInstance(thisApp.getInstance()).getIsConnecting() == 1) {
            htLoading.setLoadingText("Loading...").show()

            PreferenceMgr.getInstance(thisApp.getInstance())
                .getDeviceId()
                ?.let { mPropertiesPresenter?.getPropertiesAll(it) }

            setEvent()
        }else{
            setDisableEvent()
        }
    }

    /**
     * Repeats the same connected or disconnected setup on every resume, so listeners are bound
     * again and the properties are fetched again.
     */
    override fun onResume() {
        super.onResume()
        if(PreferenceMgr.getInstance(thisApp.getInstance()).getIsConnecting() == 1) {
            htLoading.setLoadingText("Loading...").show()

            PreferenceMgr.getInstance(thisApp.getInstance())
                .getDeviceId()
                ?.let { mPropertiesPresenter?.getPropertiesAll(it) }

            setEvent()
        }else{
            setDisableEvent()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release the GATT client of any command still running.
        mBluetoothGatt?.close()
    }

    /**
     * Hands the fetched properties to PropertyIdRunnable on the UI thread.
     */
    private fun setPropertyId(properties: List<PropertieListInfo>) {
        if (activity != null) {
            activity!!.runOnUiThread(PropertyIdRunnable(this@DeviceSetFragment , properties))
        }
    }

    /**
     * Used when no device connection is stored: every control shows the same toast, and only the
     * service button gets its own listener.
     */
    private fun setDisableEvent(){
        view!!.findViewById<ConstraintLayout>(R.id.mode_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                Toast.makeText(context,"裝置無法連線，請重新確認",Toast.LENGTH_SHORT).show()
            }
        })

        view!!.findViewById<Switch>(R.id.hot_water_switch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                // Forces the switch back to unchecked, so the screen cannot show hot water as on
                // while disconnected.
                view!!.findViewById<Switch>(R.id.hot_water_switch).isChecked = false
                Toast.makeText(context,"裝置無法連線，請重新確認",Toast.LENGTH_SHORT).show()
            }
        })

        view!!.findViewById<ConstraintLayout>(R.id.set_sleep_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                Toast.makeText(context,"裝置無法連線，請重新確認",Toast.LENGTH_SHORT).show()
            }
        })

        view!!.findViewById<LinearLayout>(R.id.set_voice_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                Toast.makeText(context,"裝置無法連線，請重新確認",Toast.LENGTH_SHORT).show()
            }
        })

        view!!.findViewById<LinearLayout>(R.id.set_light_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                Toast.makeText(context,"裝置無法連線，請重新確認",Toast.LENGTH_SHORT).show()
            }
        })

        view!!.findViewById<LinearLayout>(R.id.set_temp_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                Toast.makeText(context,"裝置無法連線，請重新確認",Toast.LENGTH_SHORT).show()
            }
        })

        view!!.findViewById<LinearLayout>(R.id.set_water_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                Toast.makeText(context,"裝置無法連線，請重新確認",Toast.LENGTH_SHORT).show()
            }
        })

        view!!.findViewById<Button>(R.id.set_start_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                Toast.makeText(context,"裝置無法連線，請重新確認",Toast.LENGTH_SHORT).show()
            }
        })

        view!!.findViewById<Button>(R.id.service_btn).setOnClickListener(DisconnectedContactClickListener(this@DeviceSetFragment))
    }

    /**
     * Shows the device-unreachable toast for a click.
     */
    private class ServiceDisabledClick internal constructor(var target: DeviceSetFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            val target = target
            Toast.makeText(target.context,"裝置無法連線，請重新確認",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Turns the switch state into 1 or 0 in hot_water_type and pushes it to the cloud right away.
     */
    private class HotWaterChangeListener internal constructor(var target: DeviceSetFragment) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            target.hot_water_type = if (isChecked) {
                1
            }else{
                0
            }

            target.setHotWater()
        }
    }

    /**
     * Starts a fresh Bluetooth query round from the first command, with the loading overlay shown
     * until CallBleRunnable finds nothing left to send.
     */
    private class StartClickListener  internal constructor(var target: DeviceSetFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            val target = target

            if (target.activity != null) {
                target.commandType = 0
                // Clearing every flag makes the next CallBleRunnable pick index 0.
                target.commendDoneArray = intArrayOf(0,0,0,0,0,0,0)
                target.htLoading.setLoadingText("Loading...").show()
                target.callBle()
            }
        }
    }

    /**
     * Hands the click to callPhone.
     */
    private class ServiceClickListener  internal constructor(var target: DeviceSetFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            val target = target

            target.callPhone()
        }
    }

    private class GattCallback(var target: DeviceSetFragment) : BluetoothGattCallback() {
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {

            val target = target


        }
    }

    /**
     * Places a direct phone call when CALL_PHONE is granted; otherwise it asks for permission with
     * request code 100 and places no call on this tap.
     */
    fun callPhone(){
        if(activity!=null){

            if (ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity as Activity, arrayOf(android.Manifest.permission.CAMERA,android.Manifest.permission.CALL_PHONE),
                    REQUEST_CALL_PHONE_PERMISSION
                )
            } else {
                // ACTION_CALL dials at once, without opening the dialer first, which is why the
                // permission check comes first.
                var callIntent =
                    Intent(Intent.ACTION_CALL, Uri.parse("tel:0200000000"))
                startActivity(callIntent)
            }

        }
    }



    /**
     * Shows a single-choice dialog of the three work modes, with the item at op_mode_type
     * preselected.
     */
    private class ModeDialogRunnable internal constructor(var target: DeviceSetFragment) : Runnable {
        override fun run() {
            val target = target
            val items = arrayOf("智慧模式", "節能模式", "排程模式")

            target.mModeAlertDialog = AlertDialog.Builder(target.context)
                .setSingleChoiceItems(items, target.op_mode_type) { dialog, which ->
                    val op_name = when(which){
                        2 ->{
                            "排程"
                        }
                        1 ->{
                            "節能"
                        }
                        else ->{
                            "智慧"
                        }
                    }

                    // Picking the item that is already selected only closes the dialog; a new pick
                    // updates the state, the label and the cloud.
                    if(target.op_mode_type != which) {
                        target.op_mode_type = which
                        target.is_click_update = which.toString()
                        target.view!!.findViewById<TextView>(R.id.work_mode_tv).setText(op_name)
                        target.setOpMode()
                    }
                    dialog.dismiss()
                }
                .setPositiveButton("取消", null)
                .show()
        }

    }

    /**
     * Shows a Celsius or Fahrenheit chooser and sends a new pick to the cloud under unit_set.
     */
    private class TempUnitDialogRunnable internal constructor(var target: DeviceSetFragment) : Runnable {
        override fun run() {
            val target = target
            val items = arrayOf("°C", "°F")
            // For example, unit_temp_value "1" or "" preselects °F, and only "0" preselects °C.
            val checked = if (target.unit_temp_value == "0") 0 else 1

            target.mTempUnitAlertDialog = AlertDialog.Builder(target.context)
                .setSingleChoiceItems(items, checked) { dialog, which ->
                    if (checked != which) {
                        // The item index 0 or 1 becomes the value string; the water unit dialog
                        // also writes to the same unit_set key.
                        target.mCommonSetPresenter?.getPropertyUpdate(target.unit_set, which.toString())
                    }
                    dialog.dismiss()
                }
                .setPositiveButton("取消", null)
                .show()
        }

    }


    /**
     * Opens the temperature unit chooser on the UI thread.
     */
    private fun setTempUnitDialog() {
        if(activity!=null) {
            activity!!.runOnUiThread(com.wd.wd_one_release.fragment.TempUnitDialogRunnable(this@DeviceSetFragment))
        }
    }

    private fun setModeDialog(){
        if (activity!= null){
            activity!!.runOnUiThread(com.wd.wd_one_release.fragment.ModeDialogRunnable(this@DeviceSetFragment))
        }
    }

    /**
     * Binds the working listeners used while a device is connected: dialogs for mode and units,
     * other screens for schedule, voice and light, and dedicated listeners for hot water, start
     * and service.
     */
    private fun setEvent(){
        view!!.findViewById<ConstraintLayout>(R.id.mode_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                setModeDialog()
            }
        })

        view!!.findViewById<Switch>(R.id.hot_water_switch).setOnCheckedChangeListener( HotWaterCheckedListener(this@DeviceSetFragment))

        view!!.findViewById<ConstraintLayout>(R.id.set_sleep_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                if(activity!=null) {
                    var intent = Intent(activity, ScheduleActivity::class.java)
                    intent.putExtra("type", "index")
                    activity!!.startActivity(intent)
                }
            }
        })

        view!!.findViewById<LinearLayout>(R.id.set_voice_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                if(activity!=null) {
                    var intent = Intent(activity, DeviceSetActivity::class.java)
                    intent.putExtra("type", "voice")
                    // The voice screen receives the beep property key and its last known level.
                    intent.putExtra("id", beep_flag)
                    intent.putExtra("value", beep_flag_value)
                    activity!!.startActivity(intent)
                }
            }
        })

        view!!.findViewById<LinearLayout>(R.id.set_light_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                if(activity!=null) {
                    var intent = Intent(activity, DeviceSetActivity::class.java)
                    intent.putExtra("type", "light")
                    activity!!.startActivity(intent)
                }
            }
        })

        view!!.findViewById<LinearLayout>(R.id.set_temp_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                setTempUnitDialog()
            }
        })

        view!!.findViewById<LinearLayout>(R.id.set_water_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                setWaterUnitDialog()
            }
        })

        view!!.findViewById<Button>(R.id.set_start_btn).setOnClickListener(WaterOutClickListener(this@DeviceSetFragment))

        view!!.findViewById<Button>(R.id.service_btn).setOnClickListener(ContactClickListener(this@DeviceSetFragment))
    }

    /**
     * Unchecks the three mode radio buttons; mModeDialogView must be assigned before this runs, or
     * Kotlin throws for the uninitialized lateinit property.
     */
    fun clearModeRadio(){
        mModeDialogView.findViewById<RadioButton>(R.id.radioButton1).isChecked = false
        mModeDialogView.findViewById<RadioButton>(R.id.radioButton2).isChecked = false
        mModeDialogView.findViewById<RadioButton>(R.id.radioButton3).isChecked = false
    }


    /**
     * Unchecks both temperature unit radio buttons in mTempUnitDialogView, which must already be
     * assigned.
     */
    fun clearTempUnitRadio(){
        mTempUnitDialogView.findViewById<RadioButton>(R.id.radioButton1).isChecked = false
        mTempUnitDialogView.findViewById<RadioButton>(R.id.radioButton2).isChecked = false
    }

    /**
     * Shows an L or gal chooser; as with temperature, only "0" preselects the first item, and a
     * new pick is sent under unit_set.
     */
    private class WaterUnitDialogRunnable internal constructor(var target: DeviceSetFragment) : Runnable {
        override fun run() {
            val target = target
            val items = arrayOf("L", "gal")
            val checked = if (target.unit_water_value == "0") 0 else 1

            target.mWaterUnitAlertDialog = AlertDialog.Builder(target.context)
                .setSingleChoiceItems(items, checked) { dialog, which ->
                    if (checked != which) {
                        target.mCommonSetPresenter?.getPropertyUpdate(target.unit_set, which.toString())
                    }
                    dialog.dismiss()
                }
                .setPositiveButton("取消", null)
                .show()
        }

    }

    /**
     * Opens the water unit chooser on the UI thread.
     */
    private fun setWaterUnitDialog() {
        if(activity!=null) {
            activity!!.runOnUiThread(com.wd.wd_one_release.fragment.WaterUnitDialogRunnable(this@DeviceSetFragment))
        }
    }

    /**
     * Unchecks both water unit radio buttons in mWaterUnitDialogView, which must already be
     * assigned.
     */
    fun clearWaterUnitRadio(){
        mWaterUnitDialogView.findViewById<RadioButton>(R.id.radioButton3).isChecked = false
        mWaterUnitDialogView.findViewById<RadioButton>(R.id.radioButton4).isChecked = false
    }

    /**
     * Optional hook for the host activity; onButtonPressed forwards to it only while it is
     * attached.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * The listener is only set when the host implements the interface, so onButtonPressed does
     * nothing for other hosts.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Sends the mode index as text, for example op_mode_type 2 sends "2" under the op_mode key.
     */
    fun setOpMode(){
        mCommonSetPresenter?.getPropertyUpdate(op_mode , op_mode_type.toString())
    }

    /**
     * Sends 1 or 0 from hot_water_type under the hot_safe key.
     */
    fun setHotWater(){
        mCommonSetPresenter?.getPropertyUpdate(hot_safe , hot_water_type.toString())
    }

    fun setCold(){
        mCommonSetPresenter?.getPropertyUpdate(cold_system , cold_type.toString())
    }

    /**
     * Always sends "1" under the water_out key, whatever the current value is.
     */
    fun setWaterOut(){
        mCommonSetPresenter?.getPropertyUpdate(water_out , "1")
    }

    /**
     * Truncates each Int to its low byte, for example 0xfb becomes -5 and 0x7e stays 126.
     */
    fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

    /**
     * Turns pairs of hex digits into characters, for example "4142" gives "AB"; any failure is
     * logged and the characters decoded so far are returned.
     */
    fun hexToAscii(hexStr: String): String {
        val output = StringBuilder("")

        try{
            // strip the command codes before decoding the reply
            val mHexString = hexStr.replace("65" , "").replace("66" , "").replace("78" , "").replace("92" , "").replace("7a" , "")
            // An odd-length remainder makes the last substring call throw, so the final single
            // digit is dropped through the catch.
            for (i in 0 until mHexString.length step 2) {
                val str = mHexString.substring(i, i + 2)
                output.append(Integer.parseInt(str, 16).toChar())
            }
        }catch (ex:Exception){
            LogUtil.e("$TAG, get ble data", "error")
        }

        return output.toString()
    }

    @SuppressLint("MissingPermission")
    private class CallBleRunnable(var activity: Activity, var fragment: DeviceSetFragment) : Runnable {
        override fun run() {
            // send the first command that has not been answered yet
            val index = fragment.commendDoneArray.indexOf(0)
            // indexOf returns -1 once every flag is 1, which ends the round by disconnecting and
            // closing the overlay.
            if (index < 0) {
                fragment.mBluetoothGatt?.disconnect()
                fragment.htLoading.dismiss()
                return
            }

            fragment.commandType = index
            // Each command goes out as a query frame FB cmd 7E. byteArrayOfInts keeps only the low
            // 8 bits, so 146 becomes -110.
            fragment.mSendValue = fragment.byteArrayOfInts(0xfb, fragment.commendArray[index], 0x7e)
            // getRemoteDevice expects a valid colon-separated MAC string from the preferences.
            fragment.mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PreferenceMgr.getInstance(thisApp.getInstance())
                .getMacAddress())
            // The previous client is closed before connecting again, so only one GATT client stays
            // open at a time.
            fragment.mBluetoothGatt?.close()
            fragment.mBluetoothGatt = fragment.mDevice!!.connectGatt(activity, false, fragment.mBluetoothGattCallback)
        }
    }

    /**
     * Handles the reply for the current commandType: marks it answered, applies or uploads the
     * value, then moves on with callBle; c is not used.
     */
    fun updateData(c:String , prop:String){
        Log.e("ble test" , "ble commend: xxxx $commandType, $prop" )

        // The branches follow commendArray positions 0 to 6, and since commandType comes from
        // indexOf it always falls in that range.
        if(commandType == 0){
            commendDoneArray[0] = 1

            try{
                // A reply such as "1" sets mode 1, while one that is not a number falls back to 0
                // before the value is sent to the cloud.
                op_mode_type = prop.toInt()
            }catch (ex:Exception){
                op_mode_type = 0
            }
            setOpMode()

            callBle()
        }else if(commandType == 1){
            commendDoneArray[1] = 1
            setHotSafeData("" , prop)
            // Report the reply to the cloud; setHotSafeData only updates the switch.
            mCommonSetPresenter?.getPropertyUpdate(hot_safe , prop)
            callBle()
        }else if(commandType == 2){
            commendDoneArray[2] = 1
            setColdData("" , prop)
            callBle()
        }else if(commandType == 3){
            commendDoneArray[3] = 1
            setBeepFlagData("" , prop)
            callBle()
        }else if(commandType == 4){
            commendDoneArray[4] = 1
            setLightSetData("" , prop)
            callBle()
        }else if(commandType == 5){
            // This reply is only marked as answered; its value is not used.
            commendDoneArray[5] = 1
            callBle()
        }else if(commandType == 6){
            commendDoneArray[6] = 1

            mCommonSetPresenter?.getPropertyUpdate(water_out , prop)
            callBle()
        }
    }

    /**
     * Posts the next round step to the UI thread; it does nothing once the fragment has left its
     * activity.
     */
    private fun callBle(){
        if(activity != null){
            activity?.runOnUiThread(CallBleRunnable(activity as Activity, this))
        }
    }

    /**
     * Created with the fragment, so it already exists before any CallBleRunnable passes it to
     * connectGatt.
     */
    val mBluetoothGattCallback = DeviceSetGattCallback(this@DeviceSetFragment)

}
