/*
 * Lets the user pick a light level with a seek bar and sends it either to the server or to a
 * Bluetooth device over GATT. onViewCreated shows the loading view and asks PropertiesPresenter
 * for all properties. getDevicePropertiesAllSuccess then takes the LIGHT_SET entry's key and value
 * and moves the seek bar, which keeps new_value in step. On confirm, connect mode 1 goes straight
 * to CommonSetPresenter. Any other mode builds a frame in mSendValue and opens a GATT connection,
 * whose callbacks step through service discovery, the descriptor write, the characteristic write
 * and the device's reply, and report an "ACK" to the server. key, new_value and mSendValue are
 * shared by the click handler and the callbacks, and must be set before the connection starts.
 */
package com.wd.wd_one_release.fragment

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.DeviceSetActivity
import com.wd.wd_one_release.LoginActivity
import com.wd.wd_one_release.R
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
 * A simple [Fragment] subclass.
 * Use the [SetLightFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SetLightFragment : Fragment(), IPropertiesDataView, ICommonSetDataView {
    private var mPropertiesPresenter: PropertiesPresenter? = null
    private var mCommonSetPresenter : CommonSetPresenter? = null
    lateinit var htLoading : HTLoading
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Key of the last loaded property whose name contains LIGHT_SET. It stays empty until
     * properties load and is sent with the value on both update paths.
     */
    var key = ""
    /**
     * The seek bar progress as a decimal string, e.g. "40". It is written on every progress
     * change, including the programmatic one made when properties load.
     */
    var new_value = ""
    private var mDevice : BluetoothDevice? = null
    private var mBluetoothGatt : BluetoothGatt?= null
    /**
     * Frame built on each confirm click and read later by onDescriptorWrite when it writes the
     * command characteristic.
     */
    private var mSendValue : ByteArray ?= null

    companion object {
        val TAG = "SetLightFragment"
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment SetLightFragment.
         */
        fun newInstance() =
            SetLightFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPropertiesPresenter = PropertiesPresenter(this)
        mCommonSetPresenter = CommonSetPresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_set_light, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loading view stays up until a presenter callback dismisses it. The properties
        // request is only made when a device id is stored.
        htLoading.setLoadingText("Loading...").show()
        PreferenceMgr.getInstance(thisApp.getInstance()).getDeviceId()?.let { mPropertiesPresenter?.getPropertiesAll(id = it) }
        setEvent()
    }

    private fun setEvent() {
       requireView().findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
           SeekBar.OnSeekBarChangeListener {
           override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
               // Progress 40 shows "40 %" and sets new_value to "40". fromUser is not checked, so
               // programmatic changes update new_value too.
               requireView().findViewById<TextView>(R.id.light_number_tv).text = "$progress %"
               new_value = progress.toString()
           }

           override fun onStartTrackingTouch(seekBar: SeekBar?) {
           }

           override fun onStopTrackingTouch(seekBar: SeekBar?) {
           }

       })
        // The confirm view belongs to the host activity's layout, so it is looked up through the
        // activity, not this fragment's view.
        activity?.findViewById<TextView>(R.id.check_set_tv)?.setOnClickListener {
            activity?.runOnUiThread {
                htLoading.setLoadingText("Loading...").show()
            }
            // Mode 1 sends the value to the server at once. Every other mode goes through the
            // Bluetooth device first, and the server is only told after the device answers.
            if (PreferenceMgr.getInstance(thisApp.getInstance()).getConnectMode() == 1) {
                mCommonSetPresenter?.getPropertyUpdate(key = key, value = new_value)
            } else {

                activity?.let { activity ->
                    try {
                        LogUtil.i("set light button")
                        // Each character becomes its character code. For "40", digitCodes is [52,
                        // 48], so the frame below is FD 90 34 30 7E.
                        val digitCodes = new_value.toCharArray().map { it.toInt() }.toIntArray()

                        // Resolves the device from the saved MAC address. getRemoteDevice throws
                        // for a malformed address, and the catch below logs it.
                        mDevice = BluetoothUtils.getBluetoothAdapter(activity).getRemoteDevice(PreferenceMgr.getInstance(thisApp.getInstance()).getMacAddress())
                        // Frame: 0xFD 0x90, the value as ASCII characters, then 0x7E
                        mSendValue = byteArrayOfInts(253, 0x90, *digitCodes, 126)
                        LogUtil.i("send value is {$mSendValue}")
                        // autoConnect is false, so this is a direct connection. Each click opens a
                        // new connection and replaces mBluetoothGatt, and onConnectionStateChange
                        // starts the callback chain.
                        mBluetoothGatt = mDevice?.connectGatt(activity, false, mBluetoothGattCallback)
                    } catch (e: Exception) {
                        // After an exception no connection is made, and the loading view shown
                        // above stays visible.
                        LogUtil.e("$e")
                    }
                }
            }
        }
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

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

    override fun getDevicePropertiesSuccess(
        data_SITUAT: MutableList<PropertieListInfo>,
        data_FAST: MutableList<PropertieListInfo>,
        unitSet: String,
        direct_set: PropertieListInfo
    ) {
        TODO("not implemented")
    }

    override fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>) {
        // level defaults to 0 when no property matches, and key then keeps its earlier value.
        var level = 0
        for (i in 0 until items.size) {
            if(items[i].property.name.contains("LIGHT_SET")) {
                level = try {
                    // The last matching item wins. A value that does not parse as an integer, such
                    // as "abc", gives 0, while "75" gives 75.
                    items[i].property.value.toInt()
                } catch (_: Exception) {
                    0
                }
                key = items[i].property.key
            }
        }
        // The presenter may call back off the main thread, so the views are updated on the UI
        // thread.
        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.light_number_tv).text = "$level %"
            requireView().findViewById<SeekBar>(R.id.seekBar).progress = level
            htLoading.dismiss()
        }
    }

    override fun getDevicePropertiesAllFail() {
        TODO("not implemented")
    }

    override fun getDeviceTokenFail() {
        activity?.let { activity ->
            Log.e(HomeFragment.TAG, "token fail")
            // Clears stored preferences, so the user must log in again. The host activity is then
            // closed.
            PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            activity.finish()
           this@SetLightFragment.activity?.runOnUiThread {
                htLoading.dismiss()

            }
        }
    }

    override fun getNetworkError() {
        activity?.let { activity ->
            activity.runOnUiThread {
                htLoading.dismiss()
                // Shown as a long toast after the loading view is dismissed.
                Toast.makeText(context,"目前行動裝置連線已斷開，請確認網路連線狀態",Toast.LENGTH_LONG).show()

            }
        }
    }

    override fun getPropertyUpdateFail() {
        TODO("not implemented")
    }

    override fun getPropertyUpdateSuccess() {
        activity?.runOnUiThread {
            // Closes the host only when it is a DeviceSetActivity; other hosts stay open.
            htLoading.dismiss()
            (activity as? DeviceSetActivity)?.finish()
        }
    }


    /**
     * toByte keeps the low eight bits, so 253 becomes -3, stored as 0xFD.
     */
    fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

    /**
     * This interface may be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    // Decodes a string of two-digit hex pairs into ASCII characters
    private fun hexToAscii(hexStr: String): String {
        val output = StringBuilder("")
        var i = 0
        while (i < hexStr.length) {
            // Reads two characters at a time, so the input must have even length. With an odd
            // length, substring throws on the last pair.
            val str = hexStr.substring(i, i + 2)
            output.append(str.toInt(16).toChar())
            i += 2
        }
        return output.toString()
    }

    /**
     * Callbacks run in this order: connection, service discovery, descriptor write, characteristic
     * write, then notification. Each later step depends on the previous step succeeding.
     */
    val mBluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            //連線狀態改變，這是判斷連線成功與否的入口
            if (newState === BluetoothProfile.STATE_CONNECTED) { //連線成功
                LogUtil.i("HERE","Connected to GATT server.")
                // Service discovery continues in onServicesDiscovered.
                gatt?.discoverServices() //啟動服務發現
            }
            if (newState === BluetoothProfile.STATE_DISCONNECTED) {
                // Each path that ends the exchange calls disconnect, and closing here then
                // releases the GATT client.
                gatt?.close()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) { //服務發現
            super.onServicesDiscovered(gatt, status)
            if (gatt == null){return}
            // This characteristic carries the device's replies as notifications. Commands are
            // written to a different service and characteristic in onDescriptorWrite.
            var characteristic =
                gatt.getService(BluetoothUtils.UUID_0)?.getCharacteristic(
                    BluetoothUtils.UUID_1
                )
            //接收服務的描述者
            val descriptor = characteristic?.getDescriptor(BluetoothUtils.UUID_2)
            if (descriptor == null) {
                LogUtil.e("descriptor == null")
                // Ends the connection when the service, its characteristic or the notification
                // descriptor is absent, so no command is sent.
                gatt.disconnect() //在得不到所需藍芽服務時斷開連線
                activity?.runOnUiThread { htLoading.dismiss() }
                return
            }
            //啟動接收服務的通知
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                // A failure here is only logged, and the descriptor write still goes ahead.
                LogUtil.e("打開失敗")
                // 如果没有启动成功则启动失败，暂时不用做任何操作
            }
            //描述信息设置为启动通知
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // writeDescriptor returns false when the write cannot be started. No onDescriptorWrite
            // follows in that case, so the connection is ended here.
            if (!gatt.writeDescriptor(descriptor)) {
                LogUtil.e("寫入失敗")
                gatt.disconnect()
                activity?.runOnUiThread { htLoading.dismiss() }
            }
        }

        //寫下發服務信息
        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            // The command is sent only after the notification descriptor is written, so the
            // device's reply can be received. The write status is not checked.
            super.onDescriptorWrite(gatt, descriptor, status)
            var characteristic: BluetoothGattCharacteristic? = null
            val service: BluetoothGattService? = gatt?.getService(BluetoothUtils.UUID_SERVICE_CHANNEL)
            if (service != null) {
                characteristic = service.getCharacteristic(BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL)
            }
            //組裝好下發給硬體的數據 --下發命令到藍芽硬體
            if (characteristic == null) {
                LogUtil.e("characteristic disconnect")
                gatt?.disconnect()
                return
            }
            characteristic.value = mSendValue
            // gatt cannot be null here, because a non-null characteristic came from its service.
            if (!gatt!!.writeCharacteristic(characteristic)) {
                LogUtil.e("writeCharacteristic disconnect")
                gatt.disconnect()
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            // Logs the written bytes as characters. Only bytes 1 to 0x7F are kept, so FD 90 34 30
            // 7E logs "40~".
            super.onCharacteristicWrite(gatt, characteristic, status)
            val builder = StringBuilder()
            if (characteristic != null) {
                val array = characteristic.value
                if (array != null) {
                    val listBytes =
                        ArrayList< Byte>()
                    for (b in array) {
                        if (b > 0) {
                            listBytes.add(b)
                        }
                    }

                    for (b in listBytes) {
                        builder.append(
                            String.format(
                                "%c",
                                b
                            )
                        )
                    }
                }
            }
            LogUtil.i(builder.toString())
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Handles the device's reply to the command. Only this reply decides whether the
            // server is updated.
            LogUtil.e("onCharacteristicChanged")
            val sb = StringBuilder()
            var responseStr = ""
            if (characteristic != null) {
                val array = characteristic.value
                if (array != null) {
                    for (b in array) {
                        // Keeps only bytes 0x00 to 0x7F other than 0x7E, because a byte of 0x80 or
                        // more sign-extends to eight hex digits. For example, FD 90 41 43 4B 7E
                        // gives responseStr "41434b", which decodes to "ACK"; 0x0a goes in as "0a".
                        if (Integer.toHexString(b.toInt()).length <= 2 && Integer.toHexString(b.toInt()) != "7e"){
                            responseStr += String.format("%02x", b)
                        }
                        sb.append(Integer.toHexString(b.toInt()))
                    }
                }
            }

            LogUtil.e("responseStr: $responseStr")
            LogUtil.e("text: " + hexToAscii(responseStr))
            // One command and reply per connection. The disconnect leads to close in
            // onConnectionStateChange.
            gatt?.disconnect()
            // In Bluetooth mode the server is only told of the new value once the device answers
            // "ACK". Any other reply leaves the server value unchanged and closes the loading view.
            if (hexToAscii(responseStr) == "ACK"){
                mCommonSetPresenter?.getPropertyUpdate(key = key, value = new_value)
            } else {
                activity?.runOnUiThread {
                    htLoading.dismiss()
                }
            }
        }


    }
}
