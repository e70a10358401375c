/*
 * Holds a namespace, key and value as three mutable Strings.
 */
package com.wd.wd_one_release.`object`

class role(var namespace:String,var key:String,var value:String) {

}
