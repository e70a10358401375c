/*
 * Pairs an mtime String with a read-only List of WifiResult entries.
 */
package com.wd.wd_one_release.`object`

class WifiListInfo(var mtime:String,var results:List<WifiResult>) {
}
