/*
 * Three link states: disconnected, connecting and connected.
 */
package co.dalnorex.terrartandroid.enums

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
