/*
 * Shows a water-settings screen with a "direct" panel and two lists of device properties, filled
 * either by the properties presenter or by reading each value from the device over Bluetooth LE.
 * The presenter reports back through the IPropertiesDataView callbacks. With connect mode 1 the
 * lists are shown at once; otherwise the fragment opens one GATT connection per command, writes a
 * three-byte command from commendArray, and decodes the notified reply in hexToAscii. updateData
 * then stores the value and marks the command done, and callBle opens the next connection two
 * seconds later. A one-second main-thread poll also calls callBle while canCheckBleStatus is set,
 * and a null mBluetoothGatt is the shared signal that no connection is open.
 */
package com.wd.wd_one_release.fragment

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.LoginActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.WaterSetActivity
import com.wd.wd_one_release.adapter.PropertiesFastAdapter
import com.wd.wd_one_release.adapter.PropertiesSituatAdapter
import com.wd.wd_one_release.`object`.Propertie
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.IPropertiesDataView
import com.wd.wd_one_release.presenter.PropertiesPresenter
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

/**
 * Acts as the presenter's view and as the click listener for both adapters, so the adapters report
 * row taps straight back to onClickItem and onClickItemFast.
 */
class WaterSettingFragment : Fragment(),
    IPropertiesDataView,
    PropertiesSituatAdapter.OnItemClickListener,
    PropertiesFastAdapter.OnItemFastClickListener
    {

    // Host activity, set in onAttach only when it implements OnFragmentInteractionListener and
    // cleared in onDetach.
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var mRecyclerView_SITUAT: RecyclerView
    private lateinit var mRecyclerView_FAST: RecyclerView
    // Created in onCreate with this fragment as its view; getProperties goes through it and
    // results come back through the IPropertiesDataView callbacks.
    private var mPropertiesPresenter: PropertiesPresenter? = null
    private var c = 0
    // Remote device looked up from the stored MAC address in the Bluetooth branch of
    // getDevicePropertiesSuccess; callBle connects to it for every later command.
    var mDevice: BluetoothDevice? = null
    // Current GATT connection, where null means none is open; both places in this fragment that
    // call connectGatt only do so while it is null.
    var mBluetoothGatt: BluetoothGatt? = null
    // Command bytes for the next write; onDescriptorWrite sends whatever this holds once
    // notifications are on, so it must be set before connectGatt is called.
    var mSendValue: ByteArray? = null
    private var b_index:Int = 0
    // Slash-separated direct setting such as "250/25", optionally with a third part; setDirect
    // shows part 0 as volume, part 1 as temperature and part 2 as title.
    private var directSetValue: String = ""
    // Unit setting from the last presenter success, passed to every WaterSetActivity launch as
    // unit_set.
    private var unit_set: String = ""

    // Situation rows for the common list; in Bluetooth mode updateData writes replies into indexes
    // 0 to 3.
    var dataSITUAT: List<PropertieListInfo> = emptyList()
    // Fast rows without the direct item in Bluetooth mode; updateData writes replies into indexes
    // 0 to 8.
    var dataFAST: List<PropertieListInfo> = emptyList()

    // Loading dialog built in onCreate only when a context exists; getProperties shows it and the
    // success, failure and reply paths dismiss it.
    lateinit var htLoading: HTLoading
    // First item of the fast list, held apart for the direct panel; the click handler checks
    // isInitialized because this is only set once a success arrives.
    lateinit var directSet: PropertieListInfo
    // Main-thread handler that runs the poll runnable and its one-second repeats.
    private val mainHandler = Handler(Looper.getMainLooper())
    private var poll: Runnable? = null

    // Command codes read from the device, in send order; index i pairs with commendDoneArray[i],
    // and each code is sent as 0xFB, code, 0x7E.
    var commendArray = intArrayOf(0x81, 0x7C, 0x7D, 0x7E, 0x7F, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8A)
    // updateData sets an entry to 1 once the reply for the matching command is stored; callBle
    // picks the first index from 1 upward that is still 0.
    var commendDoneArray = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    // Turned on only in the Bluetooth branch of getDevicePropertiesSuccess; until then each poll
    // tick only reschedules itself.
    var canCheckBleStatus = false
    var propNameArray = arrayListOf<String>( "FAST_0","SITUAT_1", "SITUAT_2", "SITUAT_3","SITUAT_4","FAST_1","FAST_2","FAST_3","FAST_4","FAST_5","FAST_6","FAST_7","FAST_8","FAST_9")

    // Clears all stored preferences and replaces the host with LoginActivity; the dialog dismissal
    // is queued on the UI thread after finish is requested.
    override fun getDeviceTokenFail() {
        activity?.let {
            Log.e(HomeFragment.TAG, "token fail")
            PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
            it.startActivity(Intent(it, LoginActivity::class.java))
            it.finish()
            activity?.runOnUiThread(Runnable { htLoading.dismiss() })
        }
    }

    // Only dismisses the loading dialog and shows a long toast; the lists keep whatever they
    // showed before.
    override fun getNetworkError() {
        activity?.runOnUiThread(Runnable {
        htLoading.dismiss()
            Toast.makeText(context,"目前行動裝置連線已斷開，請確認網路連線狀態",Toast.LENGTH_LONG).show()
        })
    }

    // Handled the same way as a token failure: stored preferences are cleared and the user is sent
    // to LoginActivity.
    override fun getDevicePropertiesAllFail() {
        activity?.let {
            Log.e(HomeFragment.TAG, "token fail")
            PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
            it.startActivity(Intent(it, LoginActivity::class.java))
            it.finish()
            activity?.runOnUiThread(Runnable { htLoading.dismiss() })
        }
    }

    override fun getDevicePropertiesAllSuccess(data: MutableList<PropertieListInfo>) {
        TODO("not implemented")
    }

    // Opens WaterSetActivity for a fast-list row with type "customer", passing the row's name,
    // display name, value and key plus the current unit_set; a connecting flag of 0 gets a short
    // toast instead.
    override fun onClickItemFast(context: Context, item: Propertie) {
        activity?.let {
            if (PreferenceMgr.getInstance(thisApp.getInstance()).getIsConnecting() == 0) {
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(it, WaterSetActivity::class.java)
                intent.putExtra("name", item.name)
                intent.putExtra("display_name", item.display_name)
                intent.putExtra("type", "customer")
                intent.putExtra("value", item.value)
                intent.putExtra("key", item.key)
                intent.putExtra("unit_set", unit_set)
                it.startActivity(intent)
            }
        }
    }

    // Same as onClickItemFast but for a situation row, so the type extra is "common".
    override fun onClickItem(context: Context, item: Propertie) {
        activity?.let {
            if (PreferenceMgr.getInstance(thisApp.getInstance()).getIsConnecting() == 0) {
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(it, WaterSetActivity::class.java)
                intent.putExtra("name", item.name)
                intent.putExtra("display_name", item.display_name)
                intent.putExtra("type", "common")
                intent.putExtra("value", item.value)
                intent.putExtra("key", item.key)
                intent.putExtra("unit_set", unit_set)
                it.startActivity(intent)
            }
        }
    }

    // Sets up the presenter and empty lists before the view exists; the loading dialog created
    // here must exist before onViewCreated calls getProperties.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPropertiesPresenter = PropertiesPresenter(this)
        dataSITUAT = mutableListOf()
        dataFAST = mutableListOf()
        context?.let {
            htLoading = HTLoading(it)
        }
        c = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_water_setting, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mRecyclerView_SITUAT = view.findViewById(R.id.common_recycler_view)
        mRecyclerView_SITUAT.layoutManager = LinearLayoutManager(context)
        mRecyclerView_FAST = view.findViewById(R.id.customer_recycler_view)
        mRecyclerView_FAST.layoutManager = LinearLayoutManager(context)
        // onResume also fetches right after this, so the first display sends two requests.
        getProperties()
        setButtonEvent()
        // Poll once a second and trigger the next BLE command while polling is enabled, until the view goes
        poll = object : Runnable {
            override fun run() {
                if(canCheckBleStatus){
                    if (activity != null) {
                        callBle()
                    }
                }
                // The repost happens on every tick, whether polling is enabled or not.
                mainHandler.postDelayed(this, 1000)
            }
        }.also { mainHandler.post(it) }
    }

    // Removes the poll loop so it stops calling callBle once the view is gone; a GATT connection
    // that is already open is left to its callbacks.
    override fun onDestroyView() {
        super.onDestroyView()
        poll?.let { mainHandler.removeCallbacks(it) }
    }

    // Fetches again on every resume, so returning from WaterSetActivity reloads both lists.
    override fun onResume() {
        super.onResume()
        getProperties()
    }

    // Shows the loading dialog, then asks the presenter; one of the success or failure callbacks
    // is expected to dismiss it.
    private fun getProperties() {
        htLoading
            .setLoadingText("Loading...")
            .show()
        mPropertiesPresenter?.getProperties()
    }

    // Wires the direct panel: with connecting flag 1 and directSet set, a tap opens
    // WaterSetActivity as a "customer" item; otherwise it shows a short toast.
    private fun setButtonEvent() {
        requireView().findViewById<ConstraintLayout>(R.id.direct_layout)
            .setOnClickListener {
                if (PreferenceMgr.getInstance(thisApp.getInstance()).getIsConnecting() == 1 && ::directSet.isInitialized) {
                    activity?.let {
                        if (directSet.property.value != null) {
                            // A three-part value such as "250/25/x" puts its third part into
                            // display_name; with fewer parts display_name stays empty.
                            val value = directSet.property.value.split("/")
                            var tempUnit = ""
                            if (value.size < 3) {
                                tempUnit = ""
                            } else {
                                tempUnit = value[2]
                            }
                            val intent = Intent(it, WaterSetActivity::class.java)
                            intent.putExtra("name", directSet.property.name)
                            intent.putExtra("display_name", tempUnit)
                            intent.putExtra("type", "customer")
                            intent.putExtra("value", directSet.property.value)
                            intent.putExtra("key", directSet.property.key)
                            intent.putExtra("unit_set", unit_set)
                            it.startActivity(intent)
                        } else {
                            // With no stored value the activity gets the default "250/25".
                            val intent = Intent(it, WaterSetActivity::class.java)
                            intent.putExtra("name", directSet.property.name)
                            intent.putExtra("display_name", "")
                            intent.putExtra("type", "customer")
                            intent.putExtra("value", "250/25")
                            intent.putExtra("key", directSet.property.key)
                            intent.putExtra("unit_set", unit_set)
                            it.startActivity(intent)
                        }
                    }
                } else {
                    Toast.makeText(context, "",Toast.LENGTH_SHORT).show()
                }
            }
    }

    // Forwards the URI to the host listener, if one was attached.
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

    // Host activities implement this to receive onButtonPressed calls.
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        val TAG: String = "WaterSettingFragment"

        /**
         * Takes and sets no arguments, so it is the same as calling the constructor.
         */
        fun newInstance(): WaterSettingFragment {
            return WaterSettingFragment()
        }
    }

    // Keeps the low eight bits of each int, so byteArrayOfInts(0xfb, 0x81, 0x7e) gives the bytes
    // FB 81 7E, with 0xfb stored as the signed byte -5.
    fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

    // Fills the direct panel from directSetValue, not from its parameters. For "250/25" the volume
    // shows 250 and the temperature 25; a value with no slash throws on part 1, and the catch
    // blanks both fields.
    private fun setDirect(unitSet: String, direct_set: PropertieListInfo) {
        try {
            var directParts = directSetValue.split("/")
            var tempR = unitSet.split(*charArrayOf())
            if (directParts.size < 3) {
                requireView().findViewById<TextView>(R.id.common_temp_tv).text = directParts[1]
                requireView().findViewById<TextView>(R.id.common_volume).text = directParts[0]
            } else {
                requireView().findViewById<TextView>(R.id.common_title_tv).text = directParts[2]
                requireView().findViewById<TextView>(R.id.common_temp_tv).text = directParts[1]
                requireView().findViewById<TextView>(R.id.common_volume).text = directParts[0]
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "direct: $e")
            requireView().findViewById<TextView>(R.id.common_temp_tv).text = ""
            requireView().findViewById<TextView>(R.id.common_volume).text = ""
        }

        // A connecting flag of 0 overrides any parsed value and blanks both fields.
        if(PreferenceMgr.getInstance(thisApp.getInstance()).getIsConnecting() == 0){
            requireView().findViewById<TextView>(R.id.common_temp_tv).text = ""
            requireView().findViewById<TextView>(R.id.common_volume).text = ""
        }
    }

    // Rebuilds both lists from dataSITUAT and dataFAST with unit setting "0/0" and refreshes the
    // direct panel; it posts to the UI thread because updateData calls it from a GATT callback.
    private fun bleDone(){
        activity?.runOnUiThread(Runnable{
            mRecyclerView_SITUAT.adapter = context?.let {
                PropertiesSituatAdapter(dataSITUAT, "0/0", it)
            }
            mRecyclerView_SITUAT.adapter.let {
                (it as PropertiesSituatAdapter).setOnItemClickAppearanceListener(this)
            }

            mRecyclerView_FAST.adapter = context?.let {
                PropertiesFastAdapter(dataFAST, "0/0", it)
            }
            mRecyclerView_FAST.adapter.let {
                (it as PropertiesFastAdapter).setOnItemFastClickAppearanceListener(this)
            }
            setDirect("0/0",dataSITUAT[0])
        })
    }

    // Either shows the presenter's data at once (connect mode 1) or stores it and starts reading
    // every value from the device. In both branches the first fast item becomes the direct setting
    // and is left out of the fast list.
    override fun getDevicePropertiesSuccess(data_SITUAT: MutableList<PropertieListInfo>, data_FAST: MutableList<PropertieListInfo>, unitSet: String, direct_set: PropertieListInfo) {
        if(PreferenceMgr.getInstance(thisApp.getInstance()).getConnectMode() == 1){
            activity?.runOnUiThread(Runnable {
                var data_situat = data_SITUAT
                var data_fast = data_FAST

                unit_set = unitSet
                directSetValue = data_FAST[0].property.value
                directSet = data_FAST[0]

                mRecyclerView_SITUAT.adapter = context?.let {
                    PropertiesSituatAdapter(data_situat, unitSet, it)
                }
                mRecyclerView_SITUAT.adapter.let {
                    (it as PropertiesSituatAdapter).setOnItemClickAppearanceListener(this)
                }

                // A copy is trimmed, so the list passed in still holds the direct item at index 0.
                var fastWithoutDirect = data_fast.toMutableList()
                fastWithoutDirect.removeAt(0)
                mRecyclerView_FAST.adapter = context?.let {
                    PropertiesFastAdapter(fastWithoutDirect, unitSet, it)
                }
                mRecyclerView_FAST.adapter.let {
                    (it as PropertiesFastAdapter).setOnItemFastClickAppearanceListener(this)
                }
                htLoading.dismiss()
                setDirect(unitSet,direct_set)
            })
        }else{
            directSet = data_FAST[0]
            activity?.let { it ->
                activity?.runOnUiThread(Runnable {
                    try {
                        htLoading.dismiss()
                        dataSITUAT = data_SITUAT
                        var data_fast = data_FAST
                        var fastWithoutDirect = data_fast.toMutableList()
                        fastWithoutDirect.removeAt(0)
                        dataFAST = fastWithoutDirect
                        // The device comes from the stored MAC address, and the first command is
                        // commendArray[0] (0x81, the direct setting), sent as FB 81 7E once the
                        // connection reaches onDescriptorWrite.
                        mDevice = BluetoothUtils.getBluetoothAdapter(it).getRemoteDevice(PreferenceMgr.getInstance(thisApp.getInstance()).getMacAddress())
                        mSendValue = byteArrayOfInts(0xfb, (commendArray[0]), 0x7e)
                        // Connects only when no connection is open; setting canCheckBleStatus then
                        // lets the poll drive the remaining commands through callBle.
                        if (mBluetoothGatt == null) mBluetoothGatt = mDevice?.connectGatt(context, false, mBluetoothGattCallback)
                        canCheckBleStatus = true
                    }catch (e:Exception){
                        LogUtil.e(TAG, e.toString())
                    }
                })
            }
        }
    }

    fun getB_index():Int{
        return b_index
    }
    fun setB_index(b_index_temp:Int){
        this.b_index = b_index_temp
    }

    // Handles one command per connection: connect, discover services, enable notifications, write
    // the command, then read one notified reply and disconnect.
    val mBluetoothGattCallback = object : BluetoothGattCallback() {
        // Hex of the bytes last written, such as "fb7d7e"; updateData uses it to decide which
        // property the reply belongs to.
        var commend = ""
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Log.e("", "onConnectionStateChange:")
            // Service discovery starts only after the link is up, and its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e("", "")
                gatt?.discoverServices()
            }

            // Closing and clearing the field on disconnect is what lets callBle open the next
            // connection.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("", "")
                gatt?.close()
                mBluetoothGatt = null
            }

            if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.e("", "设备在连接中:")
            }
        }

        // Turns on notifications for the reply characteristic by writing ENABLE_NOTIFICATION_VALUE
        // to its descriptor, and drops the connection if the descriptor is missing. The command is
        // written only after this write completes, in onDescriptorWrite, so no reply can arrive
        // before notifications are on.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            Log.e("", "onServicesDiscovered: ${gatt == null}")
            if (gatt == null) return
            val characteristic = gatt.getService(BluetoothUtils.UUID_0)
                ?.getCharacteristic(BluetoothUtils.UUID_1)
            val descriptor = characteristic?.getDescriptor(BluetoothUtils.UUID_2)

            if (descriptor == null) {
                Log.e("", "descriptor == null")

                gatt.disconnect()
                return
            }

            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                Log.e("", "")
            }
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!gatt.writeDescriptor(descriptor)) {
                Log.e("", "")
            }
        }

        // Runs once the notification descriptor is written and sends mSendValue on the
        // characteristic found under the channel UUID constants; if that characteristic is missing
        // or the write is refused, the connection is dropped.
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            val service = gatt?.getService(BluetoothUtils.UUID_SERVICE_CHANNEL)
            val characteristic =
                service?.getCharacteristic(BluetoothUtils.UUID_CHARACTERISTIC_CHANNEL)
            if (characteristic == null) {
                Log.e("", "characteristic disconnect")
                gatt?.disconnect()
                return
            }
            characteristic.value = mSendValue
            commend = mSendValue!!.toHexString()
            if (!gatt!!.writeCharacteristic(characteristic)) {
                Log.e("", "writeCharacteristic disconnect")
                gatt.disconnect()
            }
        }

        // Only logs the write; nothing waits on it, and the next step is the reply in
        // onCharacteristicChanged.
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            Log.e("", "数据发送了哦")
            val stringBuilder = StringBuilder()
            characteristic?.value?.filter {
                it > 0
            }?.forEach {
                val value = it.toByte()
                stringBuilder.append(String.format("",value))
            }
            Log.e("", "stringBuilder: $stringBuilder")
        }

        // Handles the device's reply: the bytes become a hex string, which is decoded to text and
        // stored unless the text is "0".
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            val stringBuilder = StringBuilder()
            var responseHex = ""
            characteristic?.value?.forEach {
                // Integer.toHexString of a negative byte gives eight digits, so only bytes 0x00 to
                // 0x7F reach responseHex, each as two digits; for example bytes 0x35 0x30 give
                // "3530".
                if(Integer.toHexString(it.toInt()).length <= 2){
                    if(Integer.toHexString(it.toInt())!=""){
                        responseHex+=String.format("%02x", it)
                    }
                }
                stringBuilder.append(Integer.toHexString(it.toInt()))
            }
            // Each connection carries a single command, so it is dropped as soon as one reply
            // arrives.
            gatt?.disconnect()
            Log.e("","get ble data ${responseHex}")
            // The trim removes characters at or below a space, which includes NUL characters
            // decoded from 00 bytes.
            val reply = hexToAscii(responseHex).toLowerCase().trim { it <= ' ' }
            // For any reply other than "0" the connection is released and the value stored. A "0"
            // reply only dismisses the dialog, so the command stays pending and a later poll
            // resends it once the disconnect callback clears the field.
            if(reply != "0"){
                gatt?.close()
                mBluetoothGatt = null
                updateData(commend, reply)
            }else{
                activity?.runOnUiThread(Runnable {
                    htLoading.dismiss()
                })
            }
        }
    }

    // Matches the sent command's hex to one property, stores the reply as its value and marks the
    // command done. For example, sent "fb7d7e" with reply "250/25" sets dataSITUAT[1] and
    // commendDoneArray[2]. An unmatched command changes nothing, but the lists are still redrawn
    // and the next command scheduled.
    fun updateData(sentHex:String, prop:String){
        Log.e("", "${sentHex}, ${prop}")
        if(sentHex.toLowerCase().contains("fb81")){
            // The direct setting is kept both in directSetValue, read by setDirect, and in
            // directSet, read by the click handler.
            directSetValue = prop
            directSet.property.value = prop
            commendDoneArray[0] = 1
            Log.e("","ble commend: 81")
        }else if(sentHex.toLowerCase().contains("fb7c")){
            dataSITUAT[0].property.value = prop
            commendDoneArray[1] = 1
            Log.e("","ble commend: 7c")
        }else if(sentHex.toLowerCase().contains("fb7d")){
            dataSITUAT[1].property.value = prop
            commendDoneArray[2] = 1
            Log.e("","ble commend: 7d")
        }else if(sentHex.toLowerCase().contains("fb7e")){
            dataSITUAT[2].property.value = prop
            commendDoneArray[3] = 1
            Log.e("","ble commend: 7e")
        }else if(sentHex.toLowerCase().contains("fb7f")){
            dataSITUAT[3].property.value = prop
            commendDoneArray[4] = 1
            Log.e("","ble commend: 7f")
        }else if(sentHex.toLowerCase().contains("fb82")){
            // Fast commands 0x82 to 0x8A map to dataFAST 0 to 8, which in Bluetooth mode is the
            // fast list without the direct item.
            dataFAST[0].property.value = prop
            commendDoneArray[5] = 1
            Log.e("","ble commend: 82")
        }else if(sentHex.toLowerCase().contains("fb83")){
            dataFAST[1].property.value = prop
            commendDoneArray[6] = 1
            Log.e("","ble commend: 83")
        }else if(sentHex.toLowerCase().contains("fb84")){
            dataFAST[2].property.value = prop
            commendDoneArray[7] = 1
            Log.e("","ble commend: 84")
        }else if(sentHex.toLowerCase().contains("fb85")){
            dataFAST[3].property.value = prop
            commendDoneArray[8] = 1
            Log.e("","ble commend: 85")
        }else if(sentHex.toLowerCase().contains("fb86")){
            dataFAST[4].property.value = prop
            commendDoneArray[9] = 1
            Log.e("","ble commend: 86")
        }else if(sentHex.toLowerCase().contains("fb87")){
            dataFAST[5].property.value = prop
            commendDoneArray[10] = 1
            Log.e("","ble commend: 87")
        }else if(sentHex.toLowerCase().contains("fb88")){
            dataFAST[6].property.value = prop
            commendDoneArray[11] = 1
            Log.e("","ble commend: 88")
        }else if(sentHex.toLowerCase().contains("fb89")){
            dataFAST[7].property.value = prop
            commendDoneArray[12] = 1
            Log.e("","ble commend: 89")
        }else if(sentHex.toLowerCase().contains("fb8a")){
            dataFAST[8].property.value = prop
            commendDoneArray[13] = 1
            Log.e("","ble commend: 8a")
        }
        bleDone()
        callBle()
    }

    // After a delay, sends the first command whose reply has not arrived yet, unless a connection is still open
    private fun callBle(){
        activity?.let { it ->
            activity?.runOnUiThread(Runnable {
                // Created inside runOnUiThread, so this Handler is bound to the main looper and
                // each call runs its check two seconds later on the main thread.
                val delayHandler = Handler()
                delayHandler.postDelayed({
                    // pending ends as the first undone index from 1 upward, because 0 also means
                    // nothing is pending; with commendDoneArray starting [1,1,0,0,…] it becomes 2,
                    // so the bytes FB 7D 7E are sent.
                    var pending = 0
                    var index = 0
                    for (done in commendDoneArray){
                        if(done == 0 && pending == 0){
                            pending = index
                        }
                        index++
                    }
                    // Nothing is sent when no command is pending or a connection is still open, so
                    // overlapping poll calls find the field set and skip.
                    if (pending != 0 && mBluetoothGatt == null){
                        var sendCommend = commendArray[pending]
                        LogUtil.e(TAG,"update data: $pending")
                        mSendValue = byteArrayOfInts(0xfb, sendCommend, 0x7e)
                        mBluetoothGatt = mDevice?.connectGatt(it, false, mBluetoothGattCallback)
                    }
                }, 2000)
            })
        }
    }

    // Reads the input two hex digits at a time and appends each pair as one character, so
    // "3235302f3235" becomes "250/25". A parse failure ends the loop and returns what was decoded
    // so far; an odd-length input fails the same way on its last pair.
    fun hexToAscii(hexStr: String): String {
        val output = java.lang.StringBuilder("")
        var str = hexStr.replace("","").replace("","").replace("","").replace("","")
        LogUtil.e("$TAG, get ble data", str)
        try{
            var i = 0
            while (i < hexStr.length) {
                val st = str.substring(i, i + 2)

                output.append(Integer.parseInt(st, 16).toChar())
                i += 2
            }
        }catch (e: Exception){

        }
        return output.toString()
    }

    // Formats each byte as two lowercase hex digits with no separator, so FB 7D 7E becomes
    // "fb7d7e", the form updateData matches on.
    fun ByteArray.toHexString(): String = joinToString("") { String.format("%02x",it) }

}
