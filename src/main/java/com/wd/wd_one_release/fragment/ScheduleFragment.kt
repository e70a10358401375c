/*
 * Shows a device's schedule list and lets the user open, add or delete entries. The list comes
 * from SchedulePresenter as one comma-separated string of rows, each shaped "name/days#times". A
 * delete rebuilds that string without the row and saves it either through CommonSetPresenter or,
 * in Bluetooth mode, by sending it over GATT first and calling the same update only when the
 * device's reply is not "nack". A successful update reloads the list. The fields key, finalData,
 * scheduleProperty and mSendValue carry state from the click handlers into the GATT callback, so
 * they must be set before connectGatt is called.
 */
package com.wd.wd_one_release.fragment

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
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.R
import com.wd.wd_one_release.ScheduleActivity
import com.wd.wd_one_release.adapter.ScheduleAdapter
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.CommonSetPresenter
import com.wd.wd_one_release.presenter.ICommonSetDataView
import com.wd.wd_one_release.presenter.IScheduleDataView
import com.wd.wd_one_release.presenter.SchedulePresenter
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

import java.util.ArrayList
import java.util.UUID

class ScheduleFragment : Fragment(), IScheduleDataView, ScheduleAdapter.OnItemClickListener, ICommonSetDataView{

    private lateinit var mRecyclerView: RecyclerView
    private var mSchedulePresenter: SchedulePresenter? = null
    private var mCommonSetPresenter: CommonSetPresenter? = null
    lateinit var htLoading: HTLoading
    lateinit var mDialogView: View
    var mAlertDialog: AlertDialog? = null
    /**
     * Assigned only when the loaded value contains '#', and onClickDeleteItem reads it, so a
     * delete is only possible after such a load.
     */
    lateinit var scheduleProperty: PropertieListInfo
    private var listener: OnFragmentInteractionListener? = null

    private var mBluetoothGatt: BluetoothGatt? = null
    private var mDevice: BluetoothDevice? = null
    /**
     * Framed command built in onClickDeleteItem and written by onDescriptorWrite once the
     * connection is ready.
     */
    private var mSendValue: ByteArray? = null

    /**
     * The comma-joined list left after a delete; both the network path and the Bluetooth reply
     * handler send it with key.
     */
    private var finalData : String = ""

    /**UUID_SERVICE_CHANNEL*/
    private val UUID_SERVICE_CHANNEL = BluetoothUtils.UUID_SERVICE_CHANNEL

    /**UUID_CHARACTERISTIC_CHANNEL*/
    private val UUID_CHARACTERISTIC_CHANNEL = BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL

    //notification 角色 channel..
    /**UUID_0*/
    private val UUID_0 = BluetoothUtils.UUID_0

    /**UUID_1*/
    private val UUID_1 = BluetoothUtils.UUID_1

    /**UUID_2*/
    private val UUID_2 = BluetoothUtils.UUID_2

    private var testData: String = ""

    /**
     * Property key from the last non-empty schedule load, used as the target of getPropertyUpdate.
     */
    var key = ""


    override fun getNetworkError() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context,"目前行動裝置連線已斷開，請確認網路連線狀態",Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called after a save succeeds; fetching again makes the list show the stored value rather
     * than the local edit.
     */
    override fun getPropertyUpdateSuccess() {
        activity?.runOnUiThread {
            var deviceId = PreferenceMgr.getInstance(thisApp.getInstance()).deviceId
            if (deviceId != null) {
                mSchedulePresenter?.getScheduleData(deviceId)
            }
        }
    }

    override fun getPropertyUpdateFail() {
        TODO("not implemented")
    }

    /**
     * The item must contain '#' and a '/' before it, or the indexing below throws; for example
     * "Wake/135#07:30" gives name "Wake", days "135" and times "07:30".
     */
    override fun onClickItem(context: Context, item: String, position: Int) {
        val scheduleActivity = (activity as? ScheduleActivity)
        val nameAndDays = item.split('#')[0].split('/')
        val times = item.split('#')[1]

        scheduleActivity?.setScheduleTimeString(times)
        scheduleActivity?.setScheduleDateString(nameAndDays[1])
        scheduleActivity?.setScheduleNameString(nameAndDays[0])
        scheduleActivity?.setScheduleFullString(item)
        scheduleActivity?.setSchedulePosition(position)

        scheduleActivity?.onReplaceFragment(ScheduleSetFragment.TAG)
    }

