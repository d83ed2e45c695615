/*
 * Converts epoch milliseconds to UTC ISO-8601 text, bytes to uppercase hex, and fixed byte slices
 * of a packet to unsigned little-endian numbers.
 */
@file:JvmName("Utils")

package co.dalnorex.terrartandroid

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()

internal fun convertMilliSecondsToISO(ts:Long):String{
     return ZonedDateTime.ofInstant(
        Instant.ofEpochMilli(ts),
        ZoneOffset.UTC
     ).format(DateTimeFormatter.ISO_INSTANT)
}

fun bytesToHex(bytes: ByteArray): String {
    val hexChars = CharArray(bytes.size * 2)
    for (j in bytes.indices) {
        // Masking maps negative bytes to 0 through 255, so byte -1 becomes "FF".
        val v: Int = bytes[j].toInt() and 0xFF
        hexChars[j * 2] = HEX_ARRAY[v ushr 4]
        hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
    }
    return String(hexChars)
}

fun parseXiaomiRealSteps(bytes : ByteArray, type: String): Double {
    var result = 0.0
    var bytesOfConcern: ByteArray = byteArrayOf()
    // Steps, distance and calories sit at bytes 1-4, 5-8 and 9-12; any other type leaves the slice
    // empty, so the result is 0.0.
    when (type) {
        "steps"    -> bytesOfConcern = bytes.copyOfRange(1, 5)
        "distance" -> bytesOfConcern = bytes.copyOfRange(5, 9)
        "calories" -> bytesOfConcern = bytes.copyOfRange(9, 13)
    }

    // Little-endian: each byte is read unsigned and shifted into place
    for (i in bytesOfConcern.indices) {
        // For example, the slice 0x10 0x27 0 0 gives 16 + 39*256 = 10000.
        result += ((bytesOfConcern[i].toInt() and 0xFF) shl (8 * i)).toDouble()
    }

    return result
}
