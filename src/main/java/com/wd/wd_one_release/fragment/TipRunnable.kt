/*
 * Shows the usage tip dialog at most once per local time string. run compares the saved waterTip
 * with CommonUtil.getLocalTimeStr(), and only on a mismatch does it save the new value and build
 * the dialog. The dialog reuses dialog_tip_alert with the using_title and using_content strings.
 * cancel_tv goes to TipCheckClickListener, which saves the checkbox and dismisses the dialog, and
 * go_store_btn goes to TipGoStoreClickListener, which leaves the dialog open.
 */
package com.wd.wd_one_release.fragment

import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.TextView
import com.wd.wd_one_release.R
import com.wd.wd_one_release.preference.PreferenceMgr
import com.wd.wd_one_release.thisApp
import com.wd.wd_one_release.util.CommonUtil
import com.wd.wd_one_release.util.LogUtil

class TipRunnable(val fragment: HomeFragment) : Runnable {
    override fun run() {
        LogUtil.e(
            HomeFragment.TAG, "Date: " + CommonUtil.getLocalTimeStr() + "," +
                    PreferenceMgr.getInstance(thisApp.getInstance()).waterTip
        )

        // 获取当前时间和上次保存的时间判断是否需要提示使用多少次
        if ((PreferenceMgr.getInstance(thisApp.getInstance()).waterTip != CommonUtil.getLocalTimeStr())) {
            // 保存当前使用时间
            PreferenceMgr.getInstance(thisApp.getInstance())
                .saveWaterTip(CommonUtil.getLocalTimeStr())

            // Kept on the fragment because TipCheckClickListener reads the checkbox from this
            // view.
            fragment.mTipDialogView =
                LayoutInflater.from(fragment.context).inflate(R.layout.dialog_tip_alert, null)
            val mTitle = fragment.mTipDialogView.findViewById(R.id.tip_title_tv) as TextView
            mTitle.text = fragment.getString(R.string.using_title)
            val mContent = fragment.mTipDialogView.findViewById(R.id.tip_content_tv) as TextView
            mContent.text = fragment.getString(R.string.using_content)
            // The dialog reference lets TipCheckClickListener dismiss it.
            fragment.mTipAlertDialog = AlertDialog.Builder(
                fragment.context
            ).setView(fragment.mTipDialogView)
                .show()
            fragment.mTipDialogView.findViewById<TextView>(R.id.cancel_tv)
                .setOnClickListener(
                    TipCheckClickListener(
                        this
                    )
                )
            fragment.mTipDialogView.findViewById<TextView>(R.id.go_store_btn)
                .setOnClickListener(
                    TipGoStoreClickListener(
                        this
                    )
                )
        }
    }
}