    override fun onClickDeleteItem(context: Context, item: String, position: Int) {
        LogUtil.e(TAG, "schedule delete click")
        activity?.runOnUiThread {
            var remaining = ArrayList<String>()

            // Every row equal to item is dropped, so duplicates all go: deleting "a#1" from
            // "a#1,b#2,a#1" leaves "b#2".
            var rows = scheduleProperty.property.value.split(",")

            for (i in rows.indices) {
                if(scheduleProperty.property.value.split(",")[i] != item){
                    remaining?.add(scheduleProperty.property.value.split(",")[i])
                }
            }

            LogUtil.e(remaining!!.joinToString(","))

            htLoading.setLoadingText("Loading...").show()

            finalData = remaining!!.joinToString(",")

            // Mode 1 saves over the network directly; any other mode goes through the Bluetooth
            // exchange in mBluetoothGattCallback.
            if(PreferenceMgr.getInstance(thisApp.getInstance()).connectMode == 1){
                mCommonSetPresenter?.getPropertyUpdate(key ,finalData)
            }else {


                activity?.let { activity ->
                    try {
                        LogUtil.i("set common button")

                        // getRemoteDevice throws on a malformed MAC address; the catch below then
                        // removes the loading dialog.
                        mDevice = BluetoothUtils.getBluetoothAdapter(activity).getRemoteDevice(PreferenceMgr.getInstance(thisApp.getInstance()).macAddress)
                        // The payload bytes of finalData are wrapped between two fixed header
                        // bytes and three fixed trailer bytes.
                        mSendValue = byteArrayOfInts(0xFD, 0x66, *finalData.toByteArray().map { it.toInt() }.toIntArray(), 0x2C,0x00, 0x7E)
                        LogUtil.e(ScheduleSetFragment.TAG,mSendValue.toString())
                        // Connection is asynchronous; the rest of the exchange continues in
                        // mBluetoothGattCallback.
                        mBluetoothGatt = mDevice?.connectGatt(activity, false, mBluetoothGattCallback)
                    } catch (e: Exception) {
                        LogUtil.e(CommonSetFragment.TAG, e.toString())
                        htLoading.dismiss()
                    }
                }

            }

        }
    }

    override fun getScheduleDataSuccess(data: PropertieListInfo) {
        try{
            val scheduleActivity = (activity as? ScheduleActivity)
            scheduleActivity?.setScheduleKey(data.property.key)
            // The activity gets the raw value only when it holds at least one row, else an empty
            // string, which the add button counts from.
            scheduleActivity?.setScheduleFinalData(if (data.property.value.contains("#"))data.property.value else "")

            activity?.runOnUiThread {
                htLoading.dismiss()

                LogUtil.e("schedule list : " + data.property.value)

                //set Schedule data

                try {
                    if (data.property.value != "" && data.property.value?.contains("#") == true){

                        var scheduleRows = ArrayList(data.property.value.split(','))
                        // A trailing comma leaves an empty last row: "a#1,b#2," splits into three
                        // items and the empty one is removed.
                        if(scheduleRows[scheduleRows.size - 1] == "" ){
                            scheduleRows.removeAt(scheduleRows.size -1)
                        }
                        scheduleProperty = data
                        key = data.property.key

                        mRecyclerView.adapter = context?.let {
                            ScheduleAdapter(scheduleRows, it
                            ) }

                        (mRecyclerView.adapter as ScheduleAdapter).setOnItemClickAppearanceListener(this)
                    }
                    else (mRecyclerView.adapter as ScheduleAdapter).clear() // to make empty list

                }catch (e:Exception){
                }
            }

        }catch (e:Exception){
            activity?.runOnUiThread {
                htLoading.dismiss()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSchedulePresenter = SchedulePresenter(this)
        mCommonSetPresenter = CommonSetPresenter(this)
        // htLoading is created here because onViewCreated shows it straight away.
        context?.let { htLoading = HTLoading(it) }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecyclerView = view.findViewById(R.id.schedule_list_recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        htLoading.setLoadingText("Loading...").show()

        var deviceId = PreferenceMgr.getInstance(thisApp.getInstance()).deviceId
        if (deviceId != null) {
            mSchedulePresenter?.getScheduleData(deviceId)
        }

        setButtonEvent()

    }

    override fun onResume() {
        super.onResume()
        LogUtil.i("i am back!!!!")
    }

    private fun setButtonEvent () {

        // The add button is looked up in the activity's layout, not in this fragment's view.
        val add_btn = activity?.findViewById<ImageView>(R.id.add_btn)

        add_btn?.setOnClickListener {
            val scheduleActivity = (activity as? ScheduleActivity)
            scheduleActivity?.setScheduleTimeString("")
            scheduleActivity?.setScheduleDateString("")
            scheduleActivity?.setScheduleNameString("")
            scheduleActivity?.setScheduleFullString("")
            // The new position is the row count: "a#1,b#2" gives 2; an empty string still splits
            // into one element, so it gives 1.
            scheduleActivity?.setSchedulePosition(scheduleActivity.getScheduleFinalData().split(',').toTypedArray().size)
            scheduleActivity?.onReplaceFragment(ScheduleSetFragment.TAG)
        }
    }
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * listener is kept only when the host implements OnFragmentInteractionListener, so
     * onButtonPressed does nothing otherwise.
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

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Runs in order: connect, discover services, enable notifications, write the command, then
     * read the device's reply and save or give up.
     */
    val mBluetoothGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(
            gatt: BluetoothGatt?,
            status: Int,
            newState: Int
        ) {
            super.onConnectionStateChange(gatt, status, newState)
            if (newState== BluetoothProfile.STATE_CONNECTED){
                LogUtil.i("HERE", "Connected to GATT server.")
                gatt?.discoverServices()

            }
            // Closing on disconnect frees the GATT handle after each exchange, including the
            // disconnect made after a reply.
            if (newState==BluetoothProfile.STATE_DISCONNECTED){
                gatt?.close()
            }
        }


        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (gatt == null) return

            // The notification characteristic is looked up by UUID_0 and UUID_1; if it is absent
            // the link is dropped and the loading dialog removed.
            val b_characteristic = gatt.getService(UUID_0)//after app found BLE device, get Services uuid
                ?.getCharacteristic(UUID_1) ?: run {
                    gatt.disconnect()
                    activity?.runOnUiThread { htLoading.dismiss() }
                    return
                }
            val b_descriptor = b_characteristic.getDescriptor(UUID_2)

            if (b_descriptor == null) {
                LogUtil.e("descriptor == null")
                gatt.disconnect()
                return
            }

            if (!gatt.setCharacteristicNotification(b_characteristic, true)) {
                LogUtil.e("")
            }

            // This descriptor write triggers onDescriptorWrite, so the command is sent only after
            // notifications are on and the reply cannot be missed.
            b_descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)

            if (!gatt.writeDescriptor(b_descriptor)) {
                LogUtil.e("")
            }

        }
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)

