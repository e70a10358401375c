/*
 * Shows a setup step where the user types a numeric code and the app checks that a nearby Wi-Fi
 * network carries that code, in hex, in its SSID. On confirm it starts a Wi-Fi scan and disables
 * the button. After three seconds it turns the decimal code into hex and searches the latest scan
 * results. On a match it saves the hex code and the SSID to PreferenceMgr and asks BundleActivity
 * to switch to step 4; otherwise it shows an alert. A scan receiver, registered when the view is
 * built and unregistered in onDestroy, logs each scan's SSIDs and dismisses htLoading unless
 * isClick is set.
 */
package com.wd.wd_one_release.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.superlht.htloading.view.HTLoading
import com.wd.wd_one_release.BundleActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.BluetoothUtils
import com.wd.wd_one_release.util.LogUtil

/**
 * A simple [Fragment] subclass.
 * Use the [BundleStep3Fragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class BundleStep3Fragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private var listener: OnFragmentInteractionListener? = null
    lateinit var wifiManager : WifiManager
    lateinit var htLoading: HTLoading
    /**
     * True from a confirm click until its delayed check runs; while it is true the scan receiver
     * leaves htLoading alone.
     */
    var isClick = false
    private lateinit var filter : IntentFilter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            // Built only when a context exists; htLoading is lateinit, so later use fails if this
            // was skipped.
            htLoading = HTLoading(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        wifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Starts a scan as soon as the view is built, so results can already be in when the user
        // confirms.
        wifiManager.startScan()
        filter = IntentFilter()
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // Registered on the activity, so onDestroy must unregister it through that same activity.
        activity?.registerReceiver(mBroadcast, filter)


        return inflater.inflate(R.layout.fragment_bundle_step3, container, false)
    }

    @SuppressLint("ResourceAsColor")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.confirm_code_btn).apply {
            setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    isClick = true
                    requireView().findViewById<Button>(R.id.confirm_code_btn).text = "處理中..."
                    // Disabled so repeated taps cannot queue more delayed checks during the
                    // three-second wait.
                    requireView().findViewById<Button>(R.id.confirm_code_btn).isEnabled = false
                    wifiManager.startScan()
                    // Give the scan time to finish before checking the results
                    Handler().postDelayed(
                        {
                            // Nothing is left to check once the screen has gone.
                            if (this@BundleStep3Fragment.view == null) return@postDelayed

                            // Restores the button before any result is shown, whichever branch
                            // follows.
                            isClick = false
                            requireView().findViewById<Button>(R.id.confirm_code_btn).text = "確認"
                            requireView().findViewById<Button>(R.id.confirm_code_btn).isEnabled = true
                            if(requireView().findViewById<EditText>(R.id.code_et).text.toString() == ""){
                                if(activity != null) {
                                    showAlter("錯誤訊息", "綁定碼不可為空")
                                }
                            }else{
                                // checkSSID also saves the matching SSID, so a true result has
                                // already written to preferences.
                                if(checkSSID() != false){
                                    // The text is known to parse here, because checkSSID returned
                                    // true only after toIntOrNull succeeded; for example, 255
                                    // gives "ff".
                                    val hexString = Integer.toHexString(requireView().findViewById<EditText>(R.id.code_et).text.toString().toInt())
                                    Log.i(TAG, "bundle code is $hexString")
                                    PreferenceMgr.getInstance(thisApp.getInstance()).saveBundleCode(hexString)

                                    // A safe cast, so a host that is not BundleActivity leaves the
                                    // user on this step.
                                    var bundleActivity = activity as?BundleActivity
                                    Log.i(TAG, "BundleStep4Fragment")
                                    bundleActivity?.onReplaceFragment(BundleStep4Fragment.TAG)
                                }else{
                                    if(activity != null) {
                                        showAlter("錯誤訊息", "找不到此裝置")
                                    }
                                }

                            }


                        },
                        3000
                    )
                }

            })
        }

    }

    //檢查所輸入的數字轉為Hex後 是否有在SSID裡
    fun checkSSID():Boolean{
        // Text that is not a whole number within Int range matches no device. The empty case is
        // handled by the caller before this runs.
        val hexString = Integer.toHexString(requireView().findViewById<EditText>(R.id.code_et).text.toString().toIntOrNull() ?: return false)
        // Negative input is kept in two's complement, so -1 searches for "ffffffff".
        LogUtil.i("input code is $hexString")
        val scanResult = wifiManager.scanResults
        LogUtil.i(TAG, "scanResult====" + scanResult.size)
        for (i in scanResult.indices){
            // Uses lastIndexOf > 0, so the hex must occur somewhere after the first character.
            // With code 255, "AB_ff" matches at index 3, but an SSID of just "ff" gives 0 and does
            // not match.
            if(scanResult[i].SSID.lastIndexOf(hexString) > 0){
                LogUtil.i(TAG, "scan ssid====" + scanResult[i].SSID)
                PreferenceMgr.getInstance(thisApp.getInstance()).saveSSID(scanResult[i].SSID)
                // Stops at the first matching network in scan-list order, so only that SSID is
                // saved.
                return true
            }
        }
        return false
    }

    internal fun showAlter(title: String?, msg: String?) {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(title)
            builder.setMessage(msg)
            // The button's handler is empty; tapping it only closes the dialog.
            builder.setPositiveButton("確認")
            { dialog, which ->

            }
            // Posted to the UI thread because callers may not be on it. If there is no activity,
            // no dialog is shown.
            activity?.runOnUiThread(Runnable { builder.create().show() })
        }
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // A host that does not implement the listener fails as soon as it attaches.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private val mBroadcast: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent becomes the string "null", which matches no action.
            val action: String = intent?.action.toString()
            if(action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION){
                val scanResults = wifiManager.scanResults
                // Skips the dismiss while a confirm check is pending, so an earlier scan ending
                // does not close the loading view mid-check.
                if(!isClick){
                    activity?.runOnUiThread {
                        htLoading.dismiss()
                    }

                }
                // Only logs; the match itself is done by checkSSID reading scanResults again.
                for (i in scanResults.indices) {
                    LogUtil.i(TAG, "scan ssid====" + scanResults.get(i).SSID)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hands this receiver to BluetoothUtils.unregisterReceiver together with the activity it
        // was registered on.
        activity?.let { BluetoothUtils.unregisterReceiver(it, mBroadcast) }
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

    companion object {
        /**
         * Used as the log tag throughout this class.
         */
        val TAG = "BundleStep3Fragment"
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment BundleStep3Fragment.
         */
        fun newInstance() =
            BundleStep3Fragment()
    }


}
