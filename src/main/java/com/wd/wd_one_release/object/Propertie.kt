/*
 * Describes one device property entirely as strings, including its owning device_key, current
 * value, base type and direction, with flags such as read_only and ack_enabled kept as text.
 */
package com.wd.wd_one_release.`object`

class Propertie(var type:String, var name:String,
                var base_type:String, var read_only:String, var direction:String,
                var scope:String, var data_updated_at:String, var key:String,
                var device_key:String, var product_name:String,
                var track_only_changes:String, var display_name:String,
                var host_sw_version:String, var time_series:String,
                var derived:String, var app_type:String,
                var recipe:String, var value:String,
                var ack_enabled:String, var retention_days:String)
