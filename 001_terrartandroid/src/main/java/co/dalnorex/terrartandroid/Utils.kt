/*
 * Formats epoch milliseconds as ISO-8601 UTC instants, turns byte arrays into uppercase hex text,
 * and decodes little-endian counters from an activity packet.
 */
@file:JvmName("Utils")

package co.dalnorex.terrartandroid

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Millisecond precision is kept: a timestamp of 1500 ms prints seconds with a .500 fraction and a
 * trailing Z.
 */
fun convertMilliSecondsToISO(ts: Long): String =
    ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT)

private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
fun bytesToHex(bytes: ByteArray): String {
    val hexChars = CharArray(bytes.size * 2)
    for (j in bytes.indices) {
        // toUByte stops sign extension, so byte -85 (0xAB) becomes 171 and prints as "AB".
        val v = bytes[j].toUByte().toInt()
        hexChars[j * 2] = HEX_ARRAY[v ushr 4]
        hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
    }
    return String(hexChars)
}

// Reads the little-endian value of the requested metric from a Xiaomi activity packet;
// unknown types give 0.
fun parseXiaomiRealSteps(bytes: ByteArray, type: String) : Double {
    var bytesOfConcern: ByteArray = ByteArray(0);
    when(type) {
        "steps" -> {
            // copyOfRange throws when the packet is shorter than the range end, so a packet needs
            // at least 13 bytes for calories.
            bytesOfConcern = bytes.copyOfRange(1, 5) // bytes 1-4
        }
        "distance" -> {
            bytesOfConcern = bytes.copyOfRange(5, 9) // bytes 5-8
        }
        "calories" -> {
            bytesOfConcern = bytes.copyOfRange(9, 13) // bytes 9-12
        }
    }
    var result = 0.0;
    for (i in bytesOfConcern.indices)
        // Byte i is shifted by 8*i. For example, bytes 0x10 0x27 0x00 0x00 give 0x2710, which is
        // 10000.
        result += ((bytesOfConcern[i].toInt() and 0xFF) shl (i * 8))
    return result
}
