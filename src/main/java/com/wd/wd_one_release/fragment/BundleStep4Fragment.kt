/*
 * Runs the final binding step for a product and offers two routes: the Wi-Fi button opens the
 * Wi-Fi list screen, and the Bluetooth button scans for ten seconds and picks the scanned device
 * whose name matches the stored bundle code. For the Bluetooth route it makes two GATT connections
 * in turn. Each connection enables notifications, writes the command held in mSendValue and
 * handles the reply in checkDeviceInfo, with bundleStep telling the two exchanges apart. A
 * verified second reply starts a chain of presenter callbacks: bundle device, then device name,
 * then all properties, then a CON_TYPE update. A success in that chain ends on the Bluetooth
 * success screen. A 30-second watchdog reads isConnected and reports failure if the second reply
 * has not arrived.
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
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.BundleActivity
import com.wd.wd_one_release.LoginActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.WifiListInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.BundlePresenter
import com.wd.wd_one_release.presenter.CommonSetPresenter
import com.wd.wd_one_release.presenter.DeviceInfoPresenter
import com.wd.wd_one_release.presenter.IBundleDataView
import com.wd.wd_one_release.presenter.ICommonSetDataView
import com.wd.wd_one_release.presenter.IDeviceInfoDataView
import com.wd.wd_one_release.presenter.IPropertiesDataView
import com.wd.wd_one_release.presenter.PropertiesPresenter
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

import java.util.UUID

/**
 * Serves as the view for four presenters, and each success callback below starts the next request
 * in the binding chain.
 */
class BundleStep4Fragment : Fragment(), IBundleDataView, ICommonSetDataView, IPropertiesDataView, IDeviceInfoDataView {

    private var listener: OnFragmentInteractionListener? = null

    private var mBundlePresenter: BundlePresenter? = null
    private var mPropertiesPresenter: PropertiesPresenter? = null
    private var mCommonSetPresenter: CommonSetPresenter? = null
    private var mDeviceInfoPresenter: DeviceInfoPresenter? = null

    private var update_step = 0

    /**
     * Created in onCreate only when a context is available, and every show or dismiss call below
     * depends on that having happened.
     */
    lateinit var htLoading: HTLoading

    /**
     * Resolved from the MAC address of the matched scan entry, and reused for the second
     * connection in checkDeviceInfo.
     */
    var mDevice: BluetoothDevice? = null
    var mBluetoothGatt: BluetoothGatt? = null
    /**
     * Holds the command that onDescriptorWrite sends on every connection, and it is replaced
     * before each reconnect.
     */
    var mSendValue: ByteArray? = null

    //發送訊號Channel
    val UUID_SERVICE_CHANNEL = BluetoothUtils.UUID_SERVICE_CHANNEL
    val UUID_CHARACTERISTIC_CHANNEL = BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL

    //讀取裝置訊息Channel
    val UUID_0 = BluetoothUtils.UUID_0
    /**
     * onServicesDiscovered takes UUID_0 as the service, UUID_1 as its characteristic and UUID_2 as
     * that characteristic's descriptor, and enables notifications through them.
     */
    val UUID_1 = BluetoothUtils.UUID_1
    val UUID_2 = BluetoothUtils.UUID_2

    /**
     * A hex string read from preferences; it is parsed in base 16 for the scan match and compared
     * case-insensitively with the first reply.
     */
    var bundleCode = ""
    private var responseStr = ""
    /**
     * Set to 0 before any match, 1 after the scan match and 2 once the first reply contains the
     * bundle code; checkDeviceInfo branches on this value.
     */
    var bundleStep = 0
    /**
     * Set only when the step-2 reply arrives; the watchdog in checkBundleStatus reads it.
     */
    private var isConnected = false

    /**
     * Each presenter is given this fragment as its view, so its results come back through the
     * override methods below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBundlePresenter = BundlePresenter(this)
        mPropertiesPresenter = PropertiesPresenter(this)
        mCommonSetPresenter = CommonSetPresenter(this)
        mDeviceInfoPresenter = DeviceInfoPresenter(this)


        context?.let{
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bundle_step4, container, false)
    }

    /**
     * Each Int is cut to its low 8 bits by toByte, so for example 200 becomes the signed byte -56.
     */
    fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

