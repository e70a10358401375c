/*
 * Wraps the single operation string attached to a DeviceInfo.
 */
package com.wd.wd_one_release.`object`

class Grant(var operation:String)
