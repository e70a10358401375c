package com.wd.wd_one_release.`object`

/**
 * A plain class, so equality is identity; compare namespace, key and value to match roles.
 */
class role(var namespace:String,var key:String,var value:String) {

}
