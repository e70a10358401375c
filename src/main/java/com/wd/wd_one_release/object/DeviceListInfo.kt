/*
 * Pairs one device with the list of property wrappers reported for it.
 */
package com.wd.wd_one_release.`object`

class DeviceListInfo(var device:DeviceInfo, var propertie:List<PropertieListInfo>)
