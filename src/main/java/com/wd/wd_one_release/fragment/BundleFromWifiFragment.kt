/*
 * Connects the phone to a device's Wi-Fi access point, whose SSID is read from preferences, and
 * then hands control to the Wi-Fi list screen. onViewCreated records the network the phone was on
 * and drops earlier connections. On Android 10 and later it then asks ConnectivityManager for the
 * device network and binds the process to it; older versions connect through
 * WifiAutoConnectManager and move on after a fixed delay. mNetworkCallback is the state shared by
 * connectWifiQ, the teardown in onViewCreated and onDestroyView. The nested broadcast receiver
 * only logs Wi-Fi state and connection changes.
 */
package com.wd.wd_one_release.fragment

import android.annotation.SuppressLint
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
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment

import com.wd.wd_one_release.BundleActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.`object`.WifiListInfo
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.presenter.BundlePresenter
import com.wd.wd_one_release.presenter.IBundleDataView
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.LogUtil
import com.wd.wd_one_release.wifi.WifiAutoConnectManager

/**
 * The host activity must implement OnFragmentInteractionListener, and screen changes assume it is
 * a BundleActivity; with any other activity the casts yield null and no navigation happens.
 */
class BundleFromWifiFragment : Fragment(), IBundleDataView {
    private var listener: OnFragmentInteractionListener? = null

    private var wifiBroadcastReceiver = WifiBroadcastReceiver()
    private var mBundlePresenter: BundlePresenter? = null

    /**
     * Read once, when the fragment instance is constructed. It serves both as the SSID to connect
     * to and as the value compared against the current connection.
     */
    private var wifi_ssid = PreferenceMgr.getInstance(thisApp.getInstance()).getSSID() //DEVICE_SSID

