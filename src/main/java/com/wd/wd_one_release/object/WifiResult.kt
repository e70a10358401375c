package com.wd.wd_one_release.`object`

/**
 * signal, chan and bars are Strings, so sorting them directly is lexical: "9" comes after "10".
 */
class WifiResult(var ssid:String,var type:String,var chan:String,var signal:String,var bars:String,var  security:String,var bssid:String) {

}
