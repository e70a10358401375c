/*
 * Stateless helpers: a password rule check, today's date as an eight-digit year-month-day string
 * in the default time zone, and pulling an integer out of the digits in a text.
 */
package com.wd.wd_one_release.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern

object CommonUtil {

    fun isVaildPassword(str: String): Boolean {
        var isNum = false
        var isLow = false
        var isUp =false
        for (i in str.indices) {
            // Each character sets at most one flag. For example, "Abcdefg1" sets all three flags,
            // and because it is eight alphanumeric characters long it passes.
            when {
                Character.isDigit(str[i]) -> isNum = true
                Character.isLowerCase(str[i]) -> isLow = true
                Character.isUpperCase(str[i]) -> isUp = true
            }
        }
        val isLen = str.length >= 8
        val check = Regex("^[a-zA-Z0-9]+$")
        return isNum && isLow && isUp && check.matches(str) && isLen
    }

    fun getLocalTimeStr(): String {
        return SimpleDateFormat("yyyyMMdd").format(Date().time)
    }

    fun getStringInt(str: String): Int {
        return try{
            val p: Pattern = Pattern.compile("[^0-9]")
            // Every non-digit is dropped, including a minus sign, so "a-1b2" gives 12. If no
            // digits remain, or the number is too big for an Int, parseInt throws and the result
            // is 0.
            val digits = p.matcher(str).replaceAll("").trim()
            Integer.parseInt(digits)
        } catch (ex: Exception) {
            0
        }
    }

}
