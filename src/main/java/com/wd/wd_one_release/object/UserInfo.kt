/*
 * Holds five mutable Strings; expires_in is text here, never a number.
 */
package com.wd.wd_one_release.`object`

class UserInfo(var access_token:String,var refresh_token:String,var expires_in:String,var role:String,var error:String)
