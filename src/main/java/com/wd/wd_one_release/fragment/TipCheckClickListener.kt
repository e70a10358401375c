/*
 * Closes the usage tip dialog after saving its checkbox state through saveWaterCount: "1/1" when
 * not_tip_checkbox is checked, "1/0" when it is not. Both log lines go to the error log under
 * HomeFragment.TAG, and the second reads the value back after the save.
 */
package com.wd.wd_one_release.fragment

import android.view.View
import android.widget.CheckBox
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.LogUtil

class TipCheckClickListener(private val parent: TipRunnable) : View.OnClickListener {
    override fun onClick(view: View?) {
        LogUtil.e(
            HomeFragment.TAG,
            "check box status : " + parent.fragment.mTipDialogView.findViewById<CheckBox>(R.id.not_tip_checkbox).isChecked
        )
        // The checkbox is looked up in mTipDialogView, which TipRunnable assigns before attaching
        // this listener.
        if (parent.fragment.mTipDialogView.findViewById<CheckBox>(R.id.not_tip_checkbox).isChecked) {
            PreferenceMgr.getInstance(thisApp.getInstance())
                .saveWaterCount("1/1")
        } else {
            PreferenceMgr.getInstance(thisApp.getInstance())
                .saveWaterCount("1/0")
        }
        LogUtil.e(
            HomeFragment.TAG, "check box status " +
                    PreferenceMgr.getInstance(thisApp.getInstance()).waterCount
        )
        parent.fragment.mTipAlertDialog?.dismiss()
    }
}
