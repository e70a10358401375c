/*
 * Drives a dispenser's home status screen through a chain of presenter callbacks. onViewCreated
 * either asks for the saved device directly or first fetches the device list and saves the first
 * entry. getDeviceSuccess then either clears the screen, when the device is offline in connect
 * mode 1, or requests every property. setDeviceInfo walks those properties by name to fill the
 * views, save settings and open tip dialogs, and in connect mode 2 it opens a Bluetooth GATT
 * connection to ask for the FAST values. Replies are handed to updateData, which switches
 * click_type between two queries. The PreferenceMgr singleton carries state between the steps, and
 * each terminal step dismisses htLoading.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.HomeActivity
import com.wd.wd_one_release.LoginActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.ShareUserInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.CommonSetPresenter
import com.wd.wd_one_release.presenter.DevicePresenter
import com.wd.wd_one_release.presenter.ICommonSetDataView
import com.wd.wd_one_release.presenter.IDeviceDataView
import com.wd.wd_one_release.presenter.IPropertiesDataView
import com.wd.wd_one_release.presenter.PropertiesPresenter
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.CommonUtil
import com.wd.wd_one_release.util.LogUtil
import com.wd.wd_one_release.util.UnitUtil

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date

/**
 * Presenter callbacks may arrive off the main thread, so view work is wrapped in
 * activity?.runOnUiThread. When the fragment is detached, activity is null and the update is
 * dropped without error.
 */
