/*
 * On click, builds a dialog showing a fixed service number with call and cancel buttons and shows
 * it on the UI thread; without an attached activity nothing happens.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.view.View

class ContactClickListener(val fragment: DeviceSetFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.activity?.let {
            val builder = AlertDialog.Builder(it)

            val servicePhone = "02-5550-0100"
            builder.setTitle("聯繫客服")
                .setMessage(servicePhone)
                .setPositiveButton("撥打", ContactCallPhoneListener(this))
                .setNegativeButton("取消", ContactDismissListener)

            fragment.activity?.runOnUiThread {
                builder.create().show()
            }
        }
    }
}
