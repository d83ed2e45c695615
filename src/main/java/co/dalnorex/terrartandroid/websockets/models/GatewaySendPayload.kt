package co.dalnorex.terrartandroid.websockets.models

/**
 * d is typed Any so this one envelope can carry any opcode's data.
 */
data class GatewaySendPayload(
    // Gateway Opcode
    val op: Int,

    // Event Data
    val d: Any,

    // Event type
    val t: String?
)
