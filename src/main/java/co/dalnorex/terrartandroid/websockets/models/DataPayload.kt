/*
 * A timestamped sensor reading that holds a single value or a list of values.
 */
package co.dalnorex.terrartandroid.websockets.models

data class DataPayload(
    val ts: String,
    val `val`: Double?,
    var d: ArrayList<Double>? = null
)
