/*
 * Holds one share record as thirteen mutable String fields plus a Boolean accepted flag, with no
 * behavior.
 */
package com.wd.wd_one_release.`object`

    /**
     * Fields ending in _at are plain Strings, so nothing here parses or validates them.
     */
    class ShareInfo(var accepted: Boolean, var accepted_at: String, var created_at: String, var end_date_at: String,
                    var grant_id: String, var id: String, var owner_id: String, var resource_id: String, var resource_name: String,
                    var start_date_at: String, var updated_at: String, var user_id: String, var user_email: String, var share_name: String) {}
