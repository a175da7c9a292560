/*
 * Merges two bit strings character by character with OR, so "0101" and "0011" give "0111".
 */
package com.dorrefen.xyconsent.internal

internal object XyBinaryStringUtils {

    fun or(bitmap1: String, bitmap2: String): String? {
        val sb = StringBuilder()
        // Unequal lengths, or any character other than '0' or '1', yield null instead of a partial
        // result.
        if (bitmap1.length != bitmap2.length) return null
        for (i in bitmap1.indices) {
            if ((bitmap1[i] != '0' && bitmap1[i] != '1') || (bitmap2[i] != '0' && bitmap2[i] != '1'))
                return null
            if (bitmap1[i] == '1' || bitmap2[i] == '1')
                sb.append("1")
            else
                sb.append("0")
        }
        return sb.toString()
    }
}
