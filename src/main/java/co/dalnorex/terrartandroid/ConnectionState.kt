/*
 * Lists three connection states: disconnected, connecting and connected.
 */
package co.dalnorex.terrartandroid

enum class ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED
}
