/*
 * Holds one device's identity, network and location fields as mutable strings, along with the
 * Grant that carries its permitted operation.
 */
package com.wd.wd_one_release.`object`

class DeviceInfo(
    var product_name:String, var model:String,
    var dsn:String, var oem_model:String,
    var sw_version:String, var template_id:String,
    var mac:String, var unique_hardware_id:String,
    var hwsig:String, var lan_ip:String,
    var connected_at:String, var key:String,
    var lan_enabled:String, var has_properties:String,
    var product_class:String, var connection_status:String,
    var lat:String, var lng:String,
    var locality:String, var device_type:String,
    var connect_type:String, var grant: Grant)
