package com.wd.wd_one_release.`object`

/**
 * results is a read-only List; var lets the whole list be swapped.
 */
class WifiListInfo(var mtime:String,var results:List<WifiResult>) {
}
