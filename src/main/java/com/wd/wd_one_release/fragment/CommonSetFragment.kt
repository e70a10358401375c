/*
 * Lets the user edit one preset's temperature, volume and name, then saves it as the string
 * "volume/temp/name" under the key from the host activity's intent. When connectMode is 1 the
 * value goes straight to CommonSetPresenter. Otherwise the fragment first connects to the
 * dispenser over Bluetooth LE, enables notifications, writes a framed command and waits for a
 * reply. It calls the presenter only if that reply is not "nack". The presenter's result callbacks
 * and the GATT failures both end in the same UI-thread handlers, which dismiss the loading dialog
 * and either show a toast or finish the activity.
 */
package com.wd.wd_one_release.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.CommonSetPresenter
import com.wd.wd_one_release.presenter.ICommonSetDataView
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil
import com.wd.wd_one_release.util.UnitUtil

/**
 * Implements ICommonSetDataView so CommonSetPresenter can report the result of getPropertyUpdate
 * back to this screen.
 */
class CommonSetFragment : Fragment()  , ICommonSetDataView {
    lateinit var htLoading: HTLoading
    private var listener: OnFragmentInteractionListener? = null
    private var mCommonSetPresenter: CommonSetPresenter? = null
    lateinit var mDialogView: View
    var mAlertDialog: android.app.AlertDialog? = null
    var numberpicker: NumberPicker? = null
    /**
     * key is the property key passed to the presenter; title is the name used when the custom-name
     * field is left empty.
     */
    private var key = ""
    private var title = ""
    private var unit_set = ""
    /**
     * temperatureUnit is only ever set to "". voleumUnit "" makes the volume picker step in
     * ounces, and "ml" makes it step in millilitres; it stays "" when the intent carries no value.
     */
    private var temperatureUnit = ""
    private var voleumUnit = ""
    /**
     * Built by the confirm button and read again in onCharacteristicChanged, so it must be set
     * before the GATT connection starts.
     */
    var new_value = ""
    private var mDevice: BluetoothDevice? = null
    private var mBluetoothGatt: BluetoothGatt? = null
    /**
     * Holds the frame written in onDescriptorWrite; it is assigned before connectGatt so the
     * callback chain always finds it.
     */
    private var mSendValue: ByteArray? = null
    var commendArray = intArrayOf(0x81, 0x7C, 0x7D, 0x7E,0x7F, 0x82, 0x83, 0x84,0x85, 0x86, 0x87, 0x88, 0x89, 0x8A)
    //0x81 = 129 , 0x7C = 124 ,0x7D = 125 , 0x7E = 126 , 0x7F = 127 ,
    //0x82 = 130 , 0x83 = 131 ,0x84 = 132, 0x85 = 133 , 0x86 = 134 ,
    //0x87 = 135 , 0x88 = 136 , 0x89 = 137 ,0x8A = 138
    var commendInt = 0

