/*
 * Closes the temperature dialog without sending an update, so unit_temp_value keeps whatever the
 * last tap in the dialog set.
 */
package com.wd.wd_one_release.fragment

import android.view.View

internal class TempUnitCancelListener(private val parent: TempUnitDialogRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        parent.fragment.mTempUnitAlertDialog?.dismiss()
    }
}
