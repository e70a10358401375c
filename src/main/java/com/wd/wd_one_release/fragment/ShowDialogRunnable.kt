/*
 * Each run builds a new dialog from the same builder, so posting it twice shows two dialogs.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog

/**
 * Creating and showing the dialog happen together, inside the posted runnable.
 */
class ShowDialogRunnable(private val builder: AlertDialog.Builder): Runnable {
    override fun run() {
        val dialog = builder.create()
        dialog.show()
    }
}
