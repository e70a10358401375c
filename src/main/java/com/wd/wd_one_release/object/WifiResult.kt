/*
 * Holds one entry's seven fields, all Strings, so nothing here parses them.
 */
package com.wd.wd_one_release.`object`

class WifiResult(var ssid:String,var type:String,var chan:String,var signal:String,var bars:String,var  security:String,var bssid:String) {

}
