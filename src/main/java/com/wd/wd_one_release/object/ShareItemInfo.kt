/*
 * Holds a Long id and four Strings; implementing java.io.Serializable lets instances be
 * serialized.
 */
package com.wd.wd_one_release.`object`

import java.io.Serializable

class ShareItemInfo(var id : Long,var user_email : String,var user_name : String,var device_dsn:String,var user_id:String):
    Serializable {
}
