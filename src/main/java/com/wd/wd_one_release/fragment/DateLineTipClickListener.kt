/*
 * Records the choice from the date-line tip dialog and closes it: a checked not_tip_checkbox saves
 * "1" through saveDateline, and an unchecked one saves "2".
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.CheckBox
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp

class DateLineTipClickListener(private val parent: DateLineTipRunnable) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Reads the checkbox from the view that DateLineTipRunnable inflated and attached this
        // listener to.
        if (parent.fragment.mDateLineTipDialogView.findViewById<CheckBox>(R.id.not_tip_checkbox).isChecked) {
            PreferenceMgr.getInstance(thisApp.getInstance())
                .saveDateline("1")
        } else {
            PreferenceMgr.getInstance(thisApp.getInstance())
                .saveDateline("2")
        }
        parent.fragment.mDateLineTipAlertDialog?.dismiss()
    }
}