class HomeFragment : Fragment(), ICommonSetDataView, IPropertiesDataView, IDeviceDataView {

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }

        val TAG = "HomeFragment"
    }

    override fun getDevicePropertiesAllByPositionSuccess(
        items: MutableList<PropertieListInfo>,
        position: Int
    ) {
        TODO("not implemented")
    }

    /**
     * Success and failure of a property update both only dismiss the loading overlay. Neither
     * touches the values already on screen.
     */
    override fun getPropertyUpdateSuccess() {
        activity?.runOnUiThread { htLoading.dismiss() }
    }

    override fun getPropertyUpdateFail() {
        activity?.runOnUiThread { htLoading.dismiss() }
    }

    /**
     * Only the first list entry is used. Its key, dsn and product name are saved to preferences,
     * and getDevice continues the chain into getDeviceSuccess. A null or empty list only dismisses
     * the overlay, which ends the chain.
     */
    override fun getDeviceListSuccess(items: MutableList<DeviceListInfo>) {
        activity?.runOnUiThread {
            if (items.isNullOrEmpty()) {
                // close all loading
                htLoading.dismiss()
            } else {
                // getDeviceSuccess later reads this saved device id to request all properties, so
                // it must be written before getDevice is called below.
                PreferenceMgr.getInstance(thisApp.getInstance())
                    .saveDeviceId(items[0].device.key)
                PreferenceMgr.getInstance(thisApp.getInstance())
                    .saveDsn(items[0].device.dsn)
                activity?.let {
                    if (items.size == 0) {
                        // clear saved data
                        PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
                        it.findViewById<Toolbar>(R.id.home_toolbar)
                            .findViewById<TextView>(R.id.device_title).setText(getString(R.string.main_status_text_not_bundle))
                        // close all loading
                        htLoading.dismiss()
                    } else {
                        PreferenceMgr.getInstance(thisApp.getInstance())
                            .saveDevice(items[0].device.product_name)
                        // device_dsn copies the in-memory dsn. The dsn field is not updated here;
                        // it was read from preferences when the fragment object was built.
                        device_dsn = items[0].device.dsn
                        it.findViewById<Toolbar>(R.id.home_toolbar)
                            .findViewById<TextView>(R.id.device_title).setText(
                                PreferenceMgr.getInstance(
                                    thisApp.getInstance()
                                ).device
                            )
                        // get the device status
                        mDevicePresenter?.getDevice()
                    }
                }
            }
        }
    }

    override fun getDeviceShareSuccess(msg: String) {
        TODO("not implemented")
    }

    override fun getDeviceShareFail() {
        TODO("not implemented")
    }

    override fun getDeviceShareListSuccess(items: MutableList<ShareUserInfo>) {
        TODO("not implemented")
    }

    override fun getDeviceShareDeleteSuccess() {
        TODO("not implemented")
    }

    override fun getDeviceTokenFail() {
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
     * Any network error ends the current loading chain and shows a long toast. No retry is started
     * from here.
     */
    override fun getNetworkError() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(
                context,
                "目前行動裝置連線已斷開，請確認網路連線狀態",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * propertyItems is assigned before the runnable is posted. setDeviceInfo iterates this
     * lateinit list, and reading it before the first assignment would throw
     * UninitializedPropertyAccessException.
     */
    override fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>) {
        propertyItems = items
        activity?.runOnUiThread(DevicePropertiesAllSuccessRunnable(this))
    }

    /**
     * Posts CheckBleStatusRunnable, built with this fragment, to the UI thread. The call does
     * nothing while the fragment is detached.
     */
    fun checkBleStatus() {
        activity?.runOnUiThread(CheckBleStatusRunnable(this))
    }

    /**
     * A failure to load all properties is handled like a token failure. Saved preferences are
     * wiped, LoginActivity is started, the host activity is finished, and the overlay is dismissed
     * afterwards on the UI thread.
     */
    override fun getDevicePropertiesAllFail() {
        activity?.let {
            Log.e(TAG, "token fail")
            PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
            it.startActivity(Intent(it, LoginActivity::class.java))
            it.finish()
            activity?.runOnUiThread {
                htLoading.dismiss()
            }
        }
    }

    /**
     * Only the combination of the status "Offline" and connect mode 1 clears the screen and starts
     * autoUpdate. For example, an offline device in mode 2 still takes the else branch: it is
     * marked connecting, its MAC is saved for the later getRemoteDevice call, and the properties
     * are requested.
     */
    override fun getDeviceSuccess(item: DeviceListInfo) {
        activity?.runOnUiThread {
            LogUtil.e(TAG, "${item.device.grant}")

            // The status check is an exact, case-sensitive string match. Any other text, including
            // lowercase "offline", counts as reachable.
            if (item.device.connection_status == "Offline" && PreferenceMgr.getInstance(thisApp.getInstance()).connectMode == 1) {
                clearData()
                autoUpdate()
            } else {
                PreferenceMgr.getInstance(thisApp.getInstance()).saveIsConnecting(1)
                PreferenceMgr.getInstance(thisApp.getInstance())
                    .saveMacAddress(item.device.mac)
                // If no device id was ever saved, no property request is made and the loading
                // overlay stays on screen.
                PreferenceMgr.getInstance(thisApp.getInstance()).deviceId?.let {
                    mPropertiesPresenter?.getPropertiesAll(it)
                }
            }
        }
    }

    /**
     * Called when there is no device. It dismisses the overlay and blanks the toolbar title.
     */
    override fun getDeviceNull() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            activity?.findViewById<TextView>(R.id.device_title)!!.setText("")
        }
    }

    /**
     * Set in onAttach only when the host implements OnFragmentInteractionListener, and cleared in
     * onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Wipes all saved preferences before sending the user to LoginActivity. The host activity is
     * then finished, so the back button cannot return to this screen.
     */
    override fun getTokenFail() {
        activity?.let {
            Log.e(TAG, "token fail")
            PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
            it.startActivity(Intent(it, LoginActivity::class.java))
            it.finish()
            activity?.runOnUiThread {
                htLoading.dismiss()
            }
        }
    }

    private var device_name = ""
    /**
     * Limits the usage tip from DRINK_COUNT to one showing per fragment instance, even if
     * properties are reloaded.
     */
    private var usageTipShown = false

    /**
     * Holds the raw number from the temperature wheel. It changes only when the wheel moves and is
     * not reset when the dialog opens.
     */
    var temp_text = ""
    /**
     * Holds the volume chosen on the wheel, already converted from the picker index back to ml or
     * oz.
     */
    var voleum_text = ""
    /**
     * Holds the key of the FAST_0 property, captured in setDeviceInfo.
     */
    var direct_set_id = ""
    /**
     * Set to "f" or "c" from UNIT_SET. The value "f" triggers Fahrenheit conversion in setUnitData
     * and the temperature picker.
     */
    var temperatureUnit = ""
    /**
     * Set to "oz" or "ml" from UNIT_SET. The value "oz" switches the volume picker to a 1-step oz
     * scale and converts the displayed volume.
     */
    var voleumUnit = ""
    /**
     * Snapshot of the temperature text taken when the picker opens.
     */
    var newTemperature = ""
    /**
     * Snapshot of the volume text taken when the picker opens.
     */
    var newVoleum = ""
    /**
     * Names the next Bluetooth query: "checkFast" or "checkOpMode". updateData swaps it after each
     * reply, so the two queries alternate.
     */
    var click_type = ""
    var device_dsn = ""
    var clear_status = ""
    var device_mac = ""
    /**
     * Read from preferences once, when the fragment object is constructed. A dsn saved later by
     * getDeviceListSuccess does not change this field.
     */
    var dsn = PreferenceMgr.getInstance(thisApp.getInstance()).getDsn()

    /**
     * Holds two values whose positions pair with commendDoneArray.
     */
    var commendArray = intArrayOf(0x81, 0x65)
    /**
     * updateData sets index 0 after a FAST reply and index 1 after an OP_MODE reply. Nothing in
     * this class resets either index to 0.
     */
    var commendDoneArray = intArrayOf(0, 0)

    /**
     * Holds the last property list. setDeviceInfo walks it in list order.
     */
    lateinit var propertyItems: List<PropertieListInfo>

    /**
     * The three presenters are created in onCreate with this fragment as their view, so they exist
     * before onViewCreated uses them.
     */
    var mCommonSetPresenter: CommonSetPresenter? = null
    private var mPropertiesPresenter: PropertiesPresenter? = null
    var mDevicePresenter: DevicePresenter? = null

    /**
     * One view shared by both pickers. It is replaced every time a picker opens.
     */
    lateinit var mDialogView: View
    /**
     * The picker dialog currently shown. Its cancel button dismisses whichever dialog was opened
     * last.
     */
    var mAlertDialog: android.app.AlertDialog? = null
    var numberpicker: NumberPicker? = null

    /**
     * Initialized in onCreate only when a context is available. Every callback that ends a loading
     * chain dismisses it.
     */
    lateinit var htLoading: HTLoading

    /**
     * Set in setDeviceInfo when FAST_0 is handled in connect mode 2, using mBluetoothGattCallback.
     */
    var mBluetoothGatt: BluetoothGatt? = null
    var mDevice: BluetoothDevice? = null
    /**
     * The command bytes are stored here before connectGatt is called.
     */
    var mSendValue: ByteArray? = null


    var mTipAlertDialog: android.app.AlertDialog? = null
    var mDateLineTipAlertDialog: android.app.AlertDialog? = null
    lateinit var mTipDialogView: View
    lateinit var mDateLineTipDialogView: View


    /**
     * Creating the presenters here, rather than in onViewCreated, guarantees they exist before the
     * first request and before any callback arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCommonSetPresenter = CommonSetPresenter(this)
        mPropertiesPresenter = PropertiesPresenter(this)
        mDevicePresenter = DevicePresenter(this)
        context?.let {
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Holds the key of the OP_MODE property. setOpMode uses it to push an update.
     */
    private var opModeKey = ""
    /**
     * Holds the OP_MODE value from the property list. setOpMode compares later values with it to
     * decide whether to push an update.
     */
    private var aylaOpMode = ""

    /**
     * The loading overlay is shown before any request, so each path must eventually reach a
     * callback that dismisses it. With a saved dsn, the title comes from the saved device name and
     * the list step is skipped. Without one, the device list is fetched first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (dsn.equals("")) dsn = ""


        // setting button
        setButtonEvent()
        LogUtil.i(TAG, PreferenceMgr.getInstance(thisApp.getInstance()).getDsn().toString())
        htLoading.setLoadingText("Loading...").show()
        // get device infomation
        if (dsn != "") {
            LogUtil.i(TAG, "get all device list")

            activity?.let {
                LogUtil.e(TAG, "mode: " + PreferenceMgr.getInstance(thisApp.getInstance()).connectMode.toString())
                it.findViewById<Toolbar>(R.id.home_toolbar).findViewById<TextView>(R.id.device_title).setText(
                    PreferenceMgr.getInstance(
                        thisApp.getInstance()
                    ).device
                )
                mDevicePresenter?.getDevice()
            }
        } else if (dsn == "") {
            LogUtil.i(TAG, "get all device xxxxxxxx")
            mDevicePresenter?.getDeviceList()
        }
    }

    /**
     * Posts AutoUpdateRunnable, built with this fragment. getDeviceSuccess calls this right after
     * clearData when the device is offline in connect mode 1.
     */
    fun autoUpdate() {
        activity?.runOnUiThread(AutoUpdateRunnable(this))
    }

    /**
     * Expects at least eight leading digits laid out as yyyyMMdd. Characters 0–3, 4–5 and 6–7 are
     * joined with dots. A null or "0" leaves the view unchanged, and a shorter string throws
     * inside the try, which is ignored.
     */
    private fun setClearDate(date: String?) {
        try {
            if (date != "0" && date != null) {
                view!!.findViewById<TextView>(R.id.clear_date_time_tv)
                    .setText(date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6, 8))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Each property is handled by its name in list order. Several branches read connectMode, which
     * the CON_TYPE branch saves during the same loop. If FAST_0 comes before CON_TYPE in the list,
     * it sees the mode from the previous load. After the loop, unit conversion runs only in mode
     * 1, and the overlay is dismissed.
     */
    fun setDeviceInfo() {
        activity?.runOnUiThread {
            // set properties
            propertyItems.forEach {
                // check mcu is connecting or not
                if (it.property.name == "CON_TYPE") {
                    // Only the exact value "BLE" selects mode 2 with the Bluetooth icon. Every
                    // other value, including "", saves mode 1 and shows the Wi-Fi icon.
                    if (it.property.value == "BLE") {
                        // APP mode
                        // 2 : app mode
                        PreferenceMgr.getInstance(thisApp.getInstance()).saveConnectMode(2)
                        view!!.findViewById<ImageView>(R.id.device_connect_status_img).visibility =
                            View.VISIBLE
                        view!!.findViewById<TextView>(R.id.device_connect_status_tv).visibility =
                            View.GONE
                        view!!.findViewById<ImageView>(R.id.device_connect_status_img).setImageResource(
                            R.mipmap.bluetooth_icon
                        )
                    } else {
                        // MCU mode
                        // 1 : mcu mode
                        PreferenceMgr.getInstance(thisApp.getInstance()).saveConnectMode(1)
                        view!!.findViewById<ImageView>(R.id.device_connect_status_img).visibility =
                            View.VISIBLE
                        view!!.findViewById<TextView>(R.id.device_connect_status_tv).visibility =
                            View.GONE
                        view!!.findViewById<ImageView>(R.id.device_connect_status_img).setImageResource(
                            R.mipmap.wifi_icon
                        )
                    }
                } else if (it.property.name == "OP_MODE") {
                    //property = OP_MODE
                    opModeKey = it.property.key
                    // aylaOpMode is set before setOpMode runs. Because runOnUiThread runs at once
                    // on the UI thread, setOpMode compares this same value with itself and pushes
                    // no update.
                    aylaOpMode = it.property.value
                    setOpMode(it.property.value)

                } else if (it.property.name == "ER_CODE") {
                    // check abnormal
                    if (it.property.value != "" && it.property.value != "0") {
                        // abnormal
                        if (it.property.value != "") {
                            // Any ER_CODE other than "" or "0" reaches this line, so the view
                            // shows the abnormal text in the error color.
                            view!!.findViewById<TextView>(R.id.er_code_tv).setText(R.string.abnormal)
                            view!!.findViewById<TextView>(R.id.er_code_tv).setTextColor(resources.getColor(R.color.colorEditTextError))
                        } else {
                            view!!.findViewById<TextView>(R.id.er_code_tv).setText(R.string.normal)
                            view!!.findViewById<TextView>(R.id.er_code_tv).setTextColor(resources.getColor(R.color.onTime))
                        }

                    } else {
                        // normal
                        view!!.findViewById<TextView>(R.id.er_code_tv).setText(R.string.normal)
                        view!!.findViewById<TextView>(R.id.er_code_tv).setTextColor(resources.getColor(R.color.onTime))

                    }
                } else if (it.property.name == "CLEAR_MIND") {
                    // property = CLEAR_MIND
                    try {
                        // The value is read as yyyyMMddHH, and 28 days are added to get the next
                        // clearing date. That date is written to clear_date_time_tv. The status
                        // text is emptied, and its color shows whether the date has already
                        // passed.
                        val sdf = SimpleDateFormat("yyyyMMddHH")
                        // java.time exists only from API 26. Older devices take the Calendar
                        // branch, which does the same calculation.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // A parse failure here jumps to the outer catch, so neither the date
                            // nor the status is updated.
                            var nextClearDate = LocalDateTime.parse(
                                it.property.value,
                                DateTimeFormatter.ofPattern("yyyyMMddHH")
                            ).plusDays(28)

                            LogUtil.e(TAG, "CLEAR MIND:  $nextClearDate")
                            setClearDate(nextClearDate.format(DateTimeFormatter.ofPattern("yyyyMMddHH")))

                            // A negative result means the next clearing date is earlier than now,
                            // so the delay color is used.
                            if (nextClearDate.compareTo(LocalDateTime.now()) < 0) {
                                // 逾期
                                view!!.findViewById<TextView>(R.id.clear_status_tv).text =
                                    ""
                                view!!.findViewById<TextView>(R.id.clear_status_tv).setTextColor(
                                    resources.getColor(R.color.delay)
                                )
                            } else {
                                // 正常
                                view!!.findViewById<TextView>(R.id.clear_status_tv).text =
                                    ""
                                view!!.findViewById<TextView>(R.id.clear_status_tv).setTextColor(
                                    resources.getColor(R.color.onTime)
                                )
                            }
                        } else {
                            val nextClearDate = Calendar.getInstance()
                            try {
                                // If parsing fails, the Calendar keeps the current time. The shown
                                // date then becomes 28 days from now, and the status gets the
                                // on-time color.
                                nextClearDate.time = sdf.parse(it.property.value)
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }
                            nextClearDate.add(Calendar.DATE, 28)
                            setClearDate(sdf.format(nextClearDate.time))

                            // compare date
                            if (nextClearDate.time.compareTo(Calendar.getInstance().time) < 0) {
                                // 逾期
                                view!!.findViewById<TextView>(R.id.clear_status_tv).text =
                                    ""
                                view!!.findViewById<TextView>(R.id.clear_status_tv).setTextColor(
                                    resources.getColor(R.color.delay)
                                )
                            } else {
                                // 正常
                                view!!.findViewById<TextView>(R.id.clear_status_tv).text =
                                    ""
                                view!!.findViewById<TextView>(R.id.clear_status_tv).setTextColor(
                                    resources.getColor(R.color.onTime)
                                )
                            }
                        }

                    } catch (e: Exception) {

                    }
                } else if (it.property.name == "FAST_0") {
                    // property = FAST_0
                    direct_set_id = it.property.key

                    // check mode type
                    if (PreferenceMgr.getInstance(thisApp.getInstance()).connectMode == 1) {
                        // MCU mode
                        try {
                            // The FAST_0 value is read as volume/temperature. Index 0 is the
                            // volume and index 1 is the temperature, and empty parts fall back to
                            // 250 and 25.
                            if (it.property.value == null) {
                                view!!.findViewById<TextView>(R.id.temp_tv).text =
                                    "25"
                                view!!.findViewById<TextView>(R.id.volume_tv).text =
                                    "250"
                            } else {
                                // For example, "300/40" shows 40 and 300. A value without "/"
                                // makes values[1] throw, and the catch below shows the defaults.
                                val values = it.property.value.split("/")
                                view!!.findViewById<TextView>(R.id.temp_tv).text =
                                    if (values[1] == "") "25" else values[1]
                                view!!.findViewById<TextView>(R.id.volume_tv).text =
                                    if (values[0] == "") "250" else values[0]
                            }
                        } catch (e: Exception) {
                            view!!.findViewById<TextView>(R.id.temp_tv).text =
                                "25"
                            view!!.findViewById<TextView>(R.id.volume_tv).text =
                                "250"
                        }

                    } else {
                        // APP mode
                        click_type = "checkFast"
                        // In connect mode 2 the values are not read from the property but asked
                        // from the device over Bluetooth. click_type is set to "checkFast" first,
                        // so the reply is handled as a FAST reply.
                        activity?.let {
                            try {
                                // The address comes from the MAC that getDeviceSuccess saved.
                                // getRemoteDevice throws IllegalArgumentException for a malformed
                                // address, and the catch below logs it.
                                mDevice =
                                    BluetoothUtils.getBluetoothAdapter(it)
                                        .getRemoteDevice(
                                            PreferenceMgr.getInstance(
                                                thisApp.getInstance()
                                            ).getMacAddress()
                                        )
                                mSendValue = byteArrayOfInts(0xFB, 0x81, 0x7E)
                                // autoConnect is false, so this is a direct connection attempt.
                                mBluetoothGatt =
                                    mDevice?.connectGatt(it, false, mBluetoothGattCallback)

                            } catch (e: Exception) {
                                LogUtil.e(TAG, e.toString())
                            }

                        }
                    }
                } else if (it.property.name == "UNIT_SET") {
                    // property = UNIT_SET
                    view!!.findViewById<TextView>(R.id.temperature_title_tv).setText(
                        getText(
                            R.string.tmp
                        )
                    )
                    view!!.findViewById<TextView>(R.id.voleum_title_tv).setText(
                        getText(
                            R.string.volume
                        )
                    )
                    // A value starting with "1" means Fahrenheit, and one ending in "/1" means oz.
                    // For example, "1/0" gives f and ml, and "0/1" gives c and oz. The conversion
                    // itself happens later, in setUnitData.
                    temperatureUnit = if (it.property.value.startsWith("1")) "f" else "c"
                    voleumUnit = if (it.property.value.endsWith("/1")) "oz" else "ml"

                } else if (it.property.name == "FT_DATE") {
                    // property = FT_DATE
                    try {
                        // The value holds two filter dates separated by "/". A filter's due date
                        // is the same month and day one year later. Values that are null or just
                        // "/" are skipped.
                        if (it.property.value != null && it.property.value != "/") {
                            // A value with only one part makes dates[1] throw. The outer catch
                            // then leaves both filter views unchanged.
                            val dates = it.property.value.split("/").toTypedArray()
                            // Only the first four characters, the year, are parsed and increased
                            // by one. The month and day are copied unchanged from characters 4–7.
                            var filterDate1 = Integer.parseInt(dates[0].substring(0, 4)) + 1
                            var filterDate2 = Integer.parseInt(dates[1].substring(0, 4)) + 1
                            view!!.findViewById<TextView>(R.id.device_change_date_1_tv).setText(
                                "" + filterDate1 + "." + dates[0].substring(4, 6) + "." + dates[0].substring(
                                    6,
                                    8
                                )
                            )
                            view!!.findViewById<TextView>(R.id.device_change_date_2_tv).setText(
                                "" + filterDate2 + "." + dates[1].substring(4, 6) + "." + dates[1].substring(
                                    6,
                                    8
                                )
                            )

                            // Dates are compared at day precision by formatting today as yyyyMMdd
                            // and parsing it back to midnight.
                            val dayFormat = SimpleDateFormat("yyyyMMdd")
                            val today = dayFormat.format(Date())
                            val sdf = SimpleDateFormat(today)
                            val filter1DueDate =
                                "" + filterDate1 + dates[0].substring(4, 6) + dates[0].substring(
                                    6,
                                    8
                                )
                            val filter2DueDate =
                                "" + filterDate2 + dates[1].substring(4, 6) + dates[1].substring(
                                    6,
                                    8
                                )

                            val filter1Due = dayFormat.parse(filter1DueDate)
                            val todayForFilter1 = dayFormat.parse(today)
                            // The millisecond gap is divided by DAY_IN_MILLIS with truncation. A
                            // due date 30 days ahead gives 30, a due date of today gives 0, and a
                            // past one gives a negative count.
                            val diff1 = filter1Due.time - todayForFilter1.time
                            val daysToFilter1Due = diff1 / DateUtils.DAY_IN_MILLIS

                            val filter2Due = dayFormat.parse(filter2DueDate)
                            val todayForFilter2 = dayFormat.parse(today)
                            val diff2 = filter2Due.time - todayForFilter2.time
                            val daysToFilter2Due = diff2 / DateUtils.DAY_IN_MILLIS
                            LogUtil.e(TAG, daysToFilter1Due.toString())
                            LogUtil.e(TAG, daysToFilter2Due.toString())
                            // A tip is considered only while a filter is 1 to 30 days from due. A
                            // count of 0, meaning due today, is outside this window.
                            if ((1 <= daysToFilter1Due && 30 >= daysToFilter1Due) || (1 <= daysToFilter2Due && 30 >= daysToFilter2Due)) {
                                // tip alert
                                LogUtil.e(
                                    TAG,
                                    "date line : " + PreferenceMgr.getInstance(thisApp.getInstance())
                                        .getDateline()
                                )
                                // A saved dateline of "0" or "" opens the tip right away. "2"
                                // opens it only after the saved tip time. Any other value
                                // suppresses the tip.
                                if (PreferenceMgr.getInstance(thisApp.getInstance())
                                        .getDateline() == "0" || PreferenceMgr.getInstance(thisApp.getInstance())
                                        .getDateline() == ""
                                ) {
                                    // open tip alert
                                    openDateLineTipAlert()
                                } else {
                                    if (PreferenceMgr.getInstance(thisApp.getInstance())
                                            .getDateline() == "2"
                                    ) {
                                        // The local time and the saved tip time are compared as
                                        // strings, so the order is lexicographic and depends on
                                        // both using the same digit layout.
                                        if (CommonUtil.getLocalTimeStr() > PreferenceMgr.getInstance(
                                                thisApp.getInstance()
                                            ).getWaterDateLineTip().toString()
                                        )
                                            openDateLineTipAlert()
                                    }
                                }
                            } else {
                                // Outside the window the dateline is reset to "0", so the tip can
                                // open again the next time a filter enters its last 30 days.
                                PreferenceMgr.getInstance(thisApp.getInstance())
                                    .saveDateline("0")
                            }
                            LogUtil.e(TAG, "currentDate    $today, $daysToFilter1Due")

                            // time_tip_layout is made visible when today is on or past either due
                            // date. No branch here hides it again.
                            val todayDate = dayFormat.parse(today)

                            // set layout status
                            if (todayDate.time >= dayFormat.parse(filter1DueDate).time)
                                view!!.findViewById<LinearLayout>(R.id.time_tip_layout).visibility =
                                    View.VISIBLE
                            if (todayDate.time >= dayFormat.parse(filter2DueDate).time)
                                view!!.findViewById<LinearLayout>(R.id.time_tip_layout).visibility =
                                    View.VISIBLE
                        }
                    } catch (e: Exception) {

                    }
                } else if (it.property.name == "DRINK_COUNT") {
                    // property = DRINK_COUNT
                    try {
                        // The parts of DRINK_COUNT separated by "/" are summed as Ints. A value
                        // without "/" is ignored entirely.
                        var waterCount = 0
                        if (it.property.value == null || it.property.value.isEmpty()) {
                            // no data
                        } else {
                            // check data
                            if (it.property.value.contains("/")) {
                                val datas = it.property.value.split("/")
                                for (data in datas) {
                                    waterCount += Integer.parseInt(data)
                                }
                                // Integer division sets the threshold. A total of 3600000 gives
                                // 3600 and triggers the check, while 3599999 gives 3599 and does
                                // not.
                                LogUtil.e(TAG, "water count is $waterCount")
                                // 3600
                                if (waterCount / 1000 >= 3600) {
                                    // check saved data = "1/1"
                                    if (PreferenceMgr.getInstance(thisApp.getInstance())
                                            .getWaterCount() == "1/1"
                                    ) {
                                    } else {
                                        // open tip alert
                                        if (!usageTipShown) {
                                            // The flag is set before the dialog opens, so repeated
                                            // property loads on this fragment cannot show the tip
                                            // twice. A saved water count of "1/1" suppresses it
                                            // altogether.
                                            usageTipShown = true
                                            openTipAlert()
                                        }
                                    }
                                } else {
                                    // Below the threshold the saved count is reset to "0/0", so
                                    // the tip can appear again once the total crosses it.
                                    PreferenceMgr.getInstance(thisApp.getInstance())
                                        .saveWaterCount("0/0")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A part that is not an integer makes parseInt throw. The catch logs it
                        // and also resets the saved count to "0/0".
                        LogUtil.e(TAG, e.toString())
                        PreferenceMgr.getInstance(thisApp.getInstance())
                            .saveWaterCount("0/0")
                    }
                } else if (it.property.name == "MT_CODE") {
                    // property = MT_CODE
                    try {
                        if (!(it.property.value == "0" && it.property.value == "")) {
                            // Codes are matched by substring from "01" upwards, and the first
                            // match wins. For example, a value containing both "01" and "05" shows
                            // the "01" message. Codes 01 to 04 set a message and make
                            // waring_tip_layout invisible.
                            if (it.property.value.contains("01")) {
                                view!!.findViewById<TextView>(R.id.mt_mode_tv).setText("濾心1使用時間到達")
                                view!!.findViewById<LinearLayout>(R.id.waring_tip_layout).visibility =
                                    View.INVISIBLE
                            } else if (it.property.value.contains("02")) {
                                view!!.findViewById<TextView>(R.id.mt_mode_tv).setText("濾心1使用流量到達")
                                view!!.findViewById<LinearLayout>(R.id.waring_tip_layout).visibility =
                                    View.INVISIBLE
                            } else if (it.property.value.contains("03")) {
                                view!!.findViewById<TextView>(R.id.mt_mode_tv).setText("濾心2使用時間到達")
                                view!!.findViewById<LinearLayout>(R.id.waring_tip_layout).visibility =
                                    View.INVISIBLE
                            } else if (it.property.value.contains("04")) {
                                view!!.findViewById<TextView>(R.id.mt_mode_tv).setText("濾心2使用流量到達")
                                view!!.findViewById<LinearLayout>(R.id.waring_tip_layout).visibility =
                                    View.INVISIBLE
                            } else if (it.property.value.contains("05")) {
                                // Code 05 clears the message and shows the warning layout. Code 06
                                // changes nothing.
                                view!!.findViewById<TextView>(R.id.mt_mode_tv).setText("")
                                view!!.findViewById<LinearLayout>(R.id.waring_tip_layout).visibility =
                                    View.VISIBLE
                            } else if (it.property.value.contains("06")) {
                                // nothing is shown for this code
                            }
                        }
                    } catch (e: Exception) {

                    }
                }
            }
            // check unit; in mode 2 the values come over Bluetooth and setFast converts them
            if (PreferenceMgr.getInstance(thisApp.getInstance()).connectMode == 1) setUnitData()


            // cloes all loading
            htLoading.dismiss()
        }

    }

    /**
     * Converts the text already on screen, in place. Running it twice on the same values would
     * convert twice, so it must follow a fresh write of °C and ml values. setDeviceInfo and
     * setFast each call it once after writing.
     */
    private fun setUnitData() {
        if (temperatureUnit == "f") view!!.findViewById<TextView>(R.id.temp_tv).setText(
            UnitUtil.temperatureCtoF(
                view!!.findViewById<TextView>(R.id.temp_tv).text.toString()
            )
        )
        if (voleumUnit == "oz") view!!.findViewById<TextView>(R.id.volume_tv).setText(
            UnitUtil.volumeMltoOz(
                view!!.findViewById<TextView>(R.id.volume_tv).text.toString()
            )
        )
    }

    /**
     * Requires the view to exist, which is why onViewCreated calls it.
     */
    private fun setButtonEvent() {
        view!!.findViewById<LinearLayout>(R.id.temperature_layout).setOnClickListener {
            // The pickers open only when a dsn is saved and isConnecting is 1. getDeviceSuccess
            // sets that flag, and clearData clears it. Otherwise a toast with empty text is shown.
            if (PreferenceMgr.getInstance(thisApp.getInstance()).getDsn() != "" && PreferenceMgr.getInstance(thisApp.getInstance()).isConnecting == 1)
                openTemperaturePicker()
            else Toast.makeText(
                context,
                "",
                Toast.LENGTH_LONG
            ).show()
        }
        view!!.findViewById<LinearLayout>(R.id.volume_layout).setOnClickListener {
            if (PreferenceMgr.getInstance(thisApp.getInstance()).getDsn() != "" && PreferenceMgr.getInstance(thisApp.getInstance()).isConnecting == 1)
                openVolumePicker()
            else Toast.makeText(
                context,
                "",
                Toast.LENGTH_LONG
            ).show()
        }

        view!!.findViewById<LinearLayout>(R.id.status_layout).setOnClickListener {
            // Here the toast appears only when both conditions fail together: no dsn and not
            // connecting. In every other case the device info screen opens.
            if (PreferenceMgr.getInstance(thisApp.getInstance()).getDsn() == "" && PreferenceMgr.getInstance(
                    thisApp.getInstance()
                ).isConnecting == 0
            )
                Toast.makeText(
                    context,
                    "",
                    Toast.LENGTH_LONG
                ).show()
            else {
                // The safe cast yields null when the host is not HomeActivity, and then nothing
                // happens.
                val activity = activity as? HomeActivity
                Log.i(TAG, "DeviceInfoFragment")
                activity?.onReplaceFragment(DeviceInfoFragment.TAG)
            }
        }
        // Opens the buy_url string resource with ACTION_VIEW in whatever app handles that link.
        view!!.findViewById<Button>(R.id.buy_btn)
            .setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.buy_url)))) }
    }


    // 溫度
    private fun openTemperaturePicker() {
        if (activity != null) {
            // Each opening inflates a new dialog view and replaces mDialogView and mAlertDialog.
            mDialogView = LayoutInflater.from(context)
                .inflate(R.layout.picker_number, null)
            mAlertDialog = AlertDialog.Builder(context)
                .setView(mDialogView)?.show()
            mDialogView.findViewById<TextView>(R.id.number_picker_title_tv)
                .setText(R.string.picker_temperature)
            numberpicker = mDialogView.findViewById<NumberPicker>(R.id.temp_picker)
            // With wrapping off, scrolling stops at the minimum and maximum instead of cycling.
            numberpicker?.wrapSelectorWheel = false
            // The Celsius range is 10 to 100. In Fahrenheit the same bounds are converted by
            // UnitUtil and parsed with parseInt, which throws if the converted text is not a whole
            // number.
            if (temperatureUnit == "f") {
                // F
                numberpicker?.minValue = Integer.parseInt(UnitUtil.temperatureCtoF("10"))
                numberpicker?.maxValue = Integer.parseInt(UnitUtil.temperatureCtoF("100"))
            } else {
                // C
                numberpicker?.minValue = 10
                numberpicker?.maxValue = 100
            }

            newTemperature = view!!.findViewById<TextView>(R.id.temp_tv).text.toString()
            // The wheel starts at the number currently displayed. Any value outside the range is
            // clamped by NumberPicker.
            numberpicker?.value =
                CommonUtil.getStringInt(
                    view!!.findViewById<TextView>(R.id.temp_tv).text.toString()
                )
            numberpicker?.setOnValueChangedListener { picker, oldVal, newVal -> temp_text = newVal.toString() }
            // The confirm button is handled by TemperaturePickerClickListener, built with this
            // fragment. Cancel only dismisses the dialog.
            mDialogView.findViewById<TextView>(R.id.confirm_tv)
                .setOnClickListener(TemperaturePickerClickListener(this))
            mDialogView.findViewById<TextView>(R.id.cancel_tv)
                .setOnClickListener { mAlertDialog?.dismiss() }
        }
    }

    // 出水量
    private fun openVolumePicker() {
        if (activity != null) {

            //設置顯示數字
            var MIN_VALUE = 100
            // In ml the labels run from 100 to 500 in steps of 5, which gives (500-100)/5+1 = 81
            // labels.
            var MAX_VALUE = 500
            var STEP_VALUE = 5

            // In oz the bounds come from UnitUtil with a step of 1.
            if (voleumUnit == "oz") {
                // oz
                MIN_VALUE = Integer.parseInt(UnitUtil.volumeMltoOz("100"))
                MAX_VALUE = Integer.parseInt(UnitUtil.volumeMltoOz("500"))
                STEP_VALUE = 1
            }

            val displayedValues =
                arrayOfNulls<String>((MAX_VALUE - MIN_VALUE) / STEP_VALUE + 1)
            var i = 0
            // The label at index i is MIN_VALUE + i*STEP_VALUE. The picker index must therefore
            // map back to the value by this same formula.
            for (displayValue in MIN_VALUE..MAX_VALUE step STEP_VALUE) {
                displayedValues[i] = displayValue.toString()
                LogUtil.i("$i, setp value is $displayValue")
                i++
            }


            mDialogView =
                LayoutInflater.from(context).inflate(R.layout.picker_number, null)
            mAlertDialog = AlertDialog.Builder(context)
                .setView(mDialogView)?.show()
            mDialogView.findViewById<TextView>(R.id.number_picker_title_tv)
                .setText(R.string.picker_volume)
            numberpicker = mDialogView.findViewById<NumberPicker>(R.id.temp_picker)
            numberpicker?.wrapSelectorWheel = false


            //設置要顯示內容
            numberpicker?.displayedValues = displayedValues

            // For oz the index runs from 0 to 13 with an offset of 3. This matches the labels when
            // the converted bounds are 3 and 16, which gives 14 labels.
            if (voleumUnit == "oz") {
                // oz
                numberpicker?.minValue = 0
                numberpicker?.maxValue = 13
                // The displayed volume must be a plain integer. parseInt is not guarded here, so
                // text such as "--" would throw.
                numberpicker?.value =
                    Integer.parseInt(
                        view!!.findViewById<TextView>(R.id.volume_tv).text.toString()
                    ) - 3
            } else {
                // ml
                numberpicker?.minValue = 0
                numberpicker?.maxValue = 80
                // The ml index is (ml-100)/5. For example, 250 ml gives index 30, and the listener
                // maps it back as 5*30+100 = 250.
                numberpicker?.value =
                    (Integer.parseInt(
                        view!!.findViewById<TextView>(R.id.volume_tv).text.toString()
                    ) - 100) / 5
            }
            // newVoleum stores the volume shown when the picker opened. voleum_text changes only
            // when the wheel moves.
            newVoleum = view!!.findViewById<TextView>(R.id.volume_tv).text.toString()

            //設置是否改變時通知
            numberpicker?.setOnValueChangedListener { picker, oldVal, newVal ->
                if (voleumUnit == "oz")
                    voleum_text = (newVal + 3).toString()
                else
                    voleum_text = (5 * newVal + 100).toString()
            }

            // The confirm button is handled by VolumePickerClickListener, built with this
            // fragment.
            mDialogView.findViewById<TextView>(R.id.confirm_tv)
                .setOnClickListener(VolumePickerClickListener(this))

            mDialogView.findViewById<TextView>(R.id.cancel_tv)
                .setOnClickListener { mAlertDialog?.dismiss() }
        }
    }


    /**
     * Posts TipRunnable, built with this fragment, to the UI thread.
     */
    private fun openTipAlert() {
        activity?.runOnUiThread(TipRunnable(this))
    }

    /**
     * Posts DateLineTipRunnable, built with this fragment, to the UI thread.
     */
    private fun openDateLineTipAlert() {
        activity?.runOnUiThread(DateLineTipRunnable(this))
    }

    // Fragment Action
    fun clearData() {
        // Resets every status view to "--" or empty, with neutral colors. The connection text is
        // left empty in the error color.
        activity?.runOnUiThread {
            // cloes all loading
            htLoading.dismiss()
            view!!.findViewById<ImageView>(R.id.device_connect_status_img).visibility =
                View.GONE
            view!!.findViewById<TextView>(R.id.device_connect_status_tv).visibility =
                View.VISIBLE
            view!!.findViewById<TextView>(R.id.device_connect_status_tv).setText("")
            view!!.findViewById<TextView>(R.id.device_connect_status_tv).setTextColor(
                resources.getColor(R.color.error)
            )

            view!!.findViewById<TextView>(R.id.er_code_tv).setText("--")
            view!!.findViewById<TextView>(R.id.er_code_tv).setTextColor(
                resources.getColor(R.color.black)
            )
            // Saving isConnecting as 0 is what makes the temperature and volume buttons refuse to
            // open their pickers.
            PreferenceMgr.getInstance(thisApp.getInstance()).saveIsConnecting(0)
            view!!.findViewById<TextView>(R.id.op_mode_tv).setText("--")
            view!!.findViewById<TextView>(R.id.temp_tv).setText("--")
            view!!.findViewById<TextView>(R.id.volume_tv).setText("--")
            view!!.findViewById<TextView>(R.id.clear_status_tv).setText("--")
            view!!.findViewById<TextView>(R.id.clear_status_tv).setTextColor(
                resources.getColor(R.color.black)
            )
            view!!.findViewById<TextView>(R.id.clear_date_time_tv).setText("--")
            view!!.findViewById<TextView>(R.id.clear_date_time_tv).setTextColor(
                resources.getColor(R.color.black)
            )
            view!!.findViewById<TextView>(R.id.device_change_date_1_tv).setText("--")
            view!!.findViewById<TextView>(R.id.device_change_date_2_tv).setText("--")

        }
    }

    // Fragment Action


    fun onButtonPressed(uri: Uri) {
        // Does nothing when the host does not implement OnFragmentInteractionListener.
        listener?.onFragmentInteraction(uri)
    }

    /**
     * The listener is stored only when the host context implements the interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    /**
     * The reference is cleared so the fragment does not keep the detached host.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * toByte keeps only the low 8 bits. For example, 0xFB becomes -5, 0x81 becomes -127 and 0x7E
     * becomes 126.
     */
    fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

    // BLE
    val mBluetoothGattCallback: BluetoothGattCallback = HomeGattCallback(this)

    /**
     * 設定取水參數
     */
    private fun setFast(msgs: String?) {
        // Reads the reply with the same volume/temperature layout and defaults as the FAST_0
        // branch. It then always runs setUnitData, so the reply must hold raw °C and ml values. On
        // an exception, the defaults are written without any conversion.
        activity?.runOnUiThread {
            try {
                msgs.let {
                    if (it == null) {
                        view!!.findViewById<TextView>(R.id.temp_tv).text =
                            "25"
                        view!!.findViewById<TextView>(R.id.volume_tv).text =
                            "250"
                    } else {
                        val values = it.split("/")
                        LogUtil.e(TAG, "fase 0 text is " + values[0] + " and " + values[1])
                        view!!.findViewById<TextView>(R.id.temp_tv).text =
                            if (values[1] == "") "25" else values[1]
                        view!!.findViewById<TextView>(R.id.volume_tv).text =
                            if (values[0] == "") "250" else values[0]
                    }
                }
                // The dispenser answers in °C and ml.
                setUnitData()
            } catch (e: Exception) {
                view!!.findViewById<TextView>(R.id.temp_tv).text = "25"
                view!!.findViewById<TextView>(R.id.volume_tv).text = "250"
            }
        }
    }

    /**
     * Every branch currently writes "" to op_mode_tv. When the given value differs from
     * aylaOpMode, it is pushed through CommonSetPresenter under opModeKey, with null sent as "".
     * aylaOpMode is not updated after a push, so every later differing value is pushed again.
     */
    private fun setOpMode(msgs: String?) {
        activity?.runOnUiThread {
            msgs.let {
                if (it == null) {
                    view!!.findViewById<TextView>(R.id.op_mode_tv).text = ""
                } else if (it == "0") {
                    view!!.findViewById<TextView>(R.id.op_mode_tv).text = ""
                } else if (msgs == "1") {
                    view!!.findViewById<TextView>(R.id.op_mode_tv).text = ""
                } else if (msgs == "2") {
                    view!!.findViewById<TextView>(R.id.op_mode_tv).text = ""
                } else {
                    view!!.findViewById<TextView>(R.id.op_mode_tv).text = ""
                }
                // if not match the setting mode, change here
                if (aylaOpMode != msgs) {
                    mCommonSetPresenter?.getPropertyUpdate(opModeKey, msgs ?: "")
                }
            }
        }
    }

    // 16進位轉成字串
    fun hexToAscii(hexStr: String): String {
        // The input is split into two-character chunks, and any chunk equal to "65" is dropped
        // before the pairs are decoded. For example, "416542" becomes "4142", which decodes to
        // "AB".
        var hexStr = hexStr
        var output = ""
        try {
            // Drops each byte 0x65, two hex digits at a time.
            hexStr = hexStr.chunked(2).filter { it != "65" }.joinToString("")
            // With an odd length, the last substring call throws, as does any non-hex pair. The
            // catch then returns whatever text was decoded before the failure.
            var i = 0
            while (i < hexStr.length) {
                val str = hexStr.substring(i, i + 2)
                output += str.toInt(16).toChar()
                i += 2
            }
        } catch (e: Exception) {

        }

        return output
    }

    /**
     * A FAST reply fills the temperature and volume, switches the next query to OP_MODE and marks
     * index 0. An OP_MODE reply does the reverse and marks index 1. Any other request type changes
     * nothing, but every call still ends in callBle.
     */
    fun updateData(requestType : String?, reply: String?) {
        Log.e("","" + requestType + ", " + reply + ", " + click_type)

        if (requestType == "checkFast") {
            // FAST_0
            setFast(reply)
            click_type = "checkOpMode"
            commendDoneArray[0] = 1

        } else if (requestType == "checkOpMode") {
            // OP_MODE
            setOpMode(reply)
            click_type = "checkFast"
            commendDoneArray[1] = 1
        }

        callBle()

    }

    /**
     * Posts CallBleRunnable, built with the activity and this fragment. The post is skipped while
     * the fragment is detached.
     */
    private fun callBle() {
        activity?.let {
            activity?.runOnUiThread(CallBleRunnable(it, this))
        }
    }
}
