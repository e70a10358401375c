/*
 * Runs the Wi-Fi step of binding a device. The phone joins the device's own network, asks the
 * device through BundlePresenter to scan, lists the networks it finds, and sends the chosen SSID
 * and password to the device. Once the device reports the connection, the phone leaves the device
 * network and goes back to the network it was on before. It then registers the device through a
 * chain of presenter callbacks: getBundleDevice, the device name update, reading all properties,
 * and setting CON_TYPE to "WIFI", which finally opens HomeActivity. UI work in callbacks is posted
 * with runOnUiThread, and most failures are retried with delayed Handler posts; the device SSID
 * and the old SSID are shared through PreferenceMgr.
 */
package com.wd.wd_one_release.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.BundleActivity
import com.wd.wd_one_release.HomeActivity
import com.wd.wd_one_release.LoginActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.adapter.WifiListAdapter
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.`object`.WifiListInfo
import com.wd.wd_one_release.`object`.WifiResult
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
import com.wd.wd_one_release.util.LogUtil
import com.wd.wd_one_release.wifi.WifiAutoConnectManager
import java.util.Timer
import java.util.TimerTask

class BundleWifiListFragment : Fragment(),
    IBundleDataView,
    IDeviceInfoDataView,
    IPropertiesDataView,
    ICommonSetDataView,
    WifiListAdapter.OnItemClickListener{
    /**
     * Host activity set in onAttach and cleared in onDetach; onButtonPressed forwards through it
     * and does nothing while detached.
     */
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var wifiManager : WifiManager
    private lateinit var wifiAutoConnectorManager : WifiAutoConnectManager
    private var bundleStep = 0
    /**
     * Dialog for the tapped network, kept as a field so that both the confirm and the cancel
     * button can dismiss it.
     */
    var mAlertDialog : AlertDialog?= null
    /**
     * Holds whichever request callback was assigned last. connectWifiQDevice sets it for the
     * device network and connectWifiQ replaces it for the old network, so onDestroyView and
     * switchOldSSID unregister only the most recent request.
     */
    private lateinit var mNetworkCallback: ConnectivityManager.NetworkCallback
    var mBundlePresenter : BundlePresenter?= null
    private var mDeviceInfoPresenter : DeviceInfoPresenter? = null
    private var mPropertiesPresenter : PropertiesPresenter?= null
    private var mCommonSetPresenter : CommonSetPresenter? = null
    /**
     * Device SSID, read from preferences when the fragment object is built. On Android Q and later
     * onViewCreated needs it to be non-null because of the !! there.
     */
    private var wifi_ssid : String?= PreferenceMgr.getInstance(thisApp.getInstance()).getSSID()
    private lateinit var mRecyclerView : RecyclerView
    /**
     * Loading overlay created in onCreate only when a context exists; every later show or dismiss
     * assumes it was set.
     */
    lateinit var htLoading : HTLoading
    /**
     * Created once in onCreate. The cancel calls in getWifiConnectSuccess and getWifiStatusSuccess
     * stop this java.util.Timer for good, since a cancelled Timer accepts no new tasks.
     */
    var timer : Timer?=null
    var check_count = 0
    lateinit var mDialogView : View
    /**
     * Filled from the key of the PROP_EXT_03 property in getDevicePropertiesAllSuccess.
     */
    var v_id = ""
    /**
     * SSID of the list item tapped last; the dialog's confirm button sends this value together
     * with the typed password.
     */
    var ssid = ""
    /**
     * Counts getBundleDevice retries in getNetworkError. It is never reset, so once it reaches
     * ten, every later network error goes straight to the error dialog.
     */
    var error_count = 0
    var updateStep=""
    var scan_count = 0
    /**
     * Number of times the error dialog was confirmed. A value of 0 picks the mobile-data message;
     * any higher value picks the Wi-Fi message.
     */
    private var networkErrorClick = 0
    private var wifiBroadcastReceiver = WifiBroadcastReceiver()

    companion object {
        val TAG = "BundleWifiListFragment"

        fun newInstance(): BundleWifiListFragment {
            return BundleWifiListFragment()
        }
    }

    /**
     * Each presenter takes this fragment as its view and reports results through the matching
     * callback methods below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mBundlePresenter = BundlePresenter(this)
        mDeviceInfoPresenter = DeviceInfoPresenter(this)
        mPropertiesPresenter = PropertiesPresenter(this)
        mCommonSetPresenter = CommonSetPresenter(this)
        context?.let { htLoading = HTLoading(it) }
        timer = Timer()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_bundle_wifi_list, container, false)
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        wifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiAutoConnectorManager = WifiAutoConnectManager(wifiManager,context!!.applicationContext)
        // Read before any network switch, so it reflects the network the phone was on when the
        // screen opened.
        val connectionInfo = wifiManager.connectionInfo
        Log.i(TAG, "now ssid === " + connectionInfo.ssid)
        mRecyclerView = view.findViewById(R.id.wifi_recycler_view)
        mRecyclerView.layoutManager =  LinearLayoutManager(context)

        // The phone's current network (whose SSID the platform gives in quotes) is recorded as the
        // old SSID only when it differs from the stored device SSID. Reopening this screen while
        // already on the device's network therefore keeps the earlier old SSID, which is the
        // network switchOldSSID and getWifiStatusSuccess return to.
        if (connectionInfo.ssid!="\"$wifi_ssid\""){
            PreferenceMgr.getInstance(thisApp.getInstance()).saveOldSSID(connectionInfo.ssid)
        }

        // Writes back the SSID read at construction. If that preference was null, toString stores
        // the text "null".
        PreferenceMgr.getInstance(thisApp.getInstance()).saveSSID(wifi_ssid.toString())
        // Android Q and later join through a NetworkRequest with a WifiNetworkSpecifier; older
        // versions configure an open network through WifiAutoConnectManager. Both paths end in
        // getWifiScanStart, either once the network is available or after a fixed wait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifiQDevice(wifi_ssid!!)
        } else {
            connectWifiDevice()
        }

        // Reload repeats the scan request, whose result comes back through getWifiScanStartSuccess
        // and then getWifiScanList.
        view.findViewById<TextView>(R.id.reload_wifi_tv).setOnClickListener {
            htLoading.setLoadingText("Loading...").show()
            mBundlePresenter?.getWifiScanStart()
        }
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Throws unless the host implements OnFragmentInteractionListener, so attaching to any other
     * activity fails at once.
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

    override fun onDestroyView() {
        super.onDestroyView()
        // The device network requested in onViewCreated is let go when the screen goes before
        // switchOldSSID has done so; a callback that is already unregistered throws, and the catch
        // absorbs it.
        try {
            val connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            connectivityManager?.bindProcessToNetwork(null)
            connectivityManager?.unregisterNetworkCallback(mNetworkCallback)
        } catch (e:Exception){
            Log.i(TAG, "onDestroyView: " + e)
        }
    }

    /**
     * Leaves the device network after the device has accepted the credentials, then starts
     * registration. If no old SSID is stored, nothing runs after the network release and the
     * registration chain does not start.
     */
    @SuppressLint("MissingPermission")
    private fun switchOldSSID() {
        activity?.let {
            activity?.runOnUiThread {
                try{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Unbinding comes before unregistering, so no request goes out on the
                        // released network. If mNetworkCallback was never assigned, the lateinit access
                        // throws and the catch below absorbs it.
                        val connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                        connectivityManager!!.bindProcessToNetwork(null)
                        connectivityManager.unregisterNetworkCallback(mNetworkCallback)
                    } else {
                        // Removes every entry in configuredNetworks, including the device network
                        // added by connectWifiDevice; disconnect then drops the current link
                        // before connectWifi rejoins the old SSID.
                        val wifiConfigList = wifiManager.configuredNetworks
                        for (wifiConfig in wifiConfigList) {
                            wifiManager.removeNetwork(wifiConfig.networkId)
                        }
                        wifiManager.disconnect()

                    }
                } catch (e:Exception){
                    Log.i(BundleFromWifiFragment.TAG, "onStop: " + e)
                }
                Log.i(TAG, "old ssid " + PreferenceMgr.getInstance(thisApp.getInstance()).getOldSSID())
                // On Q the process is already unbound, so getBundleDevice goes out over the
                // system's default network. Before Q, connectWifi rejoins the old SSID first and
                // then calls getBundleDevice.
                if (PreferenceMgr.getInstance(thisApp.getInstance()).getOldSSID() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mBundlePresenter?.getBundleDevice()
                    }else{
                        connectWifi()
                    }

                }
            }
        }
    }

    /**
     * Any result, whatever its request or result code, restarts registration with getBundleDevice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "code: " + resultCode +", requestcode: "+requestCode)
        mBundlePresenter?.getBundleDevice()
    }

    /**
     * Requests the device's open network by SSID alone. When the system makes it available, the
     * whole process is bound to it, so the presenter's scan request travels over the device
     * network. onUnavailable only logs the failure.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectWifiQDevice(ssid: String) {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .build()
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier).build()
        val connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                assert(connectivityManager != null)
                connectivityManager!!.bindProcessToNetwork(network)//重点
                mBundlePresenter?.getWifiScanStart()

            }

            override fun onUnavailable() {
                super.onUnavailable()
                Log.w(BundleFromWifiFragment.TAG, "onUnavailable: 連線失敗")
            }
        }
        // The request stays active until mNetworkCallback is unregistered in switchOldSSID or
        // onDestroyView.
        connectivityManager!!.requestNetwork(request, mNetworkCallback)

    }

    /**
     * Joins the device SSID as an open network with an empty password. It then waits a fixed 6000
     * ms before asking the device to scan, and does not check that the join worked.
     */
    private fun connectWifiDevice() {
        wifiAutoConnectorManager.connect(wifi_ssid.toString(), "" ,
            WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS)
        htLoading.setLoadingText("正在連線至飲水機").show()
        Handler().postDelayed({
            mBundlePresenter?.getWifiScanStart()
        },6000)
    }

    /**
     * Forgets networks through WifiAutoConnectManager, then joins the stored old SSID as an open
     * network. It calls getBundleDevice right away, without waiting for that join to finish.
     */
    private fun connectWifi() {
        wifiAutoConnectorManager.forgotWifi()
        PreferenceMgr.getInstance(thisApp.getInstance()).getOldSSID()?.let { wifiAutoConnectorManager.connect(it,"",WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS) }

        mBundlePresenter?.getBundleDevice()
    }

    /**
     * Rejoins the old network on Q through a network request for its SSID with a WPA2 passphrase.
     * The removed capabilities let a network match even when it is a VPN, metered, roaming or
     * without internet. Once the network is available, the process is bound to it and
     * getBundleDevice is sent over it.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectWifiQ(ssid: String) {
        var specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase("12345678")//WPA
            .build()
        var request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)//限制NET_CAPABILITY_INTERNET就無法上網了
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            .setNetworkSpecifier(specifier)
            .build()

        var connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                assert(connectivityManager != null)
                Log.w(TAG, "onUnavailable: 連線GGGG")
                connectivityManager!!.bindProcessToNetwork(network)//重点
                mBundlePresenter?.getBundleDevice()
            }

            override fun onUnavailable() {
                super.onUnavailable()
                Log.w(TAG, "onUnavailable: 連線失敗")
            }
        }
        connectivityManager!!.requestNetwork(request, mNetworkCallback)

    }

    /**
     * Opens a dialog for the tapped network. The confirm button sends the SSID and password to the
     * device through getWifiConnect.
     */
    override fun onClickItem(context: Context, item: WifiResult) {
        activity?.let {
            ssid = item.ssid

            mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_wifi_connect,null)
            val ssid_tv = mDialogView.findViewById<TextView>(R.id.ssid_tv)
            ssid_tv.text = item.ssid
            val security_tv = mDialogView.findViewById<TextView>(R.id.security_tv)
            security_tv.text = item.security
            val builder = AlertDialog.Builder(context)
            mAlertDialog = builder.setView(mDialogView).show()
            // The security text decides whether the password field shows. "WPA2-PSK" contains
            // "WPA" and shows the field and its label, while "OPEN" or "WEP" hides both. The check
            // is case-sensitive.
            if (!item.security.contains("WPA")){
                mDialogView.findViewById<EditText>(R.id.password_et).visibility = View.INVISIBLE
                mDialogView.findViewById<TextView>(R.id.textView37).visibility = View.INVISIBLE
            }else{
                mDialogView.findViewById<EditText>(R.id.password_et).visibility = View.VISIBLE
                mDialogView.findViewById<TextView>(R.id.textView37).visibility = View.VISIBLE
            }
            mDialogView.findViewById<TextView>(R.id.wifi_confirm_btn).setOnClickListener {
                // Only WPA networks require a password. For other networks, the text of the hidden
                // field is sent.
                if (item.security.contains("WPA")){
                    if (mDialogView.findViewById<EditText>(R.id.password_et).text.toString() == "") {
                        Toast.makeText(context,"請輸入密碼",Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }

                // The result arrives in getWifiConnectSuccess or getWifiConnectFail. The loading
                // overlay shown below stays up until a later step dismisses it.
                mBundlePresenter?.getWifiConnect(ssid,mDialogView.findViewById<EditText>(R.id.password_et).text.toString())

                mAlertDialog?.dismiss()
                activity?.runOnUiThread {
                    htLoading.setLoadingText("Loading...").show()
                }
            }
            mDialogView.findViewById<TextView>(R.id.cancel_tv).setOnClickListener {
                mAlertDialog?.dismiss()
            }


        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Last step of the chain: the property update is done, so the overlay closes and HomeActivity
     * opens.
     */
    override fun getPropertyUpdateSuccess() {
        activity?.runOnUiThread {
            htLoading.dismiss()
        }
        activity?.let { it.startActivity(Intent(it, HomeActivity::class.java)) }
    }

    override fun getPropertyUpdateFail() {
        TODO("not implemented")
    }

    /**
     * CON_TYPE's key replaces the default taken from the bundle-device preference, and
     * PROP_EXT_03's key goes into v_id. If two CON_TYPE entries exist, the later one wins. With no
     * CON_TYPE entry and no stored value the key stays null, no update is sent, and the chain
     * stops here.
     */
    override fun getDevicePropertiesAllSuccess(items: MutableList<PropertieListInfo>) {
        LogUtil.i("getDevicePropertiesAllSuccess")
        if (activity != null){
            var con_type_key : String ?= PreferenceMgr.getInstance(thisApp.getInstance()).getBundleDevice()
            for (i in items.indices){
                if (items[i].property.name == "CON_TYPE"){

                    con_type_key = items[i].property.key
                }
                else if (items[i].property.name == "PROP_EXT_03"){
                    v_id = items[i].property.key
                }
            }
            LogUtil.i("CON_TYPE key is " + con_type_key)
            if (con_type_key != null){
                mCommonSetPresenter?.getPropertyUpdate(con_type_key,"WIFI")
            }
        }

    }

    override fun getWifiTestConnect() {
        if (activity != null){

        }
    }

    override fun getDevicePropertiesAllFail() {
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

    override fun getDeviceResetSuccess() {
        TODO("not implemented")
    }

    /**
     * The name update is done, so all properties of the stored device ID are fetched. A null ID
     * ends the chain here.
     */
    override fun getUpdateDeviceNameSuccess() {
        if (activity != null){
            var deviceId = PreferenceMgr.getInstance(thisApp.getInstance()).getDeviceId()
            if (deviceId != null){
                mPropertiesPresenter?.getPropertiesAll(deviceId)
            }
        }
    }

    /**
     * The device has accepted the credentials, so the timer is cancelled and the phone leaves the
     * device network.
     */
    override fun getWifiConnectSuccess() {
        if (activity != null) {
            timer?.cancel()
            switchOldSSID()
        }
    }

    private fun checkWifiStatus() {
        timer?.schedule(object : TimerTask() {
            override fun run() {
                if (check_count == 10){
                    timer?.cancel()
                    activity?.runOnUiThread {
                        htLoading.dismiss()
                        Toast.makeText(context,"此網路密碼錯誤或無法使用，請重新嘗試。",Toast.LENGTH_LONG).show()
                    }

                }
                mBundlePresenter?.getStatus()
                check_count++
            }
        }, 500, 5000)
    }


    /**
     * An empty SSID means the device has not joined a network yet; nothing happens and no new
     * status request is made, so polling goes on only through getWifiStatusFail. Any other value
     * rejoins the old SSID: through connectWifiQ on Q, which then calls getBundleDevice, or
     * through connectWifi on older versions, using the manager rebuilt here.
     */
    @SuppressLint("MissingPermission")
    override fun getWifiStatusSuccess(connect_ssid: String) {
        if (activity != null) {
            Log.i(TAG, "connect_ssid is " + connect_ssid)
            if (connect_ssid != "") {

                timer?.cancel()
                val wifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiAutoConnectorManager = WifiAutoConnectManager(wifiManager,context!!)
                Log.i(TAG, "old ssid " + PreferenceMgr.getInstance(thisApp.getInstance()).getOldSSID())
                if (PreferenceMgr.getInstance(thisApp.getInstance()).getOldSSID() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        connectWifiQ(PreferenceMgr.getInstance(thisApp.getInstance()).getOldSSID().toString())
                    }else{
                        connectWifi()
                    }
                }
            }
        }
    }

    /**
     * The check passed, so registration starts with getBundleDevice.
     */
    override fun getCheckBundleDeviceSuccess() {
        activity?.let {
            activity?.runOnUiThread {

                mBundlePresenter?.getBundleDevice()

            }
        }
    }

    /**
     * A failed check is repeated every 2000 ms, with no limit, until it succeeds.
     */
    override fun getCheckBundleDeviceFail() {
        activity?.let {
            activity?.runOnUiThread {
                Handler().postDelayed({
                    mBundlePresenter?.getCheckBundleDevice()
                },2000)
            }
        }

    }

    /**
     * An error in the check is retried every 2000 ms, with no limit, the same way as a failed
     * check.
     */
    override fun getCheckError() {
        activity?.let {
            activity?.runOnUiThread {
                Handler().postDelayed({
                    mBundlePresenter?.getCheckBundleDevice()
                },2000)
            }
        }
    }

    /**
     * Token rejected: every stored preference is cleared, including the SSIDs used on this screen,
     * and the user is sent to LoginActivity while this activity finishes.
     */
    override fun getDeviceTokenFail() {
        activity?.let {
            Log.e(HomeFragment.TAG, "token fail")
            PreferenceMgr.getInstance(thisApp.getInstance()).clearData()
            it.startActivity(Intent(it, LoginActivity::class.java))
            it.finish()
            activity?.runOnUiThread {
                htLoading.dismiss()
            }
        }
    }

    /**
     * Registration accepted. The stored bundle-device value is sent as the new device name; a null
     * value ends the chain here.
     */
    override fun getBundleDeviceSuccess(id: String) {
        Log.i(TAG, "getBundleDeviceSuccess")
        if (activity != null){
            var deviceName = PreferenceMgr.getInstance(thisApp.getInstance()).getBundleDevice()

            if (deviceName != null){
                mDeviceInfoPresenter?.getUpdateDeviceName(deviceName)
            }
        }
    }

    /**
     * Retries getBundleDevice after 3000 ms while error_count is 0 through 9, adding one each
     * time. The eleventh failure in a row finds the count at 10 and shows the dialog instead.
     */
    override fun getNetworkError() {
        if (error_count >= 10) {
            LogUtil.e(TAG, "bundle error.")
            activity?.runOnUiThread {
                htLoading.dismiss()
            }
            activity?.let {
                var builder = AlertDialog.Builder(it)
                builder.setTitle("錯誤")
                builder.setMessage(
                    if (networkErrorClick == 0)"請確認行動數據是否正常連接"
                    else "當前無網路服務，請至WIFI確認網路連線。")
                // Confirming counts the click, so the next dialog shows the Wi-Fi message. It then
                // retries getBundleDevice at once, without the 3000 ms delay.
                builder.setPositiveButton("確認"
                ) { dialog, _ ->

                    dialog.dismiss()
                    networkErrorClick++
                    htLoading.setLoadingText("Loading...").show()
                    mBundlePresenter?.getBundleDevice()
                }
                builder.setCancelable(false)
                activity?.runOnUiThread {
                    builder.create().show()
                }
            }
        }else{
            activity?.runOnUiThread {
                LogUtil.e(TAG, "try bundle device, error count is " + error_count)
                error_count++
                Handler().postDelayed({
                    mBundlePresenter?.getBundleDevice()
                },3000)
            }
        }
    }

    /**
     * The scan list could not be read. If the host is a BundleActivity, it swaps in
     * BundleStep3Fragment and the user leaves this screen.
     */
    override fun getWifiScanListFail() {
        activity?.let{
            it.runOnUiThread {
                htLoading.dismiss()

                Toast.makeText(getContext(),"裝置無法連線，請重新嘗試。", Toast.LENGTH_LONG).show()
                (activity as? BundleActivity)?.onReplaceFragment(BundleStep3Fragment.TAG)
            }
        }
    }

    /**
     * Shows the scanned networks and starts status polling with getStatus. With a null context the
     * adapter is null and the cast throws; the catch then starts a new scan.
     */
    override fun getWifiScanListSuccess(item: WifiListInfo) {
        activity?.let {
            it.runOnUiThread {
                try {
                    mRecyclerView.adapter =  context?.let { it1 -> WifiListAdapter(item.results, it1) }
                    (mRecyclerView.adapter as WifiListAdapter).setOnItemClickAppearanceListener(this@BundleWifiListFragment)
                    mBundlePresenter?.getStatus()

                    htLoading.dismiss()
                }catch (e:Exception){
                    mBundlePresenter?.getWifiScanStart()
                }

            }

        }
    }

    /**
     * Only closes the overlay and shows a message, so the user can pick a network again.
     */
    override fun getWifiConnectFail() {
        activity?.let {
            activity?.runOnUiThread {
                htLoading.dismiss()
                Toast.makeText(getContext(),"找不到可註冊設備，請確定設備是否已被其他用戶綁定過。",Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The list is requested 3000 ms after the scan starts, not at once.
     */
    override fun getWifiScanStartSuccess() {
        if (activity != null){
            activity?.let {
                activity?.runOnUiThread {
                    Handler().postDelayed({
                        mBundlePresenter?.getWifiScanList()
                    },3000)
                }
            }

        }
    }

    override fun getDeviceListSuccess(items: MutableList<DeviceListInfo>) {
        TODO("Not yet implemented")
    }

    override fun getDeviceDeleteSuccess() {
        TODO("not implemented")
    }

    override fun getDeviceDeleteFail() {
        TODO("not implemented")
    }

    /**
     * The status query is repeated every 2000 ms, with no limit, until getWifiStatusSuccess is
     * called.
     */
    override fun getWifiStatusFail() {
        Log.i(TAG, "responseStr dsn fail")
        activity?.let {
            activity?.runOnUiThread {
                Handler().postDelayed({
                    mBundlePresenter?.getStatus()
                },2000)
            }
        }
    }
    private class WifiBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only logs: it records on/off changes of the Wi-Fi radio and the connecting state;
            // CONNECTED and DISCONNECTED states produce no output.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION == intent.action) {
                val wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)
                when (wifiState) {
                    WifiManager.WIFI_STATE_DISABLING -> Log.i(BundleFromWifiFragment.TAG, "關閉Wifi中")
                    WifiManager.WIFI_STATE_DISABLED -> Log.i(BundleFromWifiFragment.TAG, "Wifi關閉中")
                    WifiManager.WIFI_STATE_ENABLING -> Log.i(BundleFromWifiFragment.TAG, "開啟Wifi中")
                    WifiManager.WIFI_STATE_ENABLED -> Log.i(BundleFromWifiFragment.TAG, "Wifi使用中")
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION == intent.action) {

                // The !! throws if a network-state broadcast carries no NetworkInfo extra.
                val state: NetworkInfo.State = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)!!.state
                if (state != NetworkInfo.State.DISCONNECTED) {
                    if (state == NetworkInfo.State.CONNECTED) {
                    } else if (state == NetworkInfo.State.CONNECTING) {
                        Log.i(BundleFromWifiFragment.TAG, "Wifi連線中")
                    }
                }
            }
        }
    }
}
