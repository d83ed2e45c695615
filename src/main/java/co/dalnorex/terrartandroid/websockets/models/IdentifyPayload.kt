/*
 * Pairs an access token with an integer type code.
 */
package co.dalnorex.terrartandroid.websockets.models

data class IdentifyPayload(
    val token: String,
    val type: Int
)