    /**
     * Presenter callbacks post to the UI thread before touching the loading dialog or showing a
     * toast.
     */
    override fun getNetworkError() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context,"目前行動裝置連線已斷開，請確認網路連線狀態",Toast.LENGTH_LONG).show()
        }
    }

    override fun getPropertyUpdateFail() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context,"伺服器發生錯誤 , 請稍候重試",Toast.LENGTH_LONG).show()
        }
    }
    /**
     * A successful save closes the whole host activity rather than only this fragment.
     */
    override fun getPropertyUpdateSuccess() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            activity?.finish()
        }

    }

    // The dispenser refused the setting or could not be reached over Bluetooth
    private fun bleFail() {
        // Called from GATT callbacks, which Android delivers off the main thread, so the UI work
        // is posted back to it.
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context,"藍芽裝置錯誤",Toast.LENGTH_SHORT).show()
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // htLoading is only created when a context exists; every result handler dismisses it, so
        // it must be set before any of them run.
        context?.let {
            htLoading = HTLoading(it)
        }
        mCommonSetPresenter = CommonSetPresenter(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_common_set, container, false)
    }

    /**
     * Maps the preset name to an entry of commendArray, for example "FAST_1" picks index 5 (0x82)
     * and "FAST_0" picks index 0 (0x81).
     */
    fun setCommend(name: String){
        if(name == "SITUAT_1"){
            commendInt = commendArray[1]
        }else if(name == "SITUAT_2"){
            commendInt = commendArray[2]
        }else if(name == "SITUAT_3"){
            commendInt = commendArray[3]
        }else if(name == "SITUAT_4"){
            commendInt = commendArray[4]
        }else if(name == "FAST_1"){
            commendInt = commendArray[5]
        }else if(name == "FAST_2"){
            commendInt = commendArray[6]
        }else if(name == "FAST_3"){
            commendInt = commendArray[7]
        }else if(name == "FAST_4"){
            commendInt = commendArray[8]
        }else if(name == "FAST_5"){
            commendInt = commendArray[9]
        }else if(name == "FAST_6"){
            commendInt = commendArray[10]
        }else if(name == "FAST_7"){
            commendInt = commendArray[11]
        }else if(name == "FAST_8"){
            commendInt = commendArray[12]
        }else if(name == "FAST_9"){
            commendInt = commendArray[13]
        }else if(name == "FAST_0"){
            commendInt = commendArray[0]
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.let {
            val intent = it.intent
            val type = intent.getStringExtra("type")
            title = intent.getStringExtra("display_name")
            key = intent.getStringExtra("key")
            unit_set = intent.getStringExtra("unit_set")
            // unit_set is read as slash-separated parts; only the second part is used, where "1"
            // selects ounce mode.
            val unit = unit_set.split("/")
            LogUtil.i("commend set name is " + intent.getStringExtra("name"))
            setCommend(intent.getStringExtra("name"))
            // A null or empty value leaves the layout's own texts in place and voleumUnit at "",
            // so the volume picker opens in ounce mode.
            if(intent.getStringExtra("value") == null || intent.getStringExtra("value")?.length == 0){

            }else{
                // The stored value is "volume/temp/name"; index 0 is the volume and index 1 is the
                // temperature.
                val values = intent.getStringExtra("value").toString().split("/")
                try {
                    // With fewer than two parts, values[1] throws here, before any view changes,
                    // and the catch block fills in every field instead.
                    requireView().findViewById<TextView>(R.id.common_temp_tv)
                        .text = values[1]
                    requireView().findViewById<TextView>(R.id.temp_set_tv)
                        .text = getText(R.string.tmp)
                    temperatureUnit = ""
                    requireView().findViewById<TextView>(R.id.common_volume_tv)
                        .text = values[0]
                    requireView().findViewById<TextView>(R.id.voleum_set_tv)
                        .text = getText(R.string.volume)
                    // Both branches set voleumUnit the same way, so the unit mode does not depend
                    // on whether the value parsed.
                    voleumUnit = if (unit.getOrNull(1) == "1") "" else "ml"
                } catch (e: Exception){
                    // Fall back to default temperature and volume
                    requireView().findViewById<TextView>(R.id.common_temp_tv)
                        .text = "28"
                    requireView().findViewById<TextView>(R.id.temp_set_tv)
                        .text = getText(R.string.tmp)
                    temperatureUnit = ""
                    requireView().findViewById<TextView>(R.id.common_volume_tv)
                        .text = "250"
                    requireView().findViewById<TextView>(R.id.voleum_set_tv)
                        .text = getText(R.string.volume)
                    voleumUnit = if (unit.getOrNull(1) == "1") "" else "ml"

                }

            }
        }

        setButtonEvent()
    }

    private fun setButtonEvent(){
        requireView().findViewById<LinearLayout>(R.id.common_temperature_layout)
            .setOnClickListener{
                openTemperaturePicker()
            }
        requireView().findViewById<LinearLayout>(R.id.common_volume_layout)
            .setOnClickListener{
                openVolumePicker()
            }
        activity?.let {
            it.findViewById<TextView>(R.id.water_set_confirm_tv)
                .setOnClickListener {
                    // All three inputs are read from the views at click time, so the picker
                    // dialogs must have already written their choices into the TextViews.
                    val customName = requireView().findViewById<EditText>(R.id.customer_et).text.toString()
                    val temp = requireView().findViewById<TextView>(R.id.common_temp_tv).text.toString()
                    val volume = requireView().findViewById<TextView>(R.id.common_volume_tv).text.toString()
                    // For example, volume "250", temp "28" and an empty name field with title
                    // "Tea" give "250/28/Tea".
                    new_value = volume + "/" + temp + "/" + (if (customName == "") {
                        title
                    }else {
                        customName
                    })

                    // connectMode 1 skips Bluetooth and saves through the network only.
                    if(PreferenceMgr.getInstance(thisApp.getInstance()).connectMode == 1){
                        mCommonSetPresenter?.getPropertyUpdate(key, new_value)
                    }else{
                        activity?.let {
                            try {
                                LogUtil.i("set common button")
                                // Only "volume/temp" goes to the device; each character becomes
                                // its ASCII code, so "250/28" yields six payload ints framed as 9
                                // bytes.
                                val valueChars = "$volume/$temp".toCharArray()
                                var payload: IntArray = IntArray(valueChars.size)
                                var index = 0
                                for (ch in valueChars) {
                                    payload[index] = ch.toInt()
                                    index++
                                }
                                // An invalid stored MAC address makes getRemoteDevice throw; that
                                // lands in the catch block below.
                                mDevice = BluetoothUtils.getBluetoothAdapter(it).getRemoteDevice(PreferenceMgr.getInstance(thisApp.getInstance()).macAddress)
                                // Frame: 0xFD, command, payload, 0x7E
                                mSendValue = byteArrayOfInts(0xFD , commendInt , *payload , 0x7E)
                                // autoConnect is false, so this is a direct connection attempt;
                                // the rest of the exchange continues in mBluetoothGattCallback.
                                mBluetoothGatt = mDevice?.connectGatt(it, false, mBluetoothGattCallback)

                            } catch (e: Exception){
                                LogUtil.e(TAG , e.toString())
                                bleFail()
                                // Returning here skips showing the loading dialog, since bleFail
                                // has already reported the error.
                                return@setOnClickListener
                            }
                        }
                    }
                    // Shown for both paths; only the presenter callbacks or bleFail dismiss it.
                    htLoading.setLoadingText("Loading...").show()
                }
        }
    }

    private fun openTemperaturePicker(){
        activity?.let {
            val inflater = LayoutInflater.from(context)
            mDialogView = inflater.inflate(R.layout.picker_number, null)
            val builder : AlertDialog.Builder = AlertDialog.Builder(context)
                .setView(mDialogView)
            mAlertDialog = builder?.show()
            mDialogView.findViewById<TextView>(R.id.number_picker_title_tv)
                .setText(R.string.picker_temperature)
            numberpicker = mDialogView.findViewById(R.id.temp_picker)
            numberpicker?.wrapSelectorWheel = false
            // Temperature choices are 10 to 100 in steps of 1.
            numberpicker?.minValue = 10
            numberpicker?.maxValue = 100
            try {
                numberpicker?.let {
                    // Values below 10 start at 10, and a non-numeric text falls through to the
                    // catch block, which also picks 10.
                    if(requireView().findViewById<TextView>(R.id.common_temp_tv).text.toString().toInt() < 10){
                        numberpicker!!.value = 10
                    }else {
                        numberpicker!!.value = requireView().findViewById<TextView>(R.id.common_temp_tv).text.toString().toInt()
                    }
                }
            } catch (e: Exception){
                numberpicker?.value = 10
            }
            // Each scroll writes straight into the temperature TextView, so Cancel below only
            // dismisses and keeps the last scrolled value.
            numberpicker?.setOnValueChangedListener { picker, i, newVal ->
                requireView().findViewById<TextView>(R.id.common_temp_tv).text = newVal.toString()
            }
            mDialogView.findViewById<TextView>(R.id.confirm_tv)
                .setOnClickListener {
                    mAlertDialog?.dismiss()
                }
            mDialogView.findViewById<TextView>(R.id.cancel_tv)
                .setOnClickListener {
                    mAlertDialog?.dismiss()
                }
        }

    }

    private fun openVolumePicker(){
        activity?.let {
            var step: Int
            var end: Int
            var start: Int
            // In ounce mode the bounds come from converting 100 ml and 500 ml, in steps of 1 oz;
            // in ml mode they are 100 to 500 in steps of 5.
            if(voleumUnit == ""){
                start = UnitUtil.volumeMltoOz("100").toInt()
                end = UnitUtil.volumeMltoOz("500").toInt()
                step = 1
            }else{
                start = 100
                end = 500
                step = 5
            }
            // Sized to the number of steps; for ml mode (500 - 100) / 5 + 1 = 81 labels.
            val volumeList = arrayOfNulls<String>((end - start) / step + 1)
            var count = 0
            for (i in start..end step step) {
                volumeList[count] = i.toString()
                LogUtil.i("$count, setp value is $i")
                count++
            }

            val inflater = LayoutInflater.from(context)
            mDialogView = inflater.inflate(R.layout.picker_number, null)
            val builder : AlertDialog.Builder = AlertDialog.Builder(context)
                .setView(mDialogView)
            mAlertDialog = builder?.show()
            mDialogView.findViewById<TextView>(R.id.number_picker_title_tv)
                .setText(R.string.picker_volume)
            numberpicker = mDialogView.findViewById(R.id.temp_picker)
            numberpicker?.wrapSelectorWheel = false
            // The picker works on indices 0..max and shows these labels, so each mode's index must
            // map back to a volume itself.
            numberpicker?.displayedValues = volumeList
            if(voleumUnit == ""){
                numberpicker?.minValue = 0
                numberpicker?.maxValue = 13
                numberpicker?.let {
                    // In ounce mode the index is the ounce value minus 3, and the change handler
                    // adds 3 back before converting to ml.
                    it.value = UnitUtil.volumeMltoOz(requireView().findViewById<TextView>(R.id.common_volume_tv).text.toString()).toInt() - 3
                }
            }else {
                numberpicker?.minValue = 0
                numberpicker?.maxValue = 80
                numberpicker?.let {
                    // In ml mode index = (ml - 100) / 5; for example 250 ml gives index 30.
                    it.value = (requireView().findViewById<TextView>(R.id.common_volume_tv).text.toString().toInt() - 100) / 5
                }
            }
            numberpicker?.setOnValueChangedListener { _, _, newVal ->
                if(voleumUnit == ""){
                    // The volume TextView always holds millilitres: ounce picks are converted
                    // back, and index 30 in ml mode becomes 30 * 5 + 100 = 250.
                    requireView().findViewById<TextView>(R.id.common_volume_tv).text = UnitUtil.volumeOztoMl((newVal + 3).toString())
                }else {
                    requireView().findViewById<TextView>(R.id.common_volume_tv).text = (newVal * 5 + 100).toString()
                }
            }
            mDialogView.findViewById<TextView>(R.id.confirm_tv)
                .setOnClickListener {
                    mAlertDialog?.dismiss()
                }
            mDialogView.findViewById<TextView>(R.id.cancel_tv)
                .setOnClickListener {
                    mAlertDialog?.dismiss()
                }
        }
    }
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Attaching to a host that does not implement OnFragmentInteractionListener throws
     * immediately.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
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


    companion object {
        /**
         * The setter is private, so only this class can change the log tag.
         */
        var TAG: String = "CommonSetFragment"
            private set

        fun newInstance(): CommonSetFragment {
            val fragment = CommonSetFragment()
            return fragment
        }
    }

    /**
     * Each Int keeps only its low 8 bits, so 0xFD becomes the signed byte -3 and 0x81 becomes
     * -127.
     */
    fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

    /**
     * The callbacks run as a chain: connect, discover services, enable notifications, write the
     * frame after the descriptor write, then handle the reply.
     */
    val mBluetoothGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        /**
         * 连接状态发生变化回调
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            // Service discovery starts only after the link is up; it leads to
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.i("HERE", "Connected to GATT server.")
                // Attempts to discover services after successful connection.
                gatt?.discoverServices()
            }


            // Closing on disconnect releases the GATT client after either a reply or a failure.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //断开后关闭gatt
                if (gatt != null) {
                    gatt.close()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            //开启通知
            if (gatt == null) {
                return
            }

            //通知的服务
            val service = gatt.getService(BluetoothUtils.UUID_0)
            //通知的特征
            val characteristic = service?.getCharacteristic(BluetoothUtils.UUID_1)
            //描述符
            val descriptor = characteristic?.getDescriptor(BluetoothUtils.UUID_2)
            // Without the notification descriptor no reply could arrive, so the link is dropped
            // and the failure reported.
            if (descriptor == null) {
                LogUtil.e("descriptor == null")
                //断开连接
                gatt.disconnect()
                bleFail()
                return
            }
            //设置通知打开
            var result = gatt.setCharacteristicNotification(characteristic, true)
            if (!result) {
                LogUtil.e("")
            }
            //设置描述符
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            // Writing the descriptor triggers onDescriptorWrite, which is where the command frame
            // is sent.
            result = gatt.writeDescriptor(descriptor)
            if (!result) {
                LogUtil.e("")
            }

        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // The command is written to a different service and characteristic than the one used
            // for notifications.
            val characteristic =
                gatt?.getService(BluetoothUtils.UUID_SERVICE_CHANNEL)?.getCharacteristic(
                    BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL
                )
            if (characteristic == null) {
                LogUtil.e("characteristic disconnect")
                gatt?.disconnect()
                bleFail()
                return
            }
            // Sends the frame built on the confirm click.
            characteristic.setValue(mSendValue)
            gatt?.writeCharacteristic(characteristic).let {
                if (it == false) {
                    LogUtil.e("writeCharacteristic disconnect")
                    gatt?.disconnect()
                    bleFail()
                    return
                }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // Only logs the written bytes whose value is positive; the device's answer is handled
            // in onCharacteristicChanged.
            var text = StringBuilder()
            characteristic?.value?.let {
                it.filter { it > 0 }
                    .forEach {
                        text.append(String.format("" , it))
                    }
            }

            LogUtil.i(text.toString())
        }

        /**
         * characteristic 值改变回调
         * @param gatt
         * @param characteristic
         */
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            LogUtil.e("onCharacteristicChanged")
            var repsonseContent = StringBuilder()
            var responseStr:String =""
            characteristic?.value?.let {
                it.forEach {
                    // A negative byte sign-extends to eight hex digits and is dropped from
                    // responseStr, so only bytes 0x00 to 0x7F are kept, each as two digits, for
                    // example 0x6E becomes "6e".
                    if( Integer.toHexString(it.toInt()).length <= 2 && Integer.toHexString(it.toInt()) !="")
                    responseStr += String.format("%02x", it)
                    repsonseContent.append(Integer.toHexString(it.toInt()))
                }
            }
            LogUtil.e(TAG, "responseStr: "+responseStr)
            LogUtil.e(TAG, "text: "+hexToAscii(responseStr))
            // The link is dropped as soon as a reply arrives, which leads to gatt.close in
            // onConnectionStateChange.
            gatt?.disconnect()
            var ack = hexToAscii(responseStr)
            // The reply is lowercased and stripped of spaces and control characters; "NACK\r\n"
            // counts as a refusal, and any other reply, even an empty one, goes on to save through
            // the presenter.
            if(ack.toLowerCase().trim { it <= ' ' } != "nack"){
                mCommonSetPresenter?.getPropertyUpdate(key, new_value)
            }else{
                bleFail()
            }
        }


        // 从十六进制到ASCII
        private fun hexToAscii(hexStr: String): String {
            // Reads two hex digits at a time and appends the matching character; responseStr
            // always has an even length because each kept byte adds exactly two digits.
            var hex = hexStr
            val output = StringBuilder("")
            var i = 0
            while (i < hex.length) {
                val str = hex.substring(i, i + 2)
                output.append(str.toInt(16).toChar())
                i += 2
            }
            return output.toString()
        }

    }




}
