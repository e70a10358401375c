/*
 * Lets the user pick one of four voice options, "0" to "3", and applies the choice through
 * CommonSetPresenter. When the saved connect mode is 2, it first sends the choice to the device
 * over Bluetooth LE. The starting selection and the property key come from the host activity's
 * intent, and every row and radio button sets type and funnels into setVoice. The Bluetooth path
 * is a chain of GATT callbacks: connect, discover services, enable notifications, write the
 * four-byte frame held in mSendValue, then read the device's reply. A reply other than "nack"
 * forwards the same key and type to the presenter, whose success or network-error callback hides
 * the loader.
 */
package com.wd.wd_one_release.fragment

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
import android.widget.LinearLayout
import android.widget.RadioButton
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

class SetVoiceFragment : Fragment(), ICommonSetDataView {

    /**
     * Set only when the host context implements OnFragmentInteractionListener, and cleared on
     * detach.
     */
    private var listener: OnFragmentInteractionListener? = null

    private var mCommonSetPresenter: CommonSetPresenter? = null
    /**
     * Property key read from the intent extra "id" and passed with type on every presenter update.
     */
    private var beepFlagKey = ""
    private var value: String = ""
    lateinit var htLoading : HTLoading
    /**
     * Current choice, "0" to "3", written by each click handler before setVoice. It is used both
     * for the Bluetooth frame and for the presenter call.
     */
    var type  = ""
    /**
     * Built in setVoice before connectGatt and read later in onDescriptorWrite, so the frame
     * written is the one for the latest click.
     */
    private var mSendValue: ByteArray? = null
    private var mBluetoothGatt: BluetoothGatt? = null
    private var mDevice: BluetoothDevice? = null