    private lateinit var wifiManager: WifiManager
    /**
     * Both lateinit fields are set at the start of onViewCreated; connectWifi must not run before
     * that.
     */
    private lateinit var wifiAutoConnectorManager: WifiAutoConnectManager
    /**
     * Stays null unless connectWifiQ has run, so the unregister calls elsewhere only have work to
     * do on the Android 10+ path.
     */
    private var mNetworkCallback: ConnectivityManager.NetworkCallback? = null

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
        TODO("not implemented")
    }

    override fun getWifiScanListFail() {
        TODO("not implemented")
    }

    override fun getNetworkError() {
        TODO("not implemented")
    }

    override fun getWifiTestConnect() {
        TODO("not implemented")
    }

    override fun getWifiConnectSuccess() {
        TODO("not implemented")
    }

    override fun getBundleDeviceSuccess(id: String) {
        TODO("not implemented")
    }

    override fun getWifiStatusSuccess(connect_ssid: String) {
        TODO("not implemented")
    }

    override fun getWifiScanListSuccess(item: WifiListInfo) {
        TODO("not implemented")
    }

    override fun getWifiScanStartSuccess() {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBundlePresenter = BundlePresenter(this)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bundle_from_wifi, container, false)
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Taken from the application context rather than the fragment's context.
        wifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiAutoConnectorManager = WifiAutoConnectManager(wifiManager, context!!.applicationContext)
        // The platform reports the SSID wrapped in quotes. If the device SSID is Dev and the phone
        // is on Home, the value is "\"Home\"", which differs from "\"Dev\"", so "\"Home\"" is
        // saved with its quotes.
        val connectionInfo = wifiManager.connectionInfo
        Log.i(TAG, "save old ssid===" + connectionInfo.ssid)
        LogUtil.e(TAG, "connect ssid : $wifi_ssid")
        // Only a network other than the device's access point (whose SSID the platform gives in
        // quotes) is remembered as the old SSID, so re-entering this screen while already on the
        // device does not overwrite the user's previous network.
        if (connectionInfo.ssid != "\"$wifi_ssid\"") {
            PreferenceMgr.getInstance(thisApp.getInstance()).saveOldSSID(connectionInfo.ssid)
        }
        PreferenceMgr.getInstance(thisApp.getInstance()).saveSSID("$wifi_ssid")
        // Drop any previous connection before connecting to the device's access point
        activity?.runOnUiThread {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val manager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // mNetworkCallback is null on first entry and only set later by connectWifiQ; any
                    // exception from this call is caught and logged.
                    manager.unregisterNetworkCallback(mNetworkCallback)
                } else {
                    @Suppress("DEPRECATION")
                    for (network in wifiManager.configuredNetworks)
                        wifiManager.removeNetwork(network.networkId)

                    @Suppress("DEPRECATION")
                    wifiManager.disconnect()
                }
            } catch (e: Exception) {
                Log.i(TAG, "onStop: $e")
            }
        }

        // The same version check chooses between the specifier-based request and the older
        // WifiManager-based connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifiQ(wifi_ssid!!)
        } else {
            connectWifi()
        }

    }

    /**
     * No passphrase is set on the specifier, so only an open network with this SSID can match.
     * Removing INTERNET and the NOT_* capabilities widens the request so an access point without
     * internet access, metered or roaming, can still satisfy it. On Android 10 and later the
     * system asks the user to confirm the network.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectWifiQ(ssid: String) {
        val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .build()
        val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build()
        val manager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        mNetworkCallback = object : ConnectivityManager.NetworkCallback() {

            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                assert(manager != null)
                // Binding routes all of this process's traffic over the device network, even
                // though it has no internet; onDestroyView undoes this.
                manager!!.bindProcessToNetwork(network)
                activity?.runOnUiThread {
                    val bundleActivity = activity as? BundleActivity
                    Log.i(TAG, "BundleWifiListFragment")
                    // Navigation is posted to the UI thread because network callbacks do not run
                    // on it.
                    bundleActivity?.onReplaceFragment(BundleWifiListFragment.TAG)
                }
            }

            // The request failed or was declined, yet this leads to the same list screen as
            // onAvailable, only without the process binding.
            override fun onUnavailable() {
                super.onUnavailable()
                Log.w(TAG, "onUnavailable: 連線失敗")
                val bundleActivity = activity as? BundleActivity
                Log.i(TAG, "BundleWifiListFragment")
                bundleActivity?.onReplaceFragment(BundleWifiListFragment.TAG)
            }
        }
        // The callback is kept in mNetworkCallback so a later entry can unregister it.
        manager!!.requestNetwork(networkRequest, mNetworkCallback!!)

    }


    /**
     * Connects as an open network with an empty password. The list screen follows after a fixed
     * 6000 ms whether or not the connection succeeded.
     */
    private fun connectWifi() {
        wifiAutoConnectorManager.connect("" + wifi_ssid, "",
                WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS)

        // Handler() takes the current thread's looper, the main one here. If the fragment is
        // detached when the delay ends, activity is null and nothing happens.
        Handler().postDelayed({
            val bundleActivity = activity as? BundleActivity
            Log.i(TAG, "BundleWifiListFragment")
            bundleActivity?.onReplaceFragment(BundleWifiListFragment.TAG)
        }, 6000)
    }


    private fun goToWifiList() {
    }


    /**
     * Forwards to the host listener; after onDetach this does nothing.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement the listener interface.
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
        // The device network requested in onViewCreated is let go with the screen.
        val manager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        mNetworkCallback?.let {
            // Process routing is reset to the default before the callback is unregistered. This
            // block only runs if the Android 10+ request was made.
            manager?.bindProcessToNetwork(null)
            manager?.unregisterNetworkCallback(it)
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
     * Only logs Wi-Fi state and connection changes; nothing else in this class reads its result.
     */
    private class WifiBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (WifiManager.WIFI_STATE_CHANGED_ACTION == action) {
                //獲取目前Wifi狀態 和適配器的狀態不同呢
                when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                    WifiManager.WIFI_STATE_DISABLING -> Log.i(TAG, "關閉Wifi中")          //狀態0
                    WifiManager.WIFI_STATE_DISABLED -> Log.i(TAG, "Wifi關閉中")          //狀態1
                    WifiManager.WIFI_STATE_ENABLING -> Log.i(TAG, "開啟Wifi中")           //狀態2
                    WifiManager.WIFI_STATE_ENABLED -> Log.i(TAG, "Wifi使用中")           //狀態3
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION == action) {
                val networkInfo = intent.getParcelableExtra<Parcelable>(WifiManager.EXTRA_NETWORK_INFO)
                val info = networkInfo as NetworkInfo
                //連接狀態改變了
                if (NetworkInfo.State.DISCONNECTED == info.state) {
                    //未連接網路
                } else if (NetworkInfo.State.CONNECTED == info.state) {

                    //連接上wifi網路
                } else if (NetworkInfo.State.CONNECTING == info.state) {
                    //正在進行連線
                    Log.i(TAG, "Wifi連線中")              //狀態NetworkInfo.State.CONNECTING
                }
            }
        }
    }

    companion object {
        /**
         * The log tag is the class's simple name.
         */
        val TAG = BundleFromWifiFragment::class.java.simpleName
        /**
         * Takes no arguments; the target SSID comes from preferences instead.
         */
        fun newInstance() =
                BundleFromWifiFragment()
    }
}
