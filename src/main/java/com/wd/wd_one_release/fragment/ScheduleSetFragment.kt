/*
 * Lets the user edit one schedule entry (name, start and end time, repeat days) kept on the host
 * ScheduleActivity, then saves the whole schedule list through CommonSetPresenter or over
 * Bluetooth LE first. onViewCreated wires the click listeners and fills the views from the
 * activity's current strings, and each time pick writes the combined "start/end" string back to
 * the activity. When the activity's check button is pressed and every required field is set,
 * setFinalData rebuilds the comma-separated list at schedulePosition. Depending on connectMode, it
 * then calls the presenter or runs a GATT sequence that writes a framed payload and waits for a
 * reply. A reply other than "nack" leads to the presenter update, whose callbacks dismiss the
 * loading dialog and, on success, return to ScheduleFragment.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.app.TimePickerDialog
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
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.R
import com.wd.wd_one_release.ScheduleActivity
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.CommonSetPresenter
import com.wd.wd_one_release.presenter.ICommonSetDataView
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil
import java.util.Calendar
import java.util.UUID

class ScheduleSetFragment : Fragment(), ICommonSetDataView {
    //UUID
    internal val UUID_SERVICE_CHANNEL = BluetoothUtils.UUID_SERVICE_CHANNEL
    /**
     * The channel service and characteristic receive the outgoing payload in onDescriptorWrite,
     * while UUID_0, UUID_1 and UUID_2 select the characteristic and descriptor whose notifications
     * carry the device's reply.
     */
    internal val UUID_CHARACTERISTIC_CHANNEL = BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL
    internal val UUID_0 = BluetoothUtils.UUID_0
    internal val UUID_1 = BluetoothUtils.UUID_1
    internal val UUID_2 = BluetoothUtils.UUID_2
    /** data **/
    private var tag_name = ""
    /**
     * Stored as zero-padded 24-hour "HH:mm", set either by setOldData or by the start time picker,
     * and joined with endTimeString in setScheduleTime.
     */
    internal var startTimeString = ""
    internal var endTimeString = ""
    private var mDevice: BluetoothDevice? = null
    /**
     * Built in setFinalData before connectGatt is called, and read later in onDescriptorWrite, so
     * it must be assigned before the connection starts.
     */
    internal var mSendValue: ByteArray? = null
    private var mBluetoothGatt: BluetoothGatt? = null
    /**
     * Indexed 0 to 6, one label for each of the seven underscore-separated flags that setOldData
     * reads from the date string.
     */
    private val dayArray = arrayOf("", "", "", "", "", "", "")
    /**
     * Built by setOldData by appending a label, and a comma, for each flag that is not "0".
     */
    private var day_str = ""
    /** Presenter **/
    internal var mCommonSetPresenter: CommonSetPresenter? = null
    /**
     * Schedule key copied from the activity in setOldData and passed unchanged to every presenter
     * update.
     */
    var key = ""
    /**
     * Full comma-joined schedule list built by setFinalData. It is the presenter's value and the
     * body of the Bluetooth payload, and onCharacteristicChanged sends it again after an accepted
     * reply.
     */
    var data = ""
    /** Dialog **/
    lateinit var mDialogView: View
    var mAlertDialog: AlertDialog? = null
    /**
     * Created in onCreate only when a context is available. It is shown when a save starts and
     * dismissed by the presenter callbacks or by the Bluetooth failure paths.
     */
    lateinit var htLoading: HTLoading
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Presenter callbacks may arrive off the main thread, so dialog and toast work is posted to
     * the UI thread.
     */
    override fun getNetworkError() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context, "目前行動裝置連線已斷開，請確認網路連線狀態", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A successful update ends editing by switching the host activity back to ScheduleFragment.
     */
    override fun getPropertyUpdateSuccess() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            val scheduleActivity = activity as? ScheduleActivity
            scheduleActivity?.onReplaceFragment(ScheduleFragment.TAG)
        }
    }

    override fun getPropertyUpdateFail() {
        TODO("not implemented")
    }

    /**
     * The presenter reports back through the ICommonSetDataView methods of this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCommonSetPresenter = CommonSetPresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_schedule_set, container, false)
    }

    /**
     * Both helpers look up views through view!!, which is only non-null once onCreateView has
     * returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClickEvent()
        setOldData()
    }

    /**
     * Fills the fields from the activity's stored strings, and throws NullPointerException if the
     * host is not a ScheduleActivity. For example, a time string "14:05/16:30" shows "2:05" and
     * "4:30" while startTimeString and endTimeString keep "14:05" and "16:30".
     */
    private fun setOldData() {
        val scheduleActivity = activity as? ScheduleActivity
        if (scheduleActivity != null) {
            key = scheduleActivity.scheduleKey
            if (scheduleActivity.scheduleNameString != "") {
                val nameTV = view!!.findViewById<TextView>(R.id.schedule_tag_tv)
                nameTV.text = scheduleActivity.scheduleNameString
            }
            if (scheduleActivity.scheduleTimeString != "") {
                // The time string must contain '/' and ':' separators, because indexes [1] are
                // read without a check and a missing part throws.
                val timeArr = scheduleActivity.scheduleTimeString.split('/')
                val startParts = timeArr[0].split(':')
                val startTV = view!!.findViewById<TextView>(R.id.schedule_start_tv)
                startTV.text = "${formatHour(startParts[0].toInt())}${startParts[1]}"
                startTimeString = timeArr[0]
                val endParts = timeArr[1].split(':')
                val endTV = view!!.findViewById<TextView>(R.id.schedule_end_tv)
                endTV.text = "${formatHour(endParts[0].toInt())}${endParts[1]}"
                this.endTimeString = timeArr[1]
            }
            if (scheduleActivity.scheduleDateString != "") {
                val dates = scheduleActivity.scheduleDateString
                if (dates == "") {
                    val repeatTV = view!!.findViewById<TextView>(R.id.schedule_repeat_tv)
                    repeatTV.text = ""
                } else if (dates == "") {
                    val repeatTV = view!!.findViewById<TextView>(R.id.schedule_repeat_tv)
                    repeatTV.text = ""
                } else {
                    // The date string needs at least seven '_' parts. For "1_0_1_0_0_0_0", labels
                    // 0 and 2 are appended, each followed by a comma, and removeSuffix drops the
                    // final comma.
                    val dateArr = dates.split('_')
                    for (i in 0 until 7) {
                        if (dateArr[i] != "0") {
                            day_str += dayArray[i]
                            if (i < 6) day_str += ","
                        }
                    }
                    val repeatTV = view!!.findViewById<TextView>(R.id.schedule_repeat_tv)
                    repeatTV.text = day_str.removeSuffix(",")
                }
            } else {
                // With no stored dates the label shows "--", which checkAddStatus treats as not
                // yet set.
                val repeatTV = view!!.findViewById<TextView>(R.id.schedule_repeat_tv)
                repeatTV.text = "--"
            }
        } else {
            throw NullPointerException()
        }
    }

    private fun setClickEvent() {
        val startLayout = view!!.findViewById<LinearLayout>(R.id.schedule_start_layout)
        startLayout.setOnClickListener {
            val calendar = Calendar.getInstance()
            // Calendar.HOUR and MINUTE give the picker's starting values, and the final false
            // argument puts the picker in 12-hour mode.
            val hour = calendar.get(Calendar.HOUR)
            val minute = calendar.get(Calendar.MINUTE)
            val timeSetDialog = TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minuteOfHour ->
                view!!.findViewById<TextView>(R.id.schedule_start_tv).text = "${formatHour(hourOfDay)}${String.format("%02d", minuteOfHour)}"
                // The listener receives hourOfDay from 0 to 23, so a pick of 21:05 shows "9:05"
                // but stores "21:05".
                startTimeString = "${String.format("%02d", hourOfDay)}:${String.format("%02d", minuteOfHour)}"
                // Called after every pick so the activity's scheduleTimeString, which is what
                // setFinalData reads, always matches the last choices.
                setScheduleTime()
            }, hour, minute, false)
            timeSetDialog.show()
        }

        val endLayout = view!!.findViewById<LinearLayout>(R.id.schedule_end_layout)
        endLayout.setOnClickListener {
            val calendar = Calendar.getInstance()
            val hour = calendar.get(Calendar.HOUR)
            val minute = calendar.get(Calendar.MINUTE)
            val timeSetDialog = TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minuteOfHour ->
                view!!.findViewById<TextView>(R.id.schedule_end_tv).text = "${formatHour(hourOfDay)}${String.format("%02d", minuteOfHour)}"
                endTimeString = "${String.format("%02d", hourOfDay)}:${String.format("%02d", minuteOfHour)}"
                setScheduleTime()
            }, hour, minute, false)
            timeSetDialog.show()
        }

        val nameLayout = view!!.findViewById<LinearLayout>(R.id.schedule_tag_layout)
        nameLayout.setOnClickListener {
            // The entered name only updates the tag TextView, and setFinalData later reads the
            // name back from that view.
            mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_schedule_name, null)
            val mBuilder = AlertDialog.Builder(context)
                    .setView(mDialogView)
            mAlertDialog = mBuilder?.show()
            val confirmTV = mDialogView.findViewById<TextView>(R.id.schedule_tag_confirm_tv)
            confirmTV.setOnClickListener {
                val nameTV = mDialogView.findViewById<EditText>(R.id.set_schedule_tag_tv)
                // Empty input leaves the dialog open, so a blank name is never written to the
                // label.
                if (nameTV.text.toString() != "") {
                    mAlertDialog?.dismiss()
                    activity?.runOnUiThread {
                        view!!.findViewById<TextView>(R.id.schedule_tag_tv).text = mDialogView.findViewById<EditText>(R.id.set_schedule_tag_tv).text.toString()
                    }
                }
            }
            val cancelTV = mDialogView.findViewById<TextView>(R.id.cancel_tv)
            cancelTV.setOnClickListener {
                mAlertDialog?.dismiss()
            }
        }

        // Repeat days are edited in ScheduleDateSetFragment. This fragment reads them only from
        // the activity's scheduleDateString in setOldData.
        val repeatLayout = view!!.findViewById<LinearLayout>(R.id.date_set_layout)
        repeatLayout.setOnClickListener {
            val scheduleActivity = activity as? ScheduleActivity
            scheduleActivity?.onReplaceFragment(ScheduleDateSetFragment.TAG)
        }

        activity?.let {
            // The check button belongs to the activity's layout, so it is looked up through the
            // activity and skipped if the lookup returns null.
            val checkTV = it.findViewById<TextView>(R.id.check_schedule_tv)
            checkTV?.setOnClickListener {
                // The loading dialog is shown before setFinalData, so each path through the save
                // must end by dismissing it.
                if (checkAddStatus()) {
                    activity?.runOnUiThread {
                        htLoading.setLoadingText("Loading...").show()
                    }
                    setFinalData()
                } else {
                    LogUtil.e("schedule add is not complete.")
                }
            }
        }
    }

    /** 檢查排程設定是否完成 **/
    internal fun checkAddStatus(): Boolean {
        // Returns false while the start or end label still shows the full-width "－－" placeholder
        // or the repeat label shows "--". The name is not checked.
        val startTime = view!!.findViewById<TextView>(R.id.schedule_start_tv)
        if (startTime.text == "－－") return false
        val endTime = view!!.findViewById<TextView>(R.id.schedule_end_tv)
        if (endTime.text == "－－") return false
        val repeat = view!!.findViewById<TextView>(R.id.schedule_repeat_tv)
        if (repeat.text == "--") return false
        return true
    }

    internal fun setFinalData() {
        val scheduleActivity = activity as? ScheduleActivity
        // Builds one entry as "name/dates#times", for example "Work/1_0_1_0_0_0_0#09:00/17:00".
        // Entries in the list are separated by commas.
        val added = "${view!!.findViewById<TextView>(R.id.schedule_tag_tv).text}/${scheduleActivity?.scheduleDateString}#${scheduleActivity?.scheduleTimeString}"
        if (scheduleActivity != null) {
            val position = scheduleActivity.schedulePosition
            LogUtil.i("data position is $position")
            LogUtil.i("ScheduleFinalData size is ${scheduleActivity.scheduleFinalData.split(",").size}")
            LogUtil.i("ScheduleFinalData is ${scheduleActivity.scheduleFinalData}")
            // An empty list becomes just the new entry. When schedulePosition equals the current
            // entry count, the position is one past the end, so the entry is appended.
            if (scheduleActivity.scheduleFinalData == "") {
                scheduleActivity.scheduleFinalData = added
            } else if (scheduleActivity.scheduleFinalData.split(",").size == position) {
                scheduleActivity.scheduleFinalData = "${scheduleActivity.scheduleFinalData},$added"
            }
            val dataArr = scheduleActivity.scheduleFinalData.split(",").toTypedArray()
            LogUtil.i("${dataArr.size} : $position")
            // For a list of one entry, data becomes the new entry alone.
            if (dataArr.size == 1) {
                data = added
            } else if (dataArr.size == position) {
                scheduleActivity.scheduleFinalData = "${dataArr.joinToString(",")},$added"
                data = "${dataArr.joinToString(",")},$added"
            } else {
                // Replaces the entry in place, so position must be below the entry count. For
                // example, "A,B" at position 1 becomes "A,X", and after an append such as "A,B" at
                // position 2, index 2 is rewritten with the same value.
                dataArr[position] = added
                scheduleActivity.scheduleFinalData = dataArr.joinToString(",")
                data = dataArr.joinToString(",")
            }

            // Mode 1 updates through the presenter straight away. Any other mode first sends the
            // data to the device, and the presenter call waits for its reply.
            if (PreferenceMgr.getInstance(thisApp.getInstance()).connectMode == 1) {
                mCommonSetPresenter?.getPropertyUpdate(key, data)
            } else {
                activity?.let { activity ->
                    try {
                        LogUtil.i("set common button")
                        val dataBytes = data.toByteArray()
                        // The bytes are widened to Int so they can be spread into the vararg
                        // below, and byteArrayOfInts narrows them back. 253 becomes -3 as a byte.
                        val dataInInt = IntArray(dataBytes.size) { pos -> dataBytes[pos].toInt() }
                        mDevice = BluetoothUtils.getBluetoothAdapter(activity).getRemoteDevice(PreferenceMgr.getInstance(thisApp.getInstance()).macAddress)
                        // The payload is 253, 102, then the data bytes, then 44, 0, 126. For data
                        // "A" that gives 253, 102, 65, 44, 0, 126. It must be set before
                        // connectGatt on the next line.
                        mSendValue = byteArrayOfInts(253, 102, *dataInInt, 44, 0x00, 126)
                        LogUtil.e(TAG, "$mSendValue")
                        //連接GATT
                        mBluetoothGatt = mDevice?.connectGatt(activity, false, mBluetoothGattCallback)
                    } catch (e: Exception) {
                        LogUtil.e(CommonSetFragment.TAG, "$e")
                        htLoading.dismiss()
                    }
                }
            }
        } else {
            throw NullPointerException()
        }
    }

    /** 藍芽連接服務 **/
    val mBluetoothGattCallback = object : BluetoothGattCallback() {
        // The callbacks run in a chain: connect, then discoverServices, then the notification
        // descriptor write, then the payload write, then the reply, then disconnect, and finally
        // close on the disconnected state.
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.i("HERE", "Connected to GATT server.")
                gatt?.discoverServices()
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every disconnect in this callback ends here, which releases the GATT client.
                gatt?.close()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)

            if (gatt == null) {
                return
            }

            // If the notification service or characteristic is missing, the callback disconnects
            // and dismisses the loading dialog, so no payload is sent.
            val characteristic = gatt.getService(UUID_0)?.getCharacteristic(UUID_1) ?: run {
                gatt.disconnect()
                activity?.runOnUiThread { htLoading.dismiss() }
                return
            }

            val descriptor = characteristic.getDescriptor(UUID_2)

            if (descriptor == null) {
                LogUtil.e("descriptor == null")
                gatt.disconnect()
                return
            }

            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                LogUtil.e("")
            }

            // Writing ENABLE_NOTIFICATION_VALUE to the descriptor lets the device push its reply.
            // Completion of this write is what triggers onDescriptorWrite.
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

            if (!gatt.writeDescriptor(descriptor)) {
                LogUtil.e("")
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // The payload write is started only after the descriptor write completes, because
            // Android GATT handles one pending operation at a time.
            val characteristic = gatt?.getService(UUID_SERVICE_CHANNEL)?.getCharacteristic(UUID_CHARACTERISTIC_CHANNEL)
            if (characteristic == null) {
                LogUtil.e("characteristic disconnect")
                gatt?.disconnect()
                return
            } else {
                characteristic.value = mSendValue
                if (!gatt.writeCharacteristic(characteristic)) {
                    LogUtil.e("writeCharacteristic disconnect")
                    gatt.disconnect()
                }
            }
        }

        // Only logs the written bytes, while the reply itself is handled in
        // onCharacteristicChanged.
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            val sb = StringBuilder()
            characteristic?.value?.filter {
                it > 0
            }?.forEach {
                val sInt = String.format("", it)
                sb.append(sInt)
            }
            LogUtil.i(sb.toString())
        }

        // Builds responseStr as two hex digits per byte. Integer.toHexString gives eight digits
        // for negative bytes, so bytes 0x80 and above fail the length test and are left out.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            LogUtil.e("onCharacteristicChanged")
            val sb = StringBuilder()
            var responseStr = ""
            characteristic?.let {
                it.value?.forEach {
                    if (Integer.toHexString(it.toInt()).length <= 2 && Integer.toHexString(it.toInt()) != "") {
                        responseStr += String.format("%02x", it)
                    }
                    sb.append(Integer.toHexString(it.toInt()))
                }
            }
            LogUtil.e(TAG, "responseStr: $responseStr")
            LogUtil.e(TAG, "text: ${hexToAscii(responseStr)}")
            LogUtil.e(TAG, "result: ${hexToAscii(responseStr).toLowerCase() != "nack"}")
            //Disconnect
            gatt?.disconnect()
            // The comparison ignores case. For example, bytes 6e 61 63 6b give "nack" and only
            // dismiss the dialog, while any other reply, even an empty one, sends the same key and
            // data to the presenter.
            if (hexToAscii(responseStr).toLowerCase() != "nack") mCommonSetPresenter?.getPropertyUpdate(key, data)
            else activity?.runOnUiThread {
                htLoading.dismiss()
            }
        }
    }

    /** 設定時間格式 **/
    internal fun formatHour(hour: Int): String {
        // Hours 13 to 23 drop by 12, and 0 and 12 stay unchanged: 15 gives "3:" and 0 gives "0:".
        // The trailing colon lets callers append the minutes directly.
        return if (hour > 12) "${hour - 12}:"  //PM
        else "${hour}:"
    }

    /** 組合起始時間字串 **/
    internal fun setScheduleTime() {
        // If only one side has been picked, the other side is empty, giving for example "09:00/".
        val scheduleActivity = activity as? ScheduleActivity
        scheduleActivity?.scheduleTimeString = "$startTimeString/$endTimeString"
        LogUtil.i("${scheduleActivity?.scheduleTimeString}")
    }

    /**
     * Forwards to the listener set in onAttach, and does nothing after onDetach has cleared it.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement OnFragmentInteractionListener throws, so
        // every host must implement it.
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

    /** IntArray.toByteArray() **/
    fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

    /** StringArray.toByteArray() **/
    fun byteArrayOfString(vararg strings: String) = ByteArray(strings.size) { pos -> strings[pos].toByte() }

    /** hex to ASCII **/
    internal fun hexToAscii(hexStr: String): String {
        // Reads two hex digits at a time and appends that character code, so "6e61636b" becomes
        // "nack". The input length must be even, or substring throws on the last pair.
        val output = StringBuilder("")

        var i = 0
        while (i < hexStr.length) {
            val str = hexStr.substring(i, i + 2)
            output.append(str.toInt(16).toChar())
            i += 2
        }

        return output.toString()
    }

    companion object {

        /**
         * Used as the log tag in this class.
         */
        val TAG = "ScheduleSetFragment"

        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment ScheduleSetFragment.
         */
        fun newInstance(): ScheduleSetFragment {
            return ScheduleSetFragment()
        }
    }
}
