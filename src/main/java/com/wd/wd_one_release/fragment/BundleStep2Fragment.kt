/*
 * Second step of the bundling flow. When it is created, it asks the user to turn on location,
 * starts a Wi-Fi scan and registers mBroadcast, which dismisses htLoading once scan results are
 * ready. The user can then tap the input-code button to move to step 3, or scan a QR code in
 * QrCodeScannerActivity. The returned code is lowercased and matched against the scanned SSIDs; on
 * a match, the SSID and the code's last four characters are saved and the host moves to step 4.
 * The receiver registered in onCreateView is passed to BluetoothUtils.unregisterReceiver in
 * onDestroy.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.google.zxing.integration.android.IntentIntegrator
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.BundleActivity
import com.wd.wd_one_release.QrCodeScannerActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [BundleStep2Fragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [BundleStep2Fragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class BundleStep2Fragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    lateinit var htLoading: HTLoading
    private val REQUEST_CODE_QR_SCAN = 101
    lateinit var wifiManager: WifiManager
    private lateinit var filter: IntentFilter
    /**
     * Acts only on SCAN_RESULTS_AVAILABLE_ACTION and dismisses the loading view on the UI thread;
     * checkSSID reads the scan results again itself when a code comes back.
     */
    private val mBroadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            //wifi已成功扫描到可用wifi。
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == action) {
                wifiManager.scanResults
                activity?.runOnUiThread {
                    htLoading.dismiss()

                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            // htLoading is assigned only when a context is present here, and the receiver relies
            // on it being set before a scan result arrives.
            htLoading = HTLoading(it)
            showAlter("提示", "請開啟手機定位後，按確認鍵")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The scan started here reports back through the broadcast registered below, so the
        // receiver must stay registered until onDestroy.
        wifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.startScan()
        filter = IntentFilter()
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        activity?.registerReceiver(mBroadcast, filter) //注册广播接收器

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bundle_step2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<Button>(R.id.input_code_btn).setOnClickListener {
            val currentActivity = activity as? BundleActivity
            Log.i(TAG, "BundleStep3Fragment")
            if (currentActivity != null) {
                currentActivity.onReplaceFragment(BundleStep3Fragment.TAG)
            }

        }

        setBtnEvent()


    }

    /**
     * QRCode按鈕的效果
     * 按下後啟動QRCodeScannerActivity
     */
    private fun setBtnEvent() {
        // REQUEST_CODE_QR_SCAN (101) links this launch to the branch in onActivityResult that
        // reads the "code" extra.
        requireView().findViewById<Button>(R.id.scan_code_btn).setOnClickListener {
            val intent = Intent(context, QrCodeScannerActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_QR_SCAN)

        }
    }

    /**
     * 處理QRCode回傳
     * 回傳的結果存在data中
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        try {
            // Results with any other request code are ignored. A null data for this code is
            // treated as a cancelled scan and passed to super.
            if (requestCode == REQUEST_CODE_QR_SCAN) {
                if (data != null) {
                    if (data?.getStringExtra("code") == null) {
                        activity?.let { showAlter("錯誤訊息", "找不到此裝置") }
                    } else {
                        val code: String = data.getStringExtra("code")!!
                        // Lowercasing makes the code match only SSIDs whose matching part is
                        // lowercase, because checkSSID compares case-sensitively.
                        val lowerCode: String = code.toLowerCase()
                        val found = checkSSID(lowerCode)
                        if (found == false) {
                            activity?.let { showAlter("錯誤訊息", "找不到此裝置") }
                        } else {
                            // The saved code is the last four characters, so "abcd1234" stores
                            // "1234". A code shorter than four characters makes substring throw,
                            // and the catch below logs the exception.
                            LogUtil.e(TAG, "code: ${lowerCode.substring(lowerCode.length - 4, lowerCode.length)}")
                            PreferenceMgr.getInstance(thisApp.instance).saveBundleCode(lowerCode.substring(lowerCode.length - 4, lowerCode.length))
                            // Only a BundleActivity host can switch steps; any other host leaves
                            // the user on this screen.
                            val currentActivity = activity as? BundleActivity
                            Log.i(BundleStep3Fragment.TAG, "BundleStep4Fragment")
                            if (currentActivity != null) {
                                currentActivity.onReplaceFragment(BundleStep4Fragment.TAG)
                            }

                        }

                    }
                }
                else {
                    Log.i("CODEAA", "You cancelled the scanning null")
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        } catch (ex: Exception) {
            // Any exception in the result handling ends up here and is only logged, so the user
            // sees no dialog.
            LogUtil.i(TAG, ex.toString())
        }
    }

    /**
     * 檢查掃描到的wifi中是否有SSID包含此code，找到則儲存該SSID
     */
    private fun checkSSID(code: String): Boolean {
        LogUtil.i("input code is $code")
        // Fetches its own WifiManager instead of using the field, so it reads whatever results the
        // system last cached.
        val wifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val scanResult = wifiManager.scanResults
        LogUtil.i(BundleStep3Fragment.TAG, "scanResult====" + scanResult.size)
        for (i in 0 until scanResult.size) {
            LogUtil.i(BundleStep3Fragment.TAG, "scan ssid====" + scanResult.get(i).SSID)

            // index must be greater than 0, so the code has to appear after the first character.
            // With code "abcd1234", "WD_abcd1234" matches at 3, but an SSID equal to the code
            // gives 0 and is skipped.
            val index: Int = scanResult.get(i).SSID.lastIndexOf(code)
            if (index > 0) {
                // Only the first matching SSID, in scan-result order, is saved.
                PreferenceMgr.getInstance(thisApp.instance).saveSSID(scanResult.get(i).SSID)
                return true
            }
        }
        return false
    }

    /**
     * 各種警告視窗
     */
    private fun showAlter(title: String, msg: String) {
        // Does nothing when the fragment is detached. The dialog has a single confirm button that
        // only closes it.
        activity?.let {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(title)
            builder.setMessage(msg)
            builder.setPositiveButton("確認") {i: DialogInterface, j: Int -> }
            activity?.runOnUiThread(Runnable { builder.create().show() })
        }
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Unlike step 1, this fragment requires its host to implement the listener and throws
        // during attach otherwise.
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Step 1 passes this tag to BundleActivity.onReplaceFragment to open this fragment.
         */
        val TAG = "BundleStep2Fragment"
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment BundleStep2Fragment.
         */
        fun newInstance(): BundleStep2Fragment {
            return BundleStep2Fragment()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onCreateView. It is skipped if the fragment is no longer
        // attached to an activity at this point.
        activity?.let { BluetoothUtils.unregisterReceiver(it, mBroadcast) }
    }



}