            // Writes go to a different service and characteristic than the one that notifies.
            val service_channel = gatt?.getService(UUID_SERVICE_CHANNEL)

            val characteristic = service_channel?.getCharacteristic(UUID_CHARACTERISTIC_CHANNEL)
            if (characteristic == null) {
                LogUtil.e("characteristic disconnect")
                gatt?.disconnect()
                return
            }

            // mSendValue was set in onClickDeleteItem before the connection started.
            characteristic.setValue(mSendValue)
            // a characteristic was found, so gatt is not null here
            if (!gatt!!.writeCharacteristic(characteristic)) {
                LogUtil.e("writeCharacteristic disconnect")
                gatt.disconnect()
            }

        }




        // Only logs the written bytes, keeping those above zero.
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            val stringBuilder = StringBuilder()

            characteristic?.value?.filter { it > 0 }
                ?.forEach { byte -> stringBuilder.append(String.format("", byte)) }

            LogUtil.i(stringBuilder.toString())
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            LogUtil.e("onCharacteristicChanged")

            val stringBuilder = StringBuilder()
            var string_data = ""
            // Integer.toHexString gives two or fewer digits only for bytes 0 to 127, since
            // negative bytes sign-extend to eight digits; so 0x41 adds "41" and -1 is skipped,
            // keeping string_data of even length.
            characteristic?.value?.forEach { value ->
                if (Integer.toHexString(value.toInt()).length <= 2 && Integer.toHexString(value.toInt()) != "" ){
                    string_data = string_data + String.format("%02x", value)
                }
                stringBuilder.append(Integer.toHexString(value.toInt()))
            }

            LogUtil.e(ScheduleSetFragment.TAG, "responseStr: " + string_data)
            LogUtil.e(ScheduleSetFragment.TAG, "text: " + hexToAscii(string_data))
            // Any reply other than "nack", compared case-insensitively, counts as accepted.
            var result = hexToAscii(string_data).lowercase() != "nack"
            LogUtil.e(ScheduleSetFragment.TAG,"result: " + result)

            gatt?.disconnect()
            if(hexToAscii(string_data).lowercase() != "nack"){
                // The device accepted the data, so the same key and finalData are also saved
                // through the presenter; its success callback reloads the list.
                mCommonSetPresenter?.getPropertyUpdate(key ,finalData)
            }
            else {
                activity?.runOnUiThread {
                    htLoading?.dismiss()
                }
            }

        }




    }
    /**
     * Each Int keeps only its low 8 bits, so 0xFD becomes the byte -3.
     */
    fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }
    /**
     * Each string is parsed as a decimal byte, so "12" gives 12; text outside -128 to 127 throws
     * NumberFormatException.
     */
    fun byteArrayOfString(vararg strings: String) = ByteArray(strings.size) { pos -> strings[pos].toByte() }

    companion object {
        val TAG = "ScheduleFragment"
        fun newInstance() = ScheduleFragment()
    }

    /**
     * Reads two hex digits at a time as one character code: "4142" gives "AB"; an odd-length
     * string makes the final substring throw.
     */
    fun hexToAscii(hexStr: String): String {
        val output = StringBuilder("")
        var i = 0
        while (i < hexStr.length) {
            val str: String = hexStr.substring(i, i + 2)
            output.append(str.toInt(16).toChar())
            i += 2
        }
        return output.toString()
    }
}
