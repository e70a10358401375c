package com.superlht.htloading.view

import android.app.Dialog
import android.content.Context
import android.widget.TextView

/**
 * Stand-in for the HTLoading library, which no registry serves here: a plain loading dialog that
 * shows one line of text. Only the members the app calls: the constructor, setLoadingText, and
 * show()/dismiss() from Dialog.
 */
class HTLoading(context: Context) : Dialog(context) {
    private val textView = TextView(context)

    init {
        setCancelable(false)
        setContentView(textView)
    }

    fun setLoadingText(text: String): HTLoading {
        textView.text = text
        return this
    }
}
