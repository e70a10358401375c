/*
 * Shows the user's devices in a list and opens the home screen for the one they pick. Once the
 * view exists, the presenter is asked for the device list. Each device's properties are then
 * requested by list index. The adapter is built only after every property reply has come back.
 * Presenter callbacks move onto the UI thread before they touch views or the loading indicator.
 * Tapping a device stores its identity and connection mode in preferences before starting
 * `HomeActivity`. A private helper can instead find the device by a Bluetooth scan.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.HomeActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.adapter.DeviceListAdapter
import com.wd.wd_one_release.`object`.DeviceInfo
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.ShareUserInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.DevicePresenter
import com.wd.wd_one_release.presenter.IDeviceDataView
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

import java.util.UUID

/**
 * Serves as the presenter's view callback and as the adapter's item-click listener, so both flows
 * report back here.
 */
class DeviceListFragment : Fragment() ,IDeviceDataView, DeviceListAdapter.OnItemClickListener {

    /**
     * Set in `onAttach` only when the host activity implements the interface, and cleared in
     * `onDetach`.
     */
    private var listener: OnFragmentInteractionListener? = null

    private lateinit var mRecyclerView: RecyclerView

    /**
     * Created in `onCreate`; calls go through `?.`, so they do nothing while it is still null.
     */
    private var mDevicePresenter: DevicePresenter? = null
    private var mSendValue: ByteArray? = null

    private val UUID_SERVICE_CHANNEL = BluetoothUtils.UUID_SERVICE_CHANNEL
    private val UUID_CHARACTERISTIC_CHANNEL = BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL

    private val UUID_0 = BluetoothUtils.UUID_0
    private val UUID_1 = BluetoothUtils.UUID_1
    private val UUID_2 = BluetoothUtils.UUID_2

    private var mBluetoothGatt: BluetoothGatt? = null
    //the Bluetooth device found during the scan
    private var mDevice: BluetoothDevice? = null

    lateinit var mDialogView: View
    var mAlertDialog: AlertDialog? = null
    /**
     * Assigned only in `getDeviceListSuccess` when the list is non-empty; reading it before that
     * throws `UninitializedPropertyAccessException`.
     */
    lateinit var devices: MutableList<DeviceListInfo>
    /**
     * Counts property replies; when it equals `devices.size`, every device has its properties.
     */
    var itemsCount = 0
    /**
     * Created in `onCreate` only when a context is available, and dismissed on every path that
     * ends loading.
     */
    lateinit var htLoading: HTLoading

    companion object {
        /**
         * Returns a fresh fragment with no arguments bundle.
         */
        fun newInstance(): DeviceListFragment {
            return DeviceListFragment()
        }
        val TAG: String = "DeviceListFragment"
    }

    override fun getTokenFail() {
        TODO("not implemented")
    }

    override fun getDeviceNull() {
        TODO("Not yet implemented")
    }

    override fun getDeviceSuccess(item: DeviceListInfo) {
        TODO("not implemented")
    }

    /**
     * Replies may arrive in any order, so `position` says which device they belong to. With three
     * devices, replies for 2, 0 and 1 each fill their slot, and only the third reply (count 3 ==
     * size) builds the adapter.
     */
    override fun getDevicePropertiesAllByPositionSuccess(items: MutableList<PropertieListInfo>, position: Int) {
        activity?.runOnUiThread {

            devices[position].propertie = items
            itemsCount++
            if (itemsCount == devices.size) {
                // A new adapter is built once all properties are in, so no row is drawn without
                // its properties.
                mRecyclerView.adapter = context?.let { DeviceListAdapter(devices, it) }
                (mRecyclerView.adapter as DeviceListAdapter).setOnItemClickAppearanceListener(this)
                // Hides the empty-list message now that devices are shown.
                val deviceNull = view!!.findViewById<TextView>(R.id.device_null_tv)
                deviceNull.visibility = View.GONE
                htLoading.dismiss()
            }

        }
    }

    /**
     * A successful set only needs the loading indicator closed.
     */
    override fun onSuccessSet(context: Context) {
        activity?.runOnUiThread {
            htLoading.dismiss()
        }
    }

    /**
     * Closes the loading indicator and shows a long toast saying the network connection was lost.
     */
    override fun getNetworkError() {
        activity?.runOnUiThread {
            htLoading.dismiss()
            Toast.makeText(context, "目前行動裝置連線已斷開，請確認網路連線狀態", Toast.LENGTH_LONG).show()
        }
    }

    override fun getDeviceShareDeleteSuccess() {
        TODO("not implemented")
    }

    override fun getDeviceShareListSuccess(items: MutableList<ShareUserInfo>){
        TODO("not implemented")
    }

    override fun getDeviceShareSuccess(s: String) {
        TODO("not implemented")
    }

    override fun getDeviceShareFail() {
        TODO("not implemented")
    }

