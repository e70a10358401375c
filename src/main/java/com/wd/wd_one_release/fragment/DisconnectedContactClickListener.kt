/*
 * A click on the view builds a customer-service dialog on the fragment's activity, with a call
 * button and a cancel button, and posts it to the UI thread.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.view.View

class DisconnectedContactClickListener(val fragment: DeviceSetFragment) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // Once the fragment is detached, activity is null and the click does nothing.
        fragment.activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("聯繫客服")
            builder.setMessage("02-5550-0100")
            // Passes itself, so the call button reaches the fragment through this listener.
            builder.setPositiveButton("撥打", DisconnectedCallPhoneListener(this))
            builder.setNegativeButton("取消", DismissDialogListener)
            // The dialog is shown through runOnUiThread; its call button reaches back into this
            // fragment.
            fragment.activity?.runOnUiThread(ShowDialogRunnable(builder))
        }
    }
}
