/*
 * Converts temperature and volume strings holding whole numbers between units, truncating each
 * result toward zero with toInt. Input that is not an integer makes parseInt throw.
 */
package com.wd.wd_one_release.util

object UnitUtil {

    fun temperatureCtoF(temperature: String): String {//攝氏轉華氏
        val f = (1.8 * Integer.parseInt(temperature)) + 32
        return f.toInt().toString()
    }

    fun temperatureFtoC(temperature: String): String {//華氏轉攝氏
        // Writing 5.0 keeps the division in floating point. For example, 100 F gives 37.7…, which
        // is returned as "37".
        val c = (5.0 / 9) * (Integer.parseInt(temperature) - 32)
        return c.toInt().toString()
    }

    fun volumeMltoOz(volume: String): String {//毫升轉盎司  毫升乘以0.0338 為盎士
        val oz = 0.0338 * Integer.parseInt(volume)
        return oz.toInt().toString()
    }

    fun volumeOztoMl(volume: String): String {//盎司轉毫升  盎司除以0.0338 為毫升
        val ml = Integer.parseInt(volume) / 0.0338
        return ml.toInt().toString()
    }
}
