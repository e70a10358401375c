/*
 * Wraps one ShareInfo in a mutable share property, adding nothing else.
 */
package com.wd.wd_one_release.`object`

class ShareUserInfo(var share: ShareInfo) {
}
