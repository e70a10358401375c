/*
 * Opens the buy_url string resource in whatever activity handles ACTION_VIEW; startActivity throws
 * ActivityNotFoundException if none does.
 */
package com.wd.wd_one_release.fragment

import android.content.Intent
import android.net.Uri
import android.view.View
import com.wd.wd_one_release.R

class TipGoStoreClickListener(private val parent: TipRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        val goStore = Intent(Intent.ACTION_VIEW)
        goStore.data = Uri.parse(parent.fragment.getString(R.string.buy_url))
        parent.fragment.startActivity(goStore)
    }
}
