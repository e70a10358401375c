/*
 * Forwards to android.util.Log; the one-argument forms tag their message with wd_one.
 */
package com.wd.wd_one_release.util

import android.util.Log

/**
 * The app's log front: i() for information, e() for errors, under the given tag or the app's own.
 */
object LogUtil {
    private const val TAG = "wd_one"

    fun i(msg: String) = i(TAG, msg)

    /**
     * There is no level filter: every call reaches Log, in any build.
     */
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(msg: String) = e(TAG, msg)

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
