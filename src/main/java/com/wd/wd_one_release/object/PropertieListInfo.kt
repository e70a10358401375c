/*
 * Wraps a single Propertie so that DeviceListInfo can hold a list of them.
 */
package com.wd.wd_one_release.`object`

class PropertieListInfo(var property: Propertie)