    /**
     * Presenter callbacks may arrive off the main thread, so the loader and toast are posted to
     * the UI thread.
     */
    override fun getNetworkError() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(
                context, "目前行動裝置連線已斷開，請確認網路連線狀態",
                Toast.LENGTH_LONG
            )
                .show()
        }
    }

    override fun getPropertyUpdateSuccess() {
        activity?.runOnUiThread {
            htLoading.dismiss()
        }
    }

    override fun getPropertyUpdateFail() {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCommonSetPresenter =
            CommonSetPresenter(
                this
            )
        context?.let {
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_set_voice, container, false)
    }
    /**
     * The intent extras are read here rather than in newInstance, which passes no arguments.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            it.intent.apply {
                // value and beepFlagKey are non-null Strings, so the launching intent must carry
                // both "value" and "id". A value outside "0".."3" leaves every button unchecked.
                value = getStringExtra("value")
                beepFlagKey= getStringExtra("id")
                when(value){
                    "0"->requireView().findViewById<RadioButton>(R.id.radioButton2).isChecked = true
                    "1"->requireView().findViewById<RadioButton>(R.id.radioButton3).isChecked = true
                    "2"->requireView().findViewById<RadioButton>(R.id.radioButton4).isChecked = true
                    "3"->requireView().findViewById<RadioButton>(R.id.radioButton5).isChecked = true
                }
            }
        }
        setEvent()
    }
    /**
     * Each option is wired twice, on its row layout and on its radio button. Both paths clear all
     * four buttons first, so only one stays checked.
     */
    private fun setEvent(){
        requireView().findViewById<LinearLayout>(R.id.voice_1_layout).setOnClickListener {
            clearRadio()
            requireView().findViewById<RadioButton>(R.id.radioButton2).isChecked = true
            type = "0"
            setVoice()
        }
        requireView().findViewById<RadioButton>(R.id.radioButton2).setOnClickListener {
            clearRadio()
            requireView().findViewById<RadioButton>(R.id.radioButton2).isChecked = true
            type = "0"
            setVoice()
        }

        requireView().findViewById<LinearLayout>(R.id.voice_2_layout).setOnClickListener {
            clearRadio()
            requireView().findViewById<RadioButton>(R.id.radioButton3).isChecked = true
            type = "1"
            setVoice()
        }
        requireView().findViewById<RadioButton>(R.id.radioButton3).setOnClickListener {
            clearRadio()
            requireView().findViewById<RadioButton>(R.id.radioButton3).isChecked = true
            type = "1"
            setVoice()
        }

        requireView().findViewById<LinearLayout>(R.id.voice_3_layout).setOnClickListener {
            clearRadio()
            requireView().findViewById<RadioButton>(R.id.radioButton4).isChecked = true
            type = "2"
            setVoice()
        }
        requireView().findViewById<RadioButton>(R.id.radioButton4).setOnClickListener {
            clearRadio()
            requireView().findViewById<RadioButton>(R.id.radioButton4).isChecked = true
            type = "2"
            setVoice()
        }

        requireView().findViewById<LinearLayout>(R.id.voice_4_layout).setOnClickListener {
            clearRadio()
            requireView().findViewById<RadioButton>(R.id.radioButton5).isChecked = true
            type = "3"
            setVoice()
        }
        requireView().findViewById<RadioButton>(R.id.radioButton5).setOnClickListener {
            clearRadio()
            requireView().findViewById<RadioButton>(R.id.radioButton5).isChecked = true
            type = "3"
            setVoice()
        }
    }
    /**
     * Shows the loader, then picks the Bluetooth path or the direct presenter path. Either path
     * ends with the loader hidden by a callback or by an error branch.
     */
    fun setVoice(){
        activity?.runOnUiThread {
            htLoading.setLoadingText("Loading...")
                .show()
        }
        if (PreferenceMgr.getInstance(thisApp.getInstance()).connectMode == 2) {
            activity?.let {
                try {
                    mDevice =
                        BluetoothUtils.getBluetoothAdapter(it).getRemoteDevice(
                            PreferenceMgr.getInstance(
                                thisApp.getInstance()
                            )
                                .macAddress)
                    // An empty type would throw at the index below and land in the catch block,
                    // which hides the loader.
                    val typeChars = type.toCharArray()

                    LogUtil.i("type char is ${typeChars[0].toInt()}")
                    // The third byte is the character code of the digit, so type "2" (code 50,
                    // 0x32) gives the frame fd 7a 32 7e.
                    mSendValue = byteArrayOfInts(
                        0xfd,
                        0x7a,
                        typeChars[0].toInt(),
                        0x7e
                    )
                    // autoConnect is false, so this is a direct connect attempt, and the rest of
                    // the exchange continues in mBluetoothGattCallback.
                    mBluetoothGatt =
                        mDevice?.connectGatt(it, false, mBluetoothGattCallback)
                } catch (ex: Exception) {
                    LogUtil.e(ex.toString())
                    it.runOnUiThread { htLoading.dismiss() }
                }
            }
        }else {
            mCommonSetPresenter?.getPropertyUpdate(beepFlagKey, type)
        }
    }
    /**
     * Unchecks all four buttons so that the handler can check exactly one afterwards.
     */
    private fun clearRadio(){
        requireView().findViewById<RadioButton>(R.id.radioButton2).isChecked = false
        requireView().findViewById<RadioButton>(R.id.radioButton3).isChecked = false
        requireView().findViewById<RadioButton>(R.id.radioButton4).isChecked = false
        requireView().findViewById<RadioButton>(R.id.radioButton5).isChecked = false
    }
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * A host that does not implement the listener is ignored, and onButtonPressed then does
     * nothing.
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
     * Implemented by a host activity that wants to receive interaction
     * events from this fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * toByte keeps the low eight bits, so 0xfd is stored as the signed byte -3.
     */
    fun byteArrayOfInts(vararg ints: Int): ByteArray = ByteArray(ints.size) { pos -> ints[pos].toByte() }

    // 以下为蓝牙操作区
    val mBluetoothGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        // Callbacks run on a Bluetooth binder thread, which is why every UI change below goes
        // through runOnUiThread.
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.i("HERE", "Connected to GATT server.")
                // Attempts to discover services after successful connection.
                gatt?.discoverServices()
            }
            // Each disconnect() call in this callback leads here, where the client is closed and
            // its resources released.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt != null) {
                gatt.close()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (gatt == null) {
                return
            }
            // The safe-call chain makes a missing service, characteristic or descriptor all end in
            // the null check below.
            val services = gatt.getService(BluetoothUtils.UUID_0)
            val characteristic = services?.getCharacteristic(BluetoothUtils.UUID_1)

            val descriptor = characteristic?.getDescriptor(BluetoothUtils.UUID_2)
            if (descriptor == null) {
                LogUtil.e("descriptor == null")
                gatt.disconnect()
                activity?.runOnUiThread { htLoading.dismiss() }
                return
            }
            // A failure here is only logged, and the descriptor write below still goes ahead.
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                LogUtil.e("打开失败")
            }
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Enabling notifications needs this descriptor write. Its completion in
            // onDescriptorWrite triggers the frame write.
            if (!gatt.writeDescriptor(descriptor)) {
                LogUtil.e("写入失败")
                gatt.disconnect()
                activity?.runOnUiThread { htLoading.dismiss() }
            }
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // The frame goes to the channel characteristic, not the one whose notifications were
            // just enabled.
            val characteristic =
                gatt?.getService(BluetoothUtils.UUID_SERVICE_CHANNEL)?.getCharacteristic(
                    BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL
                )
            if (characteristic == null) {
                LogUtil.e("characteristic disconnect")
                gatt?.disconnect()
                return
            }
            characteristic.value = mSendValue
            // gatt is non-null here since the characteristic was found through it
            if (!gatt!!.writeCharacteristic(characteristic)) {
                LogUtil.e(
                    "writeCharacteristic disconnect"
                )
                gatt.disconnect()
            }
        }

        // Logs the written value as text, keeping only bytes from 1 to 127, so zero and bytes of
        // 0x80 or more are dropped.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            val sb = StringBuilder()
            characteristic?.value?.apply {
                val bs = filter {
                    it > 0
                }
                for (b in bs) {
                    //如果是可见字符
                    sb.append(String.format("%c", b))
                }
            }
            LogUtil.i(sb.toString())
        }

        // The device's reply arrives here as a notification, and the connection is closed whatever
        // it says.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            LogUtil.e("onCharacteristicChanged")
            val response = StringBuilder()
            val sb_str = StringBuilder()
            var responseStr = ""

            characteristic?.value?.apply {
                this.forEach {

                    // For a negative byte, toHexString gives eight digits (0xfd gives "fffffffd"),
                    // so the length check drops bytes of 0x80 or more. 0x7e is skipped as the
                    // frame end. Kept bytes go in as two digits, so 0x0a gives "0a".
                    val hexStr = Integer.toHexString(it.toInt())//转16进制 需要判断是否只有两位
                    if (hexStr.length <= 2 && hexStr != "7e") {
                        responseStr += String.format("%02x", it)
                    }
                    sb_str.append(Integer.toHexString(it.toInt()))
                }
            }
            LogUtil.e("responseStr: $responseStr")
            LogUtil.e("text: ${hexToAscii(responseStr)}")

            LogUtil.e("result: ${hexToAscii(responseStr).toLowerCase() != "nack"}")
            gatt?.disconnect()
            // The comparison ignores case. Any other reply, including an empty one, counts as
            // accepted and goes on to the presenter.
            if (hexToAscii(responseStr).toLowerCase() != "nack") {
                mCommonSetPresenter?.getPropertyUpdate(beepFlagKey, type)
            } else {
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        htLoading.dismiss()
                    }

                })
            }
        }
    }

    /**
     * Reads the string two hex digits at a time as character codes, so "6e61636b" gives "nack". An
     * odd-length input would throw on the last substring, but responseStr always has an even
     * length.
     */
    fun hexToAscii(hexStr: String): String {
        val output = StringBuilder("")
        var i = 0
        while (i < hexStr.length) {
            val str = hexStr.substring(i, i + 2)
            output.append(Integer.parseInt(str, 16).toChar())
            i += 2
        }
        return output.toString()
    }
    companion object {
        val TAG = SetVoiceFragment::class.java.simpleName
        /**
         * Returns a fragment with no arguments, because the setup values come from the activity's
         * intent in onViewCreated.
         */
        fun newInstance(): SetVoiceFragment {
            return SetVoiceFragment()
        }
    }
}
