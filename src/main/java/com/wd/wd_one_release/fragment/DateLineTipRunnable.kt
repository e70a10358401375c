/*
 * Builds and shows the date-line tip dialog on the given HomeFragment, after first saving the
 * current local time string through saveWaterDateLineTip. It inflates dialog_tip_alert, fills the
 * title and content from string resources, shows the dialog and wires cancel_tv to
 * DateLineTipClickListener. That listener reads the checkbox and dismisses the dialog through the
 * view and dialog fields this run stores on the fragment.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.TextView
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.CommonUtil

class DateLineTipRunnable(val fragment: HomeFragment) : Runnable {
    override fun run() {
        // Stores the day shown under its own key, which HomeFragment compares against.
        PreferenceMgr.getInstance(thisApp.getInstance())
            .saveWaterDateLineTip(CommonUtil.getLocalTimeStr())
        fragment.mDateLineTipDialogView =
            LayoutInflater.from(fragment.context).inflate(R.layout.dialog_tip_alert, null)
        val mTitle = fragment.mDateLineTipDialogView.findViewById(R.id.tip_title_tv) as TextView
        mTitle.text = fragment.getString(R.string.dateline_tip_title)
        val mContent = fragment.mDateLineTipDialogView.findViewById(R.id.tip_content_tv) as TextView
        mContent.text = fragment.getString(R.string.dateline_tip_content)
        // The dialog is stored on the fragment before the listener is attached, so any click finds
        // a dialog to dismiss.
        fragment.mDateLineTipAlertDialog = AlertDialog.Builder(
            fragment.context
        ).setView(fragment.mDateLineTipDialogView)
            .show()
        fragment.mDateLineTipDialogView.findViewById<TextView>(R.id.cancel_tv)
            .setOnClickListener(
                DateLineTipClickListener(this)
            )
    }
}