    /**
     * The listeners only capture bundleCode when clicked, so reading it after setButtonEvent still
     * takes effect before any click.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setButtonEvent()

        bundleCode = PreferenceMgr.getInstance(thisApp.getInstance()).bundleCode.toString()
        LogUtil.e(TAG,"onViewCreate bundleCode: $bundleCode")
    }

    /**
     * view!! holds because this runs from onViewCreated, after the layout has been inflated.
     */
    private fun setButtonEvent(){
        view!!.findViewById<Button>(R.id.type_wifi_btn).setOnClickListener {
            val bundleActivity = activity as? BundleActivity
            Log.i(TAG,"BundleFromWifiFragment")

            // On API 26 through 28 a notice dialog comes first and navigation waits for its
            // confirm button; other versions navigate at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(bundleActivity)
                builder.setTitle("")
                builder.setMessage(R.string.bundle_tips_for_android_9)
                builder.setPositiveButton("確認"){dialog, which ->
                    dialog.dismiss()
                    bundleActivity?.onReplaceFragment(BundleWifiListFragment.TAG)
                }
                builder.setCancelable(false)
                this@BundleStep4Fragment.activity?.runOnUiThread{
                    builder.create().show()
                }
            }else{
                bundleActivity?.onReplaceFragment(BundleWifiListFragment.TAG)
            }

        }

