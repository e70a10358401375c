/*
 * Dismisses whatever dialog it is given, whichever button was pressed; a null dialog is skipped.
 */
package com.wd.wd_one_release.fragment

import android.content.DialogInterface

/**
 * It holds no state, so one shared object serves every cancel button.
 */
object ContactDismissListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { dialog?.dismiss() }
}
