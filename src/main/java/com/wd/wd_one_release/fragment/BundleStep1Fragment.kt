package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.wd.wd_one_release.BundleActivity
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment may implement the
 * [BundleStep1Fragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [BundleStep1Fragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class BundleStep1Fragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bundle_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<Button>(R.id.bundle_next_btn).setOnClickListener {

            // Only an exactly empty string is rejected, so a name made only of spaces is accepted
            // and saved.
            if (requireView().findViewById<EditText>(R.id.device_name).text.toString().equals("")) {
                activity?.let {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("錯誤訊息")
                    builder.setMessage("裝置名稱不可為空")
                    // The button only closes the dialog; the user stays on this step to type a
                    // name.
                    builder.setPositiveButton("確認") {i: DialogInterface, j: Int -> }
                    // Click handlers already run on the main thread, so runOnUiThread shows the
                    // dialog at once.
                    activity?.runOnUiThread(Runnable { builder.create().show() })
                }
            } else {
                // The name is saved before the step change, so it is kept even when the host is
                // not a BundleActivity and the screen does not move on.
                PreferenceMgr.getInstance(thisApp.instance).saveBundleDevice(requireView().findViewById<EditText>(R.id.device_name).text.toString())
                val currentActivity = activity as? BundleActivity
                Log.i(TAG, "BundleStep2Fragment")
                if (currentActivity != null) {
                    currentActivity.onReplaceFragment(BundleStep2Fragment.TAG)
                }
            }

        }
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is optional here; a host that does not implement it is attached without
        // error.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so the detached activity is not held.
        listener = null
    }

    /**
     * This interface can be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        val TAG = "BundleStep1Fragment"
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment BundleStep1Fragment.
         */
        fun newInstance(): BundleStep1Fragment {
            return BundleStep1Fragment()
        }
    }
}
