/*
 * Holds the ContactClickListener rather than its fragment and reads the fragment only at click
 * time. The index of the pressed button is ignored, and a null dialog is skipped.
 */
package com.wd.wd_one_release.fragment

import android.content.DialogInterface

/**
 * The call button starts callPhone on the fragment, then closes the dialog.
 */
class ContactCallPhoneListener(private val clickListener: ContactClickListener): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        clickListener.fragment.callPhone()
        dialog?.dismiss()
    }
}
