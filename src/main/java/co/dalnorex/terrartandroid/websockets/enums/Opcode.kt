package co.dalnorex.terrartandroid.websockets.enums

/**
 * Gateway opcodes, sent as the "op" field of every message. The heartbeat goes out as the literal
 * {"op":0}, so HEARTBEAT must stay 0; the others only need to differ from each other.
 */
enum class Opcode(val value: Int) {
    HEARTBEAT(0),
    HEARTBEAT_ACK(1),
    HELLO(2),
    IDENTIFY(3),
    READY(4),
    SUBMIT(5),
}