    /**
     * Both branches store the same product name, key, DSN and MAC. Only the connect mode differs:
     * exactly "WIFI" saves 1, and any other string saves 2. Nothing happens when the fragment has
     * no activity.
     */
    override fun onClickItem(context: Context, item: DeviceInfo, connect_type: String) {
        val activity = activity
        if (null != activity) {
            if(connect_type == "WIFI") {
                PreferenceMgr.getInstance(thisApp.instance).saveDevice(item.product_name)
                PreferenceMgr.getInstance(thisApp.instance).saveDeviceId(item.key)
                PreferenceMgr.getInstance(thisApp.instance).saveDsn(item.dsn)
                PreferenceMgr.getInstance(thisApp.instance).saveMacAddress(item.mac)
                PreferenceMgr.getInstance(thisApp.instance).saveConnectMode(1)
                activity.startActivity(Intent(activity, HomeActivity::class.java))
            }
            else{
                LogUtil.e(TAG, item.mac)
                PreferenceMgr.getInstance(thisApp.instance).saveDevice(item.product_name)
                PreferenceMgr.getInstance(thisApp.instance).saveDeviceId(item.key)
                PreferenceMgr.getInstance(thisApp.instance).saveDsn(item.dsn)
                PreferenceMgr.getInstance(thisApp.instance).saveMacAddress(item.mac)
                PreferenceMgr.getInstance(thisApp.instance).saveConnectMode(2)
                activity.startActivity(Intent(activity, HomeActivity::class.java))
            }

        }
    }

    /**
     * Turns Bluetooth on, registers the scan receiver and starts a scan. After 5000 ms it stops
     * the scan and parses `getDeviceAddress()`, which holds comma-separated entries. Each entry is
     * split on a space into a name part and a MAC. For example, the entry "X:12 M" gives `hex` =
     * ["X","12"]; it matches when `decimalCode` contains "12", and then "M" is used as the MAC.
     */
    private fun connectToBle(decimalCode: String, item: DeviceInfo){
        //enable bluetooth and scan for nearby devices
        activity?.let {
            BluetoothUtils.checkBleDevice(it)
            BluetoothUtils.getBluetoothAdapter(it).enable()
            BluetoothUtils.registerBluetoothReceiver(it, BluetoothUtils.BluetoothBroadcastReceiver())

            BluetoothUtils.searchBluetooth(it)

            // The no-argument `Handler()` posts to the looper of the calling thread, so the
            // delayed block runs there after the scan window.
            Handler().postDelayed({
                try {
                    LogUtil.i(TAG, "stop search ble")
                    BluetoothUtils.stopSearthBltDevice(it)
                    LogUtil.i(TAG, "device address: ${BluetoothUtils.getDeviceAddress()}")
                    //all devices are searched now
                    var deviceAddressArray = BluetoothUtils.getDeviceAddress().split(',').toTypedArray()
                    // Records whether any scanned entry matched, to decide whether to show the
                    // not-found path.
                    var flag = false
                    for(i in deviceAddressArray.indices){
                        var deviceAddress_macArray = deviceAddressArray[i].split(' ')
                        var hex = deviceAddress_macArray[0].split(':')
                        LogUtil.i(TAG, decimalCode)
                        if(decimalCode.contains(hex[1])) {
                            LogUtil.i(TAG, "device address = ${deviceAddress_macArray[1]}")
                            mDevice = BluetoothUtils.getBluetoothAdapter(it).getRemoteDevice(deviceAddress_macArray[1])

                            PreferenceMgr.getInstance(thisApp.instance).saveDevice(item.product_name)

                            PreferenceMgr.getInstance(thisApp.instance).saveDeviceId(item.key)
                            PreferenceMgr.getInstance(thisApp.instance).saveDsn(item.dsn)
                            // Saves the MAC found by the scan rather than `item.mac`, unlike
                            // `onClickItem`.
                            PreferenceMgr.getInstance(thisApp.instance).saveMacAddress(deviceAddress_macArray[1])

                            //matching device found
                            activity?.runOnUiThread {
                                htLoading.dismiss()
                            }
                            val intent = Intent(it, HomeActivity::class.java)
                            it.startActivity(intent)
                            flag = true
                        }
                    }
                    // With no match, only the loading indicator is closed and a toast is shown; no
                    // screen is opened.
                    if(!flag){
                        activity?.runOnUiThread {
                            htLoading.dismiss()
                        }
                        Toast.makeText(context, "", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        htLoading.dismiss()
                    }
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show()
                    LogUtil.e("$e")
                }

            }, 5000L)

        }
    }

    /**
     * Each device's properties are requested with its index so that
     * `getDevicePropertiesAllByPositionSuccess` can write them back into the right slot. An empty
     * list only closes the loading indicator and builds no adapter.
     */
    override fun getDeviceListSuccess(items: MutableList<DeviceListInfo>) {
        activity?.runOnUiThread {
            if(items.isNotEmpty()) {
                devices = items
                for ((i, device) in devices.withIndex()) {
                    mDevicePresenter?.getPropertiesAll(device.device.key, i)
                }
            } else{
                htLoading.dismiss()
            }

        }

        // The log line is written only while the fragment is attached.
        if (null != activity) {
            LogUtil.i("get device list success")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must exist before `onViewCreated` calls `getDeviceList`, because a null
        // presenter makes that call do nothing.
        mDevicePresenter = DevicePresenter(this)

        context?.let { htLoading = HTLoading(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_device_list, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout manager is set before loading starts, so the adapter attached later can lay
        // out rows.
        mRecyclerView = view.findViewById(R.id.device_list_recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(context)

        getDeviceList()
    }

    /**
     * Makes the presenter request from the UI thread.
     */
    private fun getDeviceList(){
        activity?.runOnUiThread {
            mDevicePresenter?.getDeviceList()
        }
    }

    /**
     * Passes the URI to the host activity, if it implements the listener.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Hosts that don't implement the interface are allowed; `listener` then stays null and
        // `onButtonPressed` does nothing.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference avoids calling a detached host.
        listener = null
    }

    /**
     * Callback that the host activity implements to receive URIs from `onButtonPressed`.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