        view!!.findViewById<Button>(R.id.type_bluetooth_btn).setOnClickListener {
            val hostActivity = activity

            hostActivity?.let {
                val builder: AlertDialog.Builder = AlertDialog.Builder(it)
                builder.setTitle(R.string.bluetooth_connect_title)
                builder.setMessage(R.string.bluetooth_connect_des)
                // Confirming starts the scan: it shows the loading view, checks BLE support,
                // enables the adapter, registers the scan receiver, starts discovery and clears
                // previously gathered addresses.
                builder.setPositiveButton("確認"){ dialog, which ->
                    activity?.runOnUiThread{
                        htLoading.setLoadingText("正在綁定產品中...").show()
                    }
                    BluetoothUtils.checkBleDevice(hostActivity)
                    BluetoothUtils.getBluetoothAdapter(hostActivity).enable()
                    BluetoothUtils.registerBluetoothReceiver(hostActivity,BluetoothUtils.BluetoothBroadcastReceiver())
                    BluetoothUtils.searchBluetooth(hostActivity)
                    BluetoothUtils.clearDeviceAddress()

                    // Handler() binds to the looper of the click's thread, which is the main
                    // thread, so the Toasts below run there; after 10000 ms discovery is stopped
                    // and the results are parsed.
                    Handler().postDelayed({
                        try {
                            LogUtil.i(TAG,"stop search ble")
                            BluetoothUtils.stopSearthBltDevice(hostActivity)

                            LogUtil.i(TAG, "device address: ${BluetoothUtils.deviceAddress}")
                            // Entries are comma-separated as "prefix:name/MAC"; "/" is split
                            // first, so colons inside the MAC do no harm. Example: bundleCode "1F"
                            // gives "31", which matches the entry "X:31/00:11:22:33:44:55".
                            val foundDevices = BluetoothUtils.deviceAddress.split(',').toTypedArray()
                            var isFound = false

                            // toLong(16) throws on a non-hex bundleCode, and the catch below
                            // handles that the same way as a device that was not found.
                            val decimalCode = bundleCode.toLong(16).toString()

                            for(i in foundDevices.indices){
                                val nameAndAddress = foundDevices[i].split('/')
                                val nameParts = nameAndAddress[0].split(":")
                                LogUtil.i(TAG, "codeToInt: $decimalCode, productName: ${nameParts[1]}")

                                // A match arms the 30-second watchdog, resolves the device, moves
                                // to step 1 and opens the first GATT connection without
                                // autoConnect.
                                if (decimalCode == nameParts[1]){
                                    isFound = true
                                    LogUtil.i(TAG,"device address = bundleCode")
                                    checkBundleStatus()
                                    mDevice = BluetoothUtils.getBluetoothAdapter(hostActivity).getRemoteDevice(nameAndAddress[1])
                                    bundleStep = 1
                                    mSendValue = byteArrayOfInts(251, 248, 126)
                                    mBluetoothGatt = mDevice?.connectGatt(hostActivity, false, mBluetoothGattCallback)
                                }
                            }
                            if (!isFound) {
                                activity?.runOnUiThread{
                                    htLoading.dismiss()
                                }
                                Toast.makeText(context,"找不到此裝置，請重新選擇綁定方式",Toast.LENGTH_LONG).show()
                            }

                        }catch (e:Exception){
                            activity?.runOnUiThread{
                                htLoading.dismiss()
                            }
                            LogUtil.e(e.toString())
                            Toast.makeText(context,"找不到此裝置，請重新選擇綁定方式",Toast.LENGTH_LONG).show()
                        }
                    },10000)
                }
                activity?.let{ ac ->
                    ac.runOnUiThread {
                        builder.create().show()
                    }
                }

            }
        }
    }

    /**
     * Called from the watchdog handler, and it hops to the UI thread for the dismiss and the
     * Toast.
     */
    private fun bundleError(){
        activity?.runOnUiThread{
            htLoading.dismiss()
            Toast.makeText(context,"找不到此裝置，請重新選擇綁定方式",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The delayed check is never cancelled, so it fires 30 s after each match and reports failure
     * unless step 2 has set isConnected by then.
     */
    fun checkBundleStatus(){
        LogUtil.e(TAG,"=======================")
        Handler().postDelayed({
            if (!isConnected) {
                LogUtil.e(TAG,"=======================")
                bundleError()
            }},30000)
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Attaching to a host that does not implement the listener fails immediately with a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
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
     * Clears all stored preferences, opens the login screen and finishes the host activity.
     */
    override fun getDeviceTokenFail() {
        var activity = activity
        activity?.let {
            // clear data and go to login activity
            Log.e(HomeFragment.TAG, "token fail")
            PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
            it.startActivity(Intent(it, LoginActivity::class.java))
            it.finish()

            this@BundleStep4Fragment.activity?.runOnUiThread {
                htLoading.dismiss()
            }
        }
    }

    override fun getWifiStatusFail() {
        TODO("not implemented")
    }

    override fun getCheckError() {
        TODO("not implemented")
    }

    override fun getCheckBundleDeviceFail() {
        TODO("not implemented")
    }

    override fun getCheckBundleDeviceSuccess() {
        TODO("not implemented")
    }

    override fun getWifiConnectFail() {
        activity?.runOnUiThread {
            LogUtil.e(TAG,"getWifiConnectFail")
            Toast.makeText(context,"找不到可註冊設備，請確定設備是否已被其他用戶綁定過。",Toast.LENGTH_LONG).show()
        }
    }

    override fun getWifiScanListFail() {
        activity?.runOnUiThread {
            LogUtil.e(TAG,"getWifiScanListFail")
            htLoading.dismiss()
        }
    }

    override fun getNetworkError() {
        activity?.runOnUiThread {
            LogUtil.e(TAG,"getNetworkError")
            htLoading.dismiss()
        }

    }

    override fun getDeviceResetSuccess() {
        TODO("not implemented")
    }

    override fun getDeviceListSuccess(items: MutableList<DeviceListInfo>) {
        TODO("Not yet implemented")
    }

    override fun getDevicePropertiesAllFail() {
        activity?.runOnUiThread {
            LogUtil.e(TAG,"getDevicePropertiesAllFail")
            htLoading.dismiss()
        }
    }

    override fun getDeviceDeleteSuccess() {
        TODO("not implemented")
    }

    override fun getDeviceDeleteFail() {
        TODO("not implemented")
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
     * Takes the key of the property named CON_TYPE, where a later match overwrites an earlier one,
     * and asks for its value to be set to "BLE". If nothing matches, the request is still sent
     * with the initial key.
     */
    override fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>) {
        var activity = activity
        activity?.let {
            var propertyKey: String = ""
            for (item in items) {
                if (item.property.name == "CON_TYPE") {
                    propertyKey = item.property.key
                    update_step = 1
                }
            }

            mCommonSetPresenter?.getPropertyUpdate(propertyKey, "BLE")
        }
    }

    /**
     * The last link of the binding chain: it hides the loading view and switches the host to the
     * Bluetooth success screen.
     */
    override fun getPropertyUpdateSuccess() {
        activity?.runOnUiThread{
            htLoading.dismiss()
            val mActivity = activity as? BundleActivity
            mActivity?.onReplaceFragment(BluetoothSuccessFragment.TAG)
        }

    }

    override fun getPropertyUpdateFail() {
        TODO("not implemented")
    }

    override fun getWifiScanStartSuccess() {
        TODO("not implemented")
    }

    override fun getWifiScanListSuccess(item: WifiListInfo) {
        TODO("not implemented")
    }

    override fun getWifiStatusSuccess(connect_ssid: String) {
        TODO("not implemented")
    }

    /**
     * The argument is not used; the chain continues only if a device name is stored in
     * preferences.
     */
    override fun getBundleDeviceSuccess(s: String) {
        var activity = activity
        activity?.let {
            var deviceName = PreferenceMgr.getInstance(thisApp.getInstance()).bundleDevice
            deviceName?.let {
                mDeviceInfoPresenter?.getUpdateDeviceName(it)
            }
        }
    }

    override fun getWifiConnectSuccess() {
        TODO("not implemented")
    }

    /**
     * Continues with a request for all properties, but only when a device id is stored.
     */
    override fun getUpdateDeviceNameSuccess() {
        var activity = activity

        activity?.let {
            var deviceId = PreferenceMgr.getInstance(thisApp.getInstance()).deviceId
            deviceId?.let {
                mPropertiesPresenter?.getPropertiesAll(it)
            }
        }
    }

    override fun getWifiTestConnect() {
        TODO("not implemented")
    }

    /**
     * Shared by both connections; because these callbacks are delivered off the main thread, the
     * UI work they trigger goes through runOnUiThread.
     */
    private val mBluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            // Services must be discovered before getService can return the notify and command
            // characteristics.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.i(TAG, "Connected to GATT server, bundle step $bundleStep")
                // 连接成功，开始服务发现
                gatt?.discoverServices()
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.i(TAG, "Connected to GATT server close, bundle step $bundleStep")
                // Closing the disconnected client lets the step-2 connectGatt start with a fresh
                // BluetoothGatt.
                gatt?.close()
            }
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                LogUtil.i(TAG, "Connected to GATT server connecting.")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if(gatt == null) {
                LogUtil.e(TAG,"descriptor == null")
                return
            }
            // A missing service, characteristic or descriptor ends this connection, leaving the
            // watchdog to report failure.
            val service = gatt.getService(UUID_0)
            val characteristic = service?.getCharacteristic(UUID_1)
            val descriptor = characteristic?.getDescriptor(UUID_2)
            if(characteristic == null || descriptor == null) {
                LogUtil.e(TAG,"descriptor == null")
                gatt.disconnect()
                return
            }
            // Notifications need both the local setCharacteristicNotification and the descriptor
            // write that tells the device to push values.
            if(!gatt.setCharacteristicNotification(characteristic, true)) {
                LogUtil.e(TAG, "")
            }
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if(!gatt.writeDescriptor(descriptor)) {
                LogUtil.e(TAG, "")
            }
        }

        // Writing the command only after the notification descriptor is written means the reply
        // cannot arrive before notifications are on; the descriptor write status is not checked.
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            val characteristic = gatt?.getService(UUID_SERVICE_CHANNEL)?.getCharacteristic(UUID_CHARACTERISTIC_CHANNEL)
            if (characteristic == null) {
                LogUtil.e(TAG, "characteristic disconnect")
                gatt?.disconnect()
                return
            } else {
                characteristic.value = mSendValue
                if(!gatt.writeCharacteristic(characteristic)) {
                    LogUtil.e(TAG, "writeCharacteristic disconnect")
                    gatt.disconnect()
                }
            }
        }

        // Only logs the value that was written; the reply is handled in onCharacteristicChanged.
        override fun onCharacteristicWrite(
                gatt: BluetoothGatt?,
                characteristic: BluetoothGattCharacteristic?,
                status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            var builder = StringBuilder()

            characteristic?.value?.let {
                for (item in it.toList()) {
                    if (item > 0) {
                        builder.append(String.format("", item))
                    }
                }
            }

            LogUtil.i(builder.toString())
        }

        // Each byte is turned into two hex digits and then back into characters. Negative bytes
        // give eight-digit hex strings and are skipped, so only bytes 0 to 127 remain. Example:
        // 0x41 gives "41" and then "A", while -1 gives "ffffffff" and is dropped.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)

            LogUtil.e(TAG, "onCharacteristicChanged")

            var stringBuilder = StringBuilder()
            var responseData = ""
            characteristic?.value?.let{
                for (c in it) {
                    if (Integer.toHexString(c.toInt()).length <= 2 && Integer.toHexString(c.toInt()) != "") {
                        responseData += String.format("%02x", c)
                    }
                    stringBuilder.append(Integer.toHexString(c.toInt()))
                }
            }
            LogUtil.e(TAG, "responseStr: $responseData")
            var text = hexToAscii(responseData)
            LogUtil.e(TAG, "$bundleStep-----text: $text")

            // Every notification ends the connection, and checkDeviceInfo then decides whether a
            // second connection is opened.
            gatt?.disconnect()
            checkDeviceInfo(hexToAscii(responseData))
        }
    }

    /**
     * In step 1 the reply must contain the bundle code, and then the second command is sent over a
     * new connection. In step 2 any reply is accepted and stored as the DSN along with the MAC and
     * connect mode 2, and then the presenter chain starts. Any other case just hides the loading
     * view.
     */
    fun checkDeviceInfo(responseText: String){

        LogUtil.e(TAG,"bundle step : $bundleStep, ${responseText.toLowerCase()}")
        if (bundleStep == 1 && responseText.toLowerCase().contains(bundleCode.toLowerCase())) {
            activity?.let {
                try {
                    bundleStep = 2
                    mSendValue = byteArrayOfInts(251, 249, 126)
                    mBluetoothGatt = mDevice?.connectGatt(it, false, mBluetoothGattCallback)
                }catch (e:java.lang.Exception){
                    LogUtil.e(e.toString())
                }
            }

        } else if (bundleStep == 2) {
            activity?.let {
                isConnected = true
                PreferenceMgr.getInstance(thisApp.getInstance()).saveDsn(responseText)
                // mDevice was assigned before step 1 began, so it is non-null once step 2 is
                // reached.
                PreferenceMgr.getInstance(thisApp.getInstance()).saveMacAddress(mDevice!!.address)
                PreferenceMgr.getInstance(thisApp.getInstance()).saveConnectMode(2)
                LogUtil.e(TAG, "${mDevice?.address}")
                mBundlePresenter?.getBundleDevice()
            }
        }else{
            activity?.runOnUiThread {
                htLoading.dismiss()
            }
            LogUtil.e(TAG, "=======================")
        }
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
    /**
     * Reads pairs of hex digits as character codes, for example "4142" gives "AB". An odd length
     * makes substring throw; the caller builds its input from two-digit pairs.
     */
    fun hexToAscii(hexStr: String): String {
        val output = StringBuilder("")

        var i = 0
        while (i < hexStr.length) {
            val str = hexStr.substring(i, i+2)
            output.append(Integer.parseInt(str, 16).toChar().toString())
            i += 2
        }

        return output.toString()
    }
    /**
     * TAG labels this fragment's log lines; newInstance takes no arguments and sets no state.
     */
    companion object {
        val TAG = "BundleStep4Fragment"

        /**
         * @return A new instance of fragment BundleStep4Fragment.
         */
        fun newInstance() =
                BundleStep4Fragment()
    }
}
