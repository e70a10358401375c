/*
 * A fragment that only inflates its success layout; it keeps no state and reads no arguments.
 */
package com.wd.wd_one_release.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.wd.wd_one_release.R

/**
 * The last step of binding over Bluetooth: tells the user that the device is bound. The toolbar's
 * up arrow leaves the binding screens.
 */
class BluetoothSuccessFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_bluetooth_success, container, false)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        val TAG = "BluetoothSuccessFragment"
        /**
         * Takes no arguments, so every instance is alike and a recreated one needs nothing
         * restored.
         */
        fun newInstance() = BluetoothSuccessFragment()
    }
}
