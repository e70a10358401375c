package com.wd.wd_one_release.`object`

import java.io.Serializable

/**
 * Has no serialVersionUID, so adding or retyping a field changes the computed one and older
 * serialized copies fail to read.
 */
class ShareItemInfo(var id : Long,var user_email : String,var user_name : String,var device_dsn:String,var user_id:String):
    Serializable {
}
